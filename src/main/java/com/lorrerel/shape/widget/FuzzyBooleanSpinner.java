package com.lorrerel.shape.widget;

import com.lorrerel.graphics.ColorRGB;

/**
 * A spinner for a confidence from 0 (false) to 1 (true); the slice goes from red through yellow
 * to green.
 */
public class FuzzyBooleanSpinner extends Spinner {
	@Override
	protected double minValue() {
		return 0.0;
	}

	@Override
	protected double maxValue() {
		return 1.0;
	}

	@Override
	protected ColorRGB colorForValue(double value) {
		// Each half of the range covers one blend. For example, 0.25 is halfway from red to yellow
		// and 0.75 is halfway from yellow to green.
		return value < 0.5 ? ColorRGB.RED.interpolate(ColorRGB.YELLOW, value * 2.0) : ColorRGB.YELLOW.interpolate(ColorRGB.GREEN, value * 2.0 - 1.0);
	}
}
