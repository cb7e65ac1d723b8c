package com.lorrerel.graphics;

import com.lorrerel.geom.Rect2;

import java.awt.Graphics2D;

/**
 * Something that paints itself at its own coordinates, such as a picture shown in a viewer.
 */
public interface Paintable {
	/**
	 * The area the painting covers.
	 */
	Rect2 getFrame();

	/**
	 * Paints at the coordinates given by getFrame, not relative to its corner.
	 */
	void paint(Graphics2D g);
}
