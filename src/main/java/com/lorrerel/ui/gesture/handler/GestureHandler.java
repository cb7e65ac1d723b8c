package com.lorrerel.ui.gesture.handler;

import java.awt.AWTEvent;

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
}
