package com.lorrerel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens its stream only when the writer asks for it.
 */
public interface LazyOpenOutputStream {
  OutputStream getOutputStream() throws IOException;
}
