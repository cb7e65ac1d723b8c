package com.lorrerel.shape.widget;

import com.lorrerel.graphics.ColorRGB;

/**
 * A spinner for the completed part of a task, from 0 to 1.
 */
public class CompletionSpinner extends Spinner {
	/**
	 * One shade for every value, so the slice color stays the same however far the task has gone.
	 */
	private static final ColorRGB COMPLETION_COLOR = ColorRGB.BLUE.lighten(0.4);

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
		return COMPLETION_COLOR;
	}
}
