package com.lorrerel;

/**
 * A file written in a format version this program cannot read.
 */
public class VersionNotSupportedException extends Exception {
  /**
   * Only a message is carried, with no cause.
   */
  public VersionNotSupportedException(String message) {
    super(message);
  }
}
