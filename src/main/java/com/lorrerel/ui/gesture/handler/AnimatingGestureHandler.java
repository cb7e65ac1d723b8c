package com.lorrerel.ui.gesture.handler;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.gesture.GestureManager;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

/**
 * A drag gesture that also gets a steady tick while it runs, so it can animate or scroll the
 * canvas while the pointer rests. Subclasses follow the pointer in dragTo, finish on release, and
 * undo on cancel (also used for Escape).
 */
public abstract class AnimatingGestureHandler implements GestureHandler {
  private static final int TICK_MILLIS = 30;
  private final GestureManager mManager;
  private final Point2 mOrigin;
  private Point2 mCurrent;
  /**
   * A Swing timer, so animate runs on the event thread between the mouse events.
   */
  private final Timer mTimer = new Timer(TICK_MILLIS, e -> animate());

  protected AnimatingGestureHandler(GestureManager manager, Point2 origin, Point2 current) {
    mManager = manager;
    mOrigin = origin;
    mCurrent = current;
  }

  protected GestureManager manager() {
    return mManager;
  }

  protected Point2 origin() {
    return mOrigin;
  }

  /** Where the pointer was last, in the canvas's viewport. */
  protected Point2 current() {
    return mCurrent;
  }

  @Override
  public boolean begin(AWTEvent event) {
    mTimer.start();
    // The first step goes at once to the point where the recognizer saw the drag start.
    dragTo(mCurrent);
    return true;
  }

  @Override
  public boolean handle(AWTEvent event) {
    switch (event.getID()) {
      case MouseEvent.MOUSE_DRAGGED:
        // In the coordinates of the component the event came from.
        mCurrent = new Point2(((MouseEvent) event).getX(), ((MouseEvent) event).getY());
        dragTo(mCurrent);
        return true;
      case MouseEvent.MOUSE_RELEASED:
        // Stopped before finish, so no tick follows the end of the gesture.
        mTimer.stop();
        mCurrent = new Point2(((MouseEvent) event).getX(), ((MouseEvent) event).getY());
        finish(mCurrent, ((MouseEvent) event).getModifiersEx());
        return false;
      case KeyEvent.KEY_PRESSED:
        return cancelOnEscape((KeyEvent) event);
      default:
        // Moves, key releases and other events leave the gesture running.
        return true;
    }
  }

  @Override
  public void cancel() {
    // Stopped before rollback, so no tick lands after the undo.
    mTimer.stop();
    rollback();
  }

  /** The tick, every few hundredths of a second while the gesture runs. */
  protected void animate() {
  }

  protected abstract void dragTo(Point2 current);

  protected abstract void finish(Point2 last, int modifiers);

  protected abstract void rollback();
}
