package com.lorrerel.ui.gesture.handler;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.gesture.GestureManager;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Sets a spinner's value by dragging up (more) or down (less) from where it was pressed. The value
 * stays between min and max in steps of quanta; each step is handed to setOutputValue. Releasing
 * commits, Escape rolls back.
 */
public abstract class SpinnerPressHandler implements GestureHandler {
  /** How far, in pixels, the pointer moves to go across the whole range. */
  public static final double PIXELS_FOR_RANGE = 100;

  private final GestureManager mManager;
  private final Point2 mPressPoint;
  private final Spinner mSpinner;
  private final Rect2 mFrame;
  private final double mMin;
  private final double mMax;
  private final double mQuanta;
  private double mStartValue;

  /** frame is the spinner's frame in the canvas's viewport; the modifiers of the press are not used here. */
  protected SpinnerPressHandler(GestureManager manager, Point2 pressPoint, int modifiers, Spinner spinner, Rect2 frame, double min, double max,
                                double quanta) {
    mManager = manager;
    mPressPoint = pressPoint;
    mSpinner = spinner;
    mFrame = frame;
    mMin = min;
    mMax = max;
    mQuanta = quanta;
  }

  protected GestureManager manager() {
    return mManager;
  }

  /** The spinner's frame on the screen, for repainting it. */
  protected Rectangle screenFrame() {
    return mFrame.integral().asRectangle();
  }

  /** The value for a drag of dy pixels (down positive) from the start value. */
  private double valueForDrag(double dy) {
    // Up is more: a 25-pixel drag up over a 0 to 10 range adds 25 * 10 / 100 = 2.5 to the start
    // value.
    double value = mStartValue - dy * (mMax - mMin) / PIXELS_FOR_RANGE;
    // Snapped to the nearest step counted from min: with min 1 and quanta 2 the values are 1, 3, 5
    // and so on; quanta of zero or less leaves the value unsnapped.
    if (mQuanta > 0)
      value = mMin + Math.round((value - mMin) / mQuanta) * mQuanta;
    // Clamped after snapping, so max stays reachable even when it is not a whole step above min.
    return Math.max(mMin, Math.min(mMax, value));
  }

  @Override
  public boolean begin(AWTEvent event) {
    // Taken at the press, so both the drag and a cancel work from the value shown then.
    mStartValue = mSpinner.getValue();
    begin();
    mSpinner.setPressed(true);
    spinnerNeedsRedraw();
    return true;
  }

  @Override
  public boolean handle(AWTEvent event) {
    switch (event.getID()) {
      case MouseEvent.MOUSE_DRAGGED: {
        // Measured from the press point, not the last event, so the value follows the whole move.
        double value = valueForDrag(((MouseEvent) event).getY() - mPressPoint.y);
        // Nothing is sent while the drag stays within one step.
        if (value != mSpinner.getValue()) {
          mSpinner.setValue(value);
          setOutputValue(value);
          spinnerNeedsRedraw();
        }
        return true;
      }
      case MouseEvent.MOUSE_RELEASED:
        mSpinner.setPressed(false);
        commit();
        spinnerNeedsRedraw();
        return false;
      case KeyEvent.KEY_PRESSED:
        return cancelOnEscape((KeyEvent) event);
      default:
        return true;
    }
  }

  @Override
  public void cancel() {
    // Restored before rollback, so rollback sees the spinner back at its start value.
    mSpinner.setValue(mStartValue);
    mSpinner.setPressed(false);
    rollback();
    spinnerNeedsRedraw();
  }

  /** The drag starts. */
  protected abstract void begin();

  protected abstract void spinnerNeedsRedraw();

  protected abstract void setOutputValue(double value);

  protected abstract void rollback();

  protected abstract void commit();
}
