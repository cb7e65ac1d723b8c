package com.lannetia.display;

import com.lorrerel.RKey;
import com.lorrerel.shape.AbstractShape;

import java.awt.Graphics2D;

/**
 * Called around the drawing of each shape of a canvas, for example to mark where each shape's
 * drawing starts and ends in an export.
 */
public interface ShapeBracketer {
	/**
	 * Called before the shape is drawn into g; afterDraw closes the same pair.
	 */
	void beforeDraw(Graphics2D g, AbstractShape<RKey> shape);

	void afterDraw(Graphics2D g, AbstractShape<RKey> shape);
}
