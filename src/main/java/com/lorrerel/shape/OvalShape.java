/*
 * Draws each frame AbstractRectShape provides, for fill, outline, halo and shadow, as the ellipse
 * inscribed in it, the shadow being the outline frame moved by the shadow offset.
 */
package com.lorrerel.shape;

import com.lorrerel.geom.Rect2;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * An ellipse filling its frame.
 */
public class OvalShape<K> extends AbstractRectShape<K> {
	public OvalShape(K key, Rect2 frame) {
		super(key, frame);
	}

	/**
	 * The ellipse just fits r, with its bounding box at the minimum corner and r's width and
	 * height.
	 */
	private static Shape oval(Rect2 r) {
		return new Ellipse2D.Double(r.xMin(), r.yMin(), r.dx(), r.dy());
	}

	@Override
	public Shape generateFillShape() {
		return oval(frame());
	}

	@Override
	public Shape generateOutlineShape() {
		return oval(outlineFrame());
	}

	@Override
	public Shape generateHaloShape() {
		return oval(haloFrame());
	}

	@Override
	public Shape generateShadowShape() {
		return oval(outlineFrame().add(shadowOffset()));
	}
}
