package com.lorrerel.shape;

import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;

import java.awt.Shape;

/**
 * A rectangle with round corners. The outline and halo bands keep the same corner centers, so
 * their corner radius grows with their width.
 */
public class RoundRectShape<K> extends AbstractRectShape<K> {
	private final double cornerRadius;

	public RoundRectShape(K key, Rect2 frame, double cornerRadius) {
		super(key, frame);
		this.cornerRadius = cornerRadius;
	}

	/**
	 * AWT takes the corner diameter, twice the radius.
	 */
	private Shape roundRect(Rect2 bounds, double grownBy) {
		return AWT.roundRectangleShape(bounds, 2.0 * (cornerRadius + grownBy));
	}

	@Override
	public Shape generateFillShape() {
		return roundRect(frame(), 0.0);
	}

	@Override
	public Shape generateOutlineShape() {
		// The radius grows by the outline width. For example, radius 4 and outline 2 give 6, a
		// diameter of 12.
		return roundRect(outlineFrame(), outlineWidth());
	}

	@Override
	public Shape generateHaloShape() {
		// The halo adds its own width on top of the outline's growth.
		return roundRect(haloFrame(), outlineWidth() + haloWidth());
	}

	@Override
	public Shape generateShadowShape() {
		// The shadow keeps the outline's corners, moved by the shadow offset.
		return roundRect(outlineFrame().add(shadowOffset()), outlineWidth());
	}
}
