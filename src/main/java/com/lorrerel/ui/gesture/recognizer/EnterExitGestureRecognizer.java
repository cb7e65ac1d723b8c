package com.lorrerel.ui.gesture.recognizer;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.EnterExitGestureHandler;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * Follows the pointer over things on a canvas. While it stays inside the area of what it is over
 * nothing happens; when it leaves that area (or is pressed or leaves the canvas) the subclass is
 * told to exit the old one and may enter a new one.
 */
public abstract class EnterExitGestureRecognizer extends GestureRecognizer {
  protected EnterExitGestureRecognizer(GestureManager manager) {
    super(manager);
  }

  @Override
  public GestureHandler recognize(AWTEvent event) {
    int id = event.getID();
    if (id != MouseEvent.MOUSE_MOVED && id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_EXITED)
      return null;
    // All three ids left are mouse event ids, so the cast holds.
    MouseEvent mouse = (MouseEvent) event;
    Point2 point = new Point2(mouse.getX(), mouse.getY());
    boolean wasInside = hasInside();
    // A move that stays inside the current area does nothing.
    if (id == MouseEvent.MOUSE_MOVED && wasInside && isInside(point))
      return null;
    // exiting runs before getHandler, so the old area is given up before a new one can be entered.
    if (wasInside)
      exiting();
    // enter only for a move; exit when something was left, and for every press or leaving of the
    // canvas even with nothing inside.
    return getHandler(point, mouse.getModifiersEx(), mouse, id == MouseEvent.MOUSE_MOVED, wasInside || id != MouseEvent.MOUSE_MOVED);
  }

  /** The handler for entering (enter) what is at p and for exiting (exit) what the pointer was over. */
  protected abstract EnterExitGestureHandler getHandler(Point2 p, int modifiers, MouseEvent event, boolean enter, boolean exit);

  /** Whether the pointer is over something's area. */
  protected abstract boolean hasInside();

  protected abstract boolean isInside(Point2 p);

  /** The pointer leaves the area it was in. */
  protected abstract void exiting();
}
