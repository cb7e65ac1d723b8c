package com.lannetia.app.importing;

import com.lorrerel.LazyOpenInputStream;

/** Reads one file format from a lazily opened stream into a document. */
public interface Importer {
  /**
   * Returns whether the import was done; XSLImporter accepts a null stream and then reads its own
   * file.
   */
  boolean importing(LazyOpenInputStream inputStream) throws Exception;
}
