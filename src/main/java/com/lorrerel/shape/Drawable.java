package com.lorrerel.shape;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2i;

import java.awt.Graphics2D;

/**
 * Something a display list draws and hit-tests.
 */
public interface Drawable {
	/**
	 * Draws directly when forComposite is set, otherwise as the drawable likes best (for example
	 * from a cached image).
	 */
	void drawOrComposite(Graphics2D g, boolean forComposite);

	/**
	 * The pixels that drawing may touch.
	 */
	Rect2i screenFrame();

	/**
	 * StaticDisplayList asks shapes front to back and takes the first that answers true.
	 */
	boolean isHitByPoint(Point2 p);
}
