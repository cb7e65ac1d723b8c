package com.lannetia.app;

/**
 * Thrown when an attribute is set on an element that does not have it (in strict mode).
 */
public class UnknownAttributeException extends Exception {
  public UnknownAttributeException(String attributeName) {
    // The message is only the attribute's name.
    super(attributeName);
  }
}
