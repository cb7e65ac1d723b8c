package com.lannetia.app;

import com.lorrerel.geom.Point2;
import com.lorrerel.ui.ClickMagnet;

import javax.swing.JComboBox;

/**
 * A combo box that, while the document is in gesture table mode, draws to itself the clicks that
 * land within a few pixels around it.
 */
public class FLMagneticComboBox<E> extends JComboBox<E> implements ClickMagnet {
	private final int mMagnetRange;
	private final FLDocument mDocument;

	public FLMagneticComboBox(int magnetRange, FLDocument document) {
		mMagnetRange = magnetRange;
		mDocument = document;
	}

	/** The point (in this box's coordinates) moved inside the box when it lies within the range. */
	@Override
	public Point2 magnetizeClick(Point2 p) {
		return magnetize(p, getWidth(), getHeight(), mMagnetRange, mDocument);
	}

	/**
	 * Shared with FLMagneticSlider. Any point outside gesture table mode, and any point beyond the
	 * range on any side, is returned unchanged. Example: width 100, range 5: x -3 becomes 0, x 104
	 * becomes 99, x 106 stays 106.
	 */
	static Point2 magnetize(Point2 p, int width, int height, int range, FLDocument document) {
		if (!document.inGestureTableMode() || p.x < -range || p.y < -range || p.x > width + range || p.y > height + range) {
			return p;
		}
		return new Point2(Math.max(0, Math.min(width - 1, p.x)), Math.max(0, Math.min(height - 1, p.y)));
	}
}
