package com.lorrerel.ui.gesture.recognizer;

import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Watches the events a gesture manager offers and starts a gesture when one begins.
 */
public abstract class GestureRecognizer {
  private final GestureManager mManager;

  protected GestureRecognizer(GestureManager manager) {
    // The manager this recognizer was made for, reached by subclasses through manager().
    mManager = manager;
  }

  protected GestureManager manager() {
    return mManager;
  }

  /** The handler for the gesture this event begins, or null. */
  @Nullable
  public abstract GestureHandler recognize(AWTEvent event);
}
