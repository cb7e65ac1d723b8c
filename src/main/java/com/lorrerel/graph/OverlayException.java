/*
 * Checked exception that beginOverlay throws when an overlay is already active, and requireOverlay
 * throws when none is.
 */
package com.lorrerel.graph;

public class OverlayException extends Exception {
  public OverlayException() {
  }

  public OverlayException(String message) {
    super(message);
  }
}
