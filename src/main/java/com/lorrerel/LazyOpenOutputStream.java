package com.lorrerel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens its stream only when the writer asks for it.
 */
public interface LazyOpenOutputStream {
  /**
   * May throw IOException because opening is put off until this call.
   */
  OutputStream getOutputStream() throws IOException;

  /** Closes the stream if it was opened. */
  void close() throws IOException;
}
