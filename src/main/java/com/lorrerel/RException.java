package com.lorrerel;

public class RException extends Exception {
  /** The message to give when wrapping e: its own message, or its class name when it has none. */
  public static String getWrapMessage(Exception e) {
    // Some exceptions have no message; the class name keeps the wrapping text from being null.
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }
}
