package com.lorrerel.ui.gesture.recognizer;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * Starts gestures when the pointer, pressed, moves out of a small box around where it was pressed;
 * smaller moves are taken as jitter of a click.
 */
public abstract class DragGestureRecognizer extends GestureRecognizer {
  private static final Delta2 JITTER_BOX = new Delta2(4, 4);
  private Point2 mOrigin;
  private int mModifiers;

  protected DragGestureRecognizer(GestureManager manager) {
    super(manager);
  }

  @Override
  public GestureHandler recognize(AWTEvent event) {
    if (!(event instanceof MouseEvent))
      return null;
    MouseEvent mouse = (MouseEvent) event;
    Point2 point = new Point2(mouse.getX(), mouse.getY());
    switch (event.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        // The press only records; the modifiers of the press, not of the later drag, go to the
        // handler.
        mOrigin = point;
        mModifiers = mouse.getModifiersEx();
        return null;
      case MouseEvent.MOUSE_RELEASED:
        // A release before the pointer leaves the jitter box leaves a plain click.
        mOrigin = null;
        return null;
      case MouseEvent.MOUSE_DRAGGED:
        if (mOrigin == null)
          return null;
        Delta2 box = jitterBoxSizeForEvent(mouse);
        // Within 4 pixels each way there is no drag: from a press at (10, 10), (14, 13) is jitter
        // and (15, 10) starts one.
        if (Math.abs(point.x - mOrigin.x) <= box.dx && Math.abs(point.y - mOrigin.y) <= box.dy)
          return null;
        Point2 origin = mOrigin;
        // Cleared so that one press starts at most one drag.
        mOrigin = null;
        return getHandler(origin, point, mModifiers, mouse);
      default:
        return null;
    }
  }

  /** Half the size of the box the pointer may move in without starting a drag. */
  protected Delta2 jitterBoxSizeForEvent(MouseEvent event) {
    return JITTER_BOX;
  }

  protected abstract GestureHandler getHandler(Point2 origin, Point2 current, int modifiers, MouseEvent event);
}
