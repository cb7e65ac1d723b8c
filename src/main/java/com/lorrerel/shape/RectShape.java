/*
 * Draws each frame AbstractRectShape provides, for fill, outline, halo and shadow, as a plain
 * rectangle, the shadow being the outline frame moved by the shadow offset.
 */
package com.lorrerel.shape;

import com.lorrerel.geom.Rect2;

import java.awt.Shape;

/**
 * A rectangle; the outline and the halo are bands around the frame.
 */
public class RectShape<K> extends AbstractRectShape<K> {
	public RectShape(K key, Rect2 frame) {
		super(key, frame);
	}

	@Override
	public Shape generateFillShape() {
		return frame().asRectangle2DDouble();
	}

	@Override
	public Shape generateOutlineShape() {
		return outlineFrame().asRectangle2DDouble();
	}

	@Override
	public Shape generateHaloShape() {
		return haloFrame().asRectangle2DDouble();
	}

	@Override
	public Shape generateShadowShape() {
		return outlineFrame().add(shadowOffset()).asRectangle2DDouble();
	}
}
