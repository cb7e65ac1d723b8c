package app.io;

import java.io.IOException;

/**
 * Thrown when stored data has a version or content that cannot be read.
 */
public class FormatException extends IOException {
  public FormatException() {
    super("unknown data format");
  }

  public FormatException(String message) {
    super(message);
  }

  /** The data carries a version that this reader does not know. */
  public FormatException(byte expected, byte found) {
    // For expected 2 and found 3 the message reads "unknown format version 3, expected at most 2".
    super("unknown format version " + found + ", expected at most " + expected);
  }
}
