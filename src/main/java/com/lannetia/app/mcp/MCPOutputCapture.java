package com.lannetia.app.mcp;

import java.io.Writer;

/**
 * A minimal Writer that captures all output into a StringBuffer.
 */
public class MCPOutputCapture extends Writer {
    /**
     * StringBuffer is synchronized, so writes from several threads are appended without corrupting
     * it.
     */
    private final StringBuffer sb = new StringBuffer();

    @Override
    public void write(char[] cbuf, int off, int len) {
        sb.append(cbuf, off, len);
    }

    /**
     * Nothing is buffered or held open, so these are no-ops, and writes still succeed after close.
     */
    @Override public void flush() {}
    @Override public void close() {}

    /**
     * @return the accumulated output so far
     */
    public String getOutput() {
        // Returns a snapshot of the text so far. Later writes keep appending, because the buffer
        // is never cleared.
        return sb.toString();
    }
}
