package com.lannetia.app;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.ClickMagnet;

import javax.swing.JSlider;

/**
 * A slider that, while the document is in gesture table mode, draws to itself the clicks that land
 * within a few pixels around it.
 */
public class FLMagneticSlider extends JSlider implements ClickMagnet {
	private final int mMagnetRange;
	private final FLDocument mDocument;

	public FLMagneticSlider(int orientation, int min, int max, int value, int magnetRange, FLDocument document) {
		super(orientation, min, max, value);
		mMagnetRange = magnetRange;
		mDocument = document;
	}

	/**
	 * Uses the combo box's rule, so a point within the range is clamped onto the nearest pixel
	 * inside the slider.
	 */
	@Override
	public Point2 magnetizeClick(Point2 p) {
		return FLMagneticComboBox.magnetize(p, getWidth(), getHeight(), mMagnetRange, mDocument);
	}
}
