package com.lorrerel.ui.gesture.handler;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

/**
 * Carries out one gesture, from the event that began it to the one that ends it.
 */
public interface GestureHandler {
  /** Starts the gesture with the event that began it; false when it is done already. */
  boolean begin(AWTEvent event);

  /** Takes a later event; false when the gesture is done. */
  boolean handle(AWTEvent event);

  /** Ends the gesture early, undoing what it did so far. */
  void cancel();

  /** A key pressed during the gesture: Escape cancels it and ends it (false), other keys leave it running. */
  default boolean cancelOnEscape(KeyEvent event) {
    // Any other key, a modifier alone included, leaves the gesture running.
    if (event.getKeyCode() != KeyEvent.VK_ESCAPE) {
      return true;
    }
    // Cancelled here before returning false, so GestureManager drops the handler without
    // cancelling it again.
    cancel();
    return false;
  }
}
