/*
 * A fixed-size Swing panel that draws a Spinner shape and turns left-button drags into value
 * changes. A press records the start point and value. Each drag motion stores the offset from that
 * start point and schedules a deferred update on the event thread. That update maps the offset to
 * a new value, bounds it and reports MODE_TEMP to listeners. On release, listeners get MODE_FINAL,
 * or MODE_ABORT with the start value restored when the last update left the live zone or no update
 * ran since the press.
 */
package com.lannetia.app.inspectors;

import com.lorrerel.MathUtils;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.shape.widget.Spinner;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SpinnerControl extends JPanel {
	public final static String MODE_TEMP = "TEMP";
	public final static String MODE_FINAL = "FINAL";
	public final static String MODE_ABORT = "ABORT";
	
	/**
	 * Drag distance in pixels, passed with its negation as the input range whose output range is
	 * -mMaxValue to mMaxValue.
	 */
	private final static double SPINNER_RANGE = 150.0;
	/**
	 * Largest off-axis drag, in pixels, that still changes the value; beyond it the value reverts
	 * to the start value.
	 */
	private final static double SPINNER_LIVE_ZONE = 20.0;
	private final static double NUDGE_OFFSET = .01;

	private Spinner mSpinner;
	private Dimension mSize;
	private Rect2 mRect;
	private Point2 mCenter;
	private boolean mDragging;
	private Point2 mStartPt;
	private double mStartValue;
	private boolean mAborting;
	private double mMinValue;
	private double mMaxValue;
	/**
	 * Starts at zero and is added to every computed value; it is carried across updates and drags
	 * and only shrinks or grows when the sum crosses a bound.
	 */
	private double mNudgeOffset;
	/**
	 * Step used to quantize the value while Shift is held.
	 */
	private double mConstrainedQuanta;
	
	private HashSet<ActionListener> mListeners = new HashSet<ActionListener>();

	public SpinnerControl(Spinner spinner, Delta2 size, double minValue, double maxValue, double constrainedQuanta) {
		mSpinner = spinner;
		// The Swing sizes are truncated to whole pixels, while mRect keeps the fractional size for
		// drawing.
		mSize = new Dimension((int)size.dx, (int)size.dy);
		mRect = new Rect2(0, 0, size);
		mCenter = mRect.center();
		mMinValue = minValue;
		mMaxValue = maxValue;
		mConstrainedQuanta = constrainedQuanta;
		
		// Lets processMouseEvent and processMouseMotionEvent receive events even when no mouse
		// listeners are registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	public void addActionListener(ActionListener listener) {
		mListeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		mListeners.remove(listener);
	}

	private void notifyListeners(String command) {
		ActionEvent action = new ActionEvent(SpinnerControl.this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener l : mListeners) {
			l.actionPerformed(action);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		mSpinner.setEnabled(enabled);
		
		if (enabled) {
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		} else {
			disableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}
	}

	public void setGhosted(boolean ghosted) {
		mSpinner.setGhosted(ghosted);
	}

	public void setUndefined(boolean undefined) {
		mSpinner.setUndefined(undefined);
	}

	public double getValue() {
		return mSpinner.getValue();
	}

	public void setValue(double value) {
		// Skips the update and repaint when the value barely differs; setOutputValue sets the
		// value without this check.
		if (!MathUtils.approximatelyEquals(value, mSpinner.getValue())) {
			mSpinner.setValue(value);
			repaint();
		}
	}

	public Spinner.DisplayType getConfidenceDisplayType() {
		return mSpinner.getDisplayType();
	}

	public void setConfidenceDisplayType(Spinner.DisplayType displayType) {
		if (getConfidenceDisplayType() != displayType) {
			mSpinner.setDisplayType(displayType);
			repaint();
		}
	}

	public void setPressed(boolean pressed) {
		mSpinner.setPressed(pressed);
	}

	@Override
	public Dimension getMinimumSize() {
		return mSize;
	}

	@Override
	public Dimension getPreferredSize() {
		return mSize;
	}

	@Override
	public Dimension getMaximumSize() {
		return mSize;
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		AWT.setHighQualityRenderingHints((Graphics2D)g);

		mSpinner.draw((Graphics2D)g, mRect, false);
	}
	
	private void setOutputValue(double outputValue) {
		mSpinner.setValue(outputValue);
		repaint();
	}
	
	@Override
	public void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1) {
			mDragging = true;
			// Defaults to abort, so a press and release with no in-zone update in between restores
			// the start value.
			mAborting = true;
			mStartPt = new Point2(e.getPoint());
			mStartValue = getValue();
			// Clears the undefined state so a definite value shows while dragging.
			setUndefined(false);
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1) {
			mDragging = false;
			if (mAborting) {
				setOutputValue(mStartValue);
				notifyListeners(MODE_ABORT);
			} else {
				notifyListeners(MODE_FINAL);
			}
		}
	}
	
	/**
	 * Written by the motion handler and read later by the deferred update, which always uses the
	 * latest values.
	 */
	private int lastModifiersEx;
	private Delta2 lastDelta;

	@Override
	public void processMouseMotionEvent(MouseEvent e) {
		if (mDragging) {
			Point2 pt = new Point2(e.getPoint());
			Delta2 delta = pt.subtract(mCenter);

			lastModifiersEx = e.getModifiersEx();
			lastDelta = pt.subtract(mStartPt);
			// The y component is negated so upward motion counts as positive.
			lastDelta = new Delta2(lastDelta.dx, -lastDelta.dy);
			// use the dominant axis relative to the center as the drag direction
			if (Math.abs(delta.dx) < Math.abs(delta.dy)) {
				// Swaps the axes, so vertical motion drives the value and horizontal motion
				// becomes the off-axis distance.
				lastDelta = lastDelta.transpose();
			}
			
			updateSpinnerValue();
		}
	}

	private void updateSpinnerValue() {
		// Each motion queues its own run; a run that executes after release returns early because
		// mDragging is false.
		SwingUtilities.invokeLater(updateSpinnerValueLater);
	}
	
	Runnable updateSpinnerValueLater = new Runnable() {
		@Override
		public void run() {
			if (!mDragging) {
				return;
			}

			double nudgeValue;
			double newValue;
			
			// dragging too far off the spinner axis reverts to the start value
			if (Math.abs(lastDelta.dy) > SPINNER_LIVE_ZONE) {
				mAborting = true;
				newValue = mStartValue;
			} else {
				mAborting = false;
				double deltaValue = MathUtils.map(lastDelta.dx, -SPINNER_RANGE, SPINNER_RANGE, -mMaxValue, mMaxValue);
				newValue = MathUtils.clamp(mStartValue + deltaValue, mMinValue, mMaxValue);
			}

			double clampedValue = MathUtils.map(newValue, mMinValue, mMaxValue, mMinValue, mMaxValue);
			nudgeValue = clampedValue + mNudgeOffset;

			// With max 1, value 0.98 and offset 0.05, the sum 1.03 is pinned to 1 and the offset
			// drops to 0.02, so later values start from the bound rather than beyond it.
			if (nudgeValue > mMaxValue) {
				mNudgeOffset -= (nudgeValue - mMaxValue);
				nudgeValue = mMaxValue;
			} else if (nudgeValue < mMinValue) {
				mNudgeOffset += (mMinValue - nudgeValue);
				nudgeValue = mMinValue;
			}
			
			// Shift is sampled from the last motion event, not the current keyboard state.
			if ((lastModifiersEx & MouseEvent.SHIFT_DOWN_MASK) != 0) {
				nudgeValue = MathUtils.quantize(nudgeValue, mConstrainedQuanta);
			}

			setOutputValue(nudgeValue);
			// MODE_TEMP is sent for every update, including one that reverts to the start value.
			notifyListeners(MODE_TEMP);
		}
	};
}
