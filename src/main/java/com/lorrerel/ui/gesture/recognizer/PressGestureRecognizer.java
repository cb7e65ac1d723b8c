/*
 * Begins a gesture on each mouse press, leaving the choice of handler, if any, to subclasses.
 */
package com.lorrerel.ui.gesture.recognizer;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * Starts gestures on a mouse press.
 */
public abstract class PressGestureRecognizer extends GestureRecognizer {
  protected PressGestureRecognizer(GestureManager manager) {
    super(manager);
  }

  @Override
  public GestureHandler recognize(AWTEvent event) {
    if (event.getID() != MouseEvent.MOUSE_PRESSED)
      return null;
    MouseEvent mouse = (MouseEvent) event;
    // The click count lets subclasses tell a double click from a single press.
    return getHandler(new Point2(mouse.getX(), mouse.getY()), mouse.getClickCount(), mouse);
  }

  protected abstract GestureHandler getHandler(Point2 origin, int clickCount, MouseEvent event);
}
