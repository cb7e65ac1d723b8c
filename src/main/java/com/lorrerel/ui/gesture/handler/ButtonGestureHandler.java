package com.lorrerel.ui.gesture.handler;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.ui.gesture.GestureManager;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A press on something that acts like a button: it shows pressed while the pointer is held over
 * it, and acts when released over it. The two numbers given (such as modifiers and click count)
 * are handed on to the callbacks.
 */
public class ButtonGestureHandler implements GestureHandler {
  private final Rect2 mFrame;
  private final int mFirst;
  private final int mSecond;
  private boolean mDown;

  /** frame is in the canvas's viewport. */
  public ButtonGestureHandler(GestureManager manager, Rect2 frame, int first, int second) {
    mFrame = frame;
    mFirst = first;
    mSecond = second;
  }

  @Override
  public boolean begin(AWTEvent event) {
    Point2 p = pointOf(event);
    // A key event or a press outside the frame starts nothing, and the event goes on to the other
    // recognizers.
    if (p == null || !mFrame.contains(p))
      return false;
    mDown = true;
    buttonDown(p, mFirst, mSecond);
    return true;
  }

  @Override
  public boolean handle(AWTEvent event) {
    Point2 p = pointOf(event);
    switch (event.getID()) {
      case MouseEvent.MOUSE_DRAGGED:
        boolean over = mFrame.contains(p);
        // Callbacks fire only when the pointer crosses the frame's edge, not on every drag.
        if (over != mDown) {
          mDown = over;
          if (over)
            buttonDown(p, mFirst, mSecond);
          else
            buttonUp(p, mFirst, mSecond);
        }
        return true;
      case MouseEvent.MOUSE_RELEASED:
        // Released outside the frame there is no action; buttonUp was already sent when the
        // pointer left.
        if (mDown) {
          mDown = false;
          buttonUp(p, mFirst, mSecond);
          buttonAction(mFirst, mSecond);
        }
        return false;
      case KeyEvent.KEY_PRESSED:
        return cancelOnEscape((KeyEvent) event);
      default:
        return true;
    }
  }

  @Override
  public void cancel() {
    // Off the button, buttonUp has already been sent, so cancel sends nothing.
    if (mDown) {
      mDown = false;
      buttonUp(null, mFirst, mSecond);
    }
  }

  private static Point2 pointOf(AWTEvent event) {
    return event instanceof MouseEvent ? new Point2(((MouseEvent) event).getX(), ((MouseEvent) event).getY()) : null;
  }

  /** The pointer went down over the button, or came back over it. */
  protected void buttonDown(Point2 point, int first, int second) {
  }

  /** The pointer left the button or was released; point is null when the gesture was cancelled. */
  protected void buttonUp(Point2 point, int first, int second) {
  }

  /** The pointer was released over the button. */
  protected void buttonAction(int first, int second) {
  }
}
