/*
 * Base for keyed shapes whose geometry is a stored rectangle rather than a generated one. Changes
 * to the frame go through setFrame, which tells the cache whether the size changed. Hit testing
 * and distance clamp the point into the frame. Drawing layers the shadow, halo, part, fill,
 * outline, label and an override hook in that order. These shapes report that they apply opacity
 * at composite time and use a cached image, so beginDraw leaves the composite alone unless a
 * subclass makes usesOpacityForDraw return true.
 */
package com.lorrerel.shape;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

public abstract class AbstractRectShape<K> extends AbstractShape<K> {
	private Rect2 frame;

	public AbstractRectShape(K key, Rect2 frame) {
		super(key);
		this.frame = frame;
	}
	
	/*
	 * Get
	 */
	@Override
	public Rect2 frame() {
		return frame;
	}
	
	@Override
	protected Rect2 generateFrame() {
		// The frame is stored and frame() is overridden, so this generator is not meant to be
		// reached.
		throw new RuntimeException("generateFrame() should never be called for AbstractRectShape");
	}
	
	/*
	 * Set
	 */
	public void setFrame(Rect2 newFrame) {
		// A pure move keeps the size and passes false; for example, offsetting a 20x10 frame
		// leaves it 20x10. A resize passes true. The cache is told before the field is replaced.
		boolean shapeDidChange = !frame.size.equals(newFrame.size);
		invalidateCache(shapeDidChange);
		frame = newFrame;
	}

	@Override
	public void addOffset(Delta2 offset) {
		setFrame(frame().add(offset));
	}

	@Override
	public boolean isHitByPoint(Point2 point) {
		return containsInFill(point);
	}
	
	@Override
	public Point2 closestPoint(Point2 point) {
		return point.clampInside(frame());
	}
	
	@Override
	public double distanceFromPoint(Point2 point) {
		// Distance is measured from the point to its clamped position inside the frame.
		return point.distance(point.clampInside(frame()));
	}
	
	@Override
	public boolean usesOpacityForDraw() {
		return false;
	}
	
	@Override
	public boolean usesOpacityForComposite() {
		return true;
	}
	
	@Override
	public boolean usesCachedImage() {
		return true;
	}

	@Override
	public void setInterpolation(AbstractShape<K> fromShape,
			AbstractShape<K> toShape, double fraction) {
		super.setInterpolation(fromShape, toShape, fraction);
		
		Rect2 fromFrame = fromShape.frame();
		Rect2 toFrame = toShape.frame();
		
		// Only the parts that differ are interpolated. When both origin and size already match,
		// setFrame is never called and the cache is left untouched.
		if (! fromFrame.origin.equals(toFrame.origin)) {
			Point2 newOrigin = fromFrame.origin.interpolate(toFrame.origin, fraction);
			if (! fromFrame.size.equals(toFrame.size)) {
				setFrame(new Rect2(newOrigin, fromFrame.size.interpolate(toFrame.size, fraction)));
			} else {
				setFrame(new Rect2(newOrigin, fromFrame.size));
			}
		} else {
			if (! fromFrame.size.equals(toFrame.size)) {
				setFrame(new Rect2(fromFrame.origin, fromFrame.size.interpolate(toFrame.size, fraction)));
			}
		}

	}
	
	@Override
	public AbstractShape<K> makeTerminalShape(Point2 point) {
		AbstractRectShape<K> newShape = (AbstractRectShape<K>)super.makeTerminalShape(point);
		// The terminal shape keeps this shape's frame size and is re-centred on the given point.
		newShape.setFrame(frame.setCenter(point));
		return newShape;
	}
	
	private Composite savedComposite = null;
	
	protected void beginDraw(Graphics2D g, boolean forComposite) {
		if (usesOpacityForDraw()) {
			double opacity = opacity();
			// This is reached only when usesOpacityForDraw returns true. This class returns false,
			// so here opacity is left to compositing.
			if (opacity < 1.0) {
				savedComposite = g.getComposite();
				g.setComposite(AWT.alphaCompositeForAlpha(opacity));
			}
		}
	}
	
	protected void endDraw(Graphics2D g, boolean forComposite) {
		if (savedComposite != null) {
			g.setComposite(savedComposite);
		}
	}
	
	@Override
	public void draw(Graphics2D g, boolean forComposite) {
		beginDraw(g, forComposite);
		drawShadow(g, forComposite);
		drawHalo(g, forComposite);
		drawPart(g, forComposite);
		drawFill(g, forComposite);
		drawOutline(g, forComposite);
		drawLabel(g, forComposite);
		drawOver(g, forComposite);
		endDraw(g, forComposite);
	}
	
	public void drawShadow(Graphics2D g, boolean forComposite) {
		if (hasShadow()) {
			AWT.setColor(g, shadowColor());
			g.fill(shadowArea());
		}
	}

	public void drawHalo(Graphics2D g, boolean forComposite) {
		if (hasHalo()) {
			AWT.setColor(g, haloColor());
			g.fill(haloArea());
		}
	}

	public void drawPart(Graphics2D g, boolean forComposite) {
		if (hasPart()) {
			AWT.setColor(g, partColor());
			g.fill(partArea());
		}
	}
	
	public void drawOutline(Graphics2D g, boolean forComposite) {
		if (hasOutline()) {
			AWT.setColor(g, applyHighlightColor(outlineColor()));
			g.fill(outlineArea());
		}
	}
	
	public void drawFill(Graphics2D g, boolean forComposite) {
		if (hasFill()) {
			AWT.setColor(g, applyHighlightColor(fillColor()));
			g.fill(fillArea());
		}
	}
	
	public void drawLabel(Graphics2D g, boolean forComposite) {
		if (hasLabel()) {
			Font font = labelFont();
			String label = label();
			FontRenderContext frc = g.getFontRenderContext();
			double textVisualHeight = AWT.getUppercaseHeight(frc, font);
			// The label box is the string's bounds with its height replaced by the uppercase
			// height, so alignment uses the capital-letter height rather than the full ascent and
			// descent.
			Rect2 labelFrame = AWT.getStringBounds(frc, font, label).setHeight(textVisualHeight);
			labelFrame = alignLabel(labelFrame);
			g.setFont(font);
			AWT.setColor(g, labelColor());
			// The text is drawn from the aligned box's xMin/yMax corner, which serves as the
			// baseline origin.
			AWT.drawString(g, label, labelFrame.xMin_yMax());
		}
	}

	protected Rect2 alignLabel(Rect2 unalignedFrame) {
		// Subclasses can override this to place the label differently relative to frame().
		return unalignedFrame.alignTo(frame(), 146);
	}

	public void drawOver(Graphics2D g, boolean forComposite) {
	}
}
