package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;

/** Writes a document, or a view of it, in one file format to a lazily opened stream. */
public interface Exporter {
  /**
   * The exporter opens the stream itself, and any failure is thrown to the caller.
   */
  void export(LazyOpenOutputStream stream) throws Exception;
}
