package com.lorrerel.shape.widget;

import com.lorrerel.graphics.ColorRGB;

/**
 * A spinner for a weight from -1 to 1: the slice is green for a positive weight and red for a
 * negative one, and covers the dial at either end.
 */
public class PositiveNegativeSpinner extends Spinner {
	public PositiveNegativeSpinner() {
		this(true);
	}

	public PositiveNegativeSpinner(boolean enabled) {
		setEnabled(enabled);
	}

	@Override
	protected double minValue() {
		return -1.0;
	}

	@Override
	protected double maxValue() {
		return 1.0;
	}

	@Override
	protected double sliceFraction(double value) {
		// The value itself is the fraction. So -0.5 fills half the dial counterclockwise, 0.5
		// fills half clockwise, and 0 is empty.
		return value;
	}

	@Override
	protected ColorRGB colorForValue(double value) {
		// Zero counts as positive and is green, though its slice is empty.
		return value < 0.0 ? ColorRGB.RED : ColorRGB.GREEN;
	}
}
