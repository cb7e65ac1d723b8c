/*
 * Unchecked exception with only a message, as GenericObjectList throws on unreadable elements.
 */
package com.lorrerel;

public class RRuntimeException extends RuntimeException {
  public RRuntimeException(String message) {
    super(message);
  }
}
