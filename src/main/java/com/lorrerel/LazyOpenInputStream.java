package com.lorrerel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens its stream only when the reader asks for it.
 */
public interface LazyOpenInputStream {
  /**
   * May throw IOException because opening is put off until this call.
   */
  InputStream getInputStream() throws IOException;

  /** Closes the stream if it was opened. */
  void close() throws IOException;
}
