/*
 * Base for keyed shapes drawn as a line between a head and a tail, each of which can carry an
 * arrowhead. Hit testing checks the two ends first, using a wider radius, and then the body by
 * distance; subclasses supply the end points and the distance. Drawing applies an alpha composite
 * when opacity is below 1, then fills the halo, the part and the outline in that order. No fill
 * shape is produced, so the frame and the areas come from the outline and halo shapes.
 */
package com.lorrerel.shape;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;

public abstract class AbstractLineShape<K> extends AbstractShape<K> {
	/**
	 * Points within this distance of the body count as hits. The ends use the larger radius below,
	 * so near an end, grabbing the endpoint wins over grabbing the body.
	 */
	protected static final double LINE_HIT_DISTANCE = 6;
	protected static final double LINE_END_HIT_DISTANCE = 10;

	private K headKey;
	private K tailKey;
	private Arrowhead headArrowhead;
	private Arrowhead tailArrowhead;
	
	public enum LinePart {
		NONE, BODY, HEAD, TAIL
	};
	
	public AbstractLineShape(K key) {
		super(key);
	}
	
	/*
	 * Get
	 */
	public K headKey() {
		return headKey;
	}
	
	public K tailKey() {
		return tailKey;
	}
	
	public Arrowhead headArrowhead() {
		return headArrowhead;
	}
	
	public Arrowhead tailArrowhead() {
		return tailArrowhead;
	}
	
	/*
	 * Set
	 */
	public void setHeadKey(K key) {
		headKey = key;
		// Each setter calls invalidateCache after the change, so state cached for the old value is
		// marked stale.
		invalidateCache();
	}
	
	public void setTailKey(K key) {
		tailKey = key;
		invalidateCache();
	}
	
	public void setHeadArrowhead(Arrowhead headArrowhead) {
		this.headArrowhead = headArrowhead;
		invalidateCache();
	}
	
	public void setTailArrowhead(Arrowhead tailArrowhead) {
		this.tailArrowhead = tailArrowhead;
		invalidateCache();
	}
	
	public void setLineWidth(double lineWidth) {
		setOutlineWidth(lineWidth);
	}
	
	public double lineWidth() {
		return outlineWidth();
	}
	
	@Override
	public boolean isHitByPoint(Point2 point) {
		double distance = distanceFromPoint(point);
		return distance <= getLineHitDistance();
	}
	
	public abstract Point2 headPoint();
	public abstract Point2 tailPoint();
	public abstract Point2 midPoint();
	
	public LinePart linePartHitByPoint(Point2 point) {
		// The head is tested before the tail. On a line shorter than 20 units, a point within 10
		// of both ends therefore returns HEAD. The test is strict, so a point exactly 10 away
		// fails the end test and falls through to the body test.
		if (headPoint().distance(point) < getLineEndHitDistance()) {
			return LinePart.HEAD;
		}
		
		if (tailPoint().distance(point) < getLineEndHitDistance()) {
			return LinePart.TAIL;
		}
		
		// The body test uses <= against a 6-unit radius, unlike the strict end tests above.
		return isHitByPoint(point) ? LinePart.BODY : LinePart.NONE;
	}
	
	public double getLineEndHitDistance() {
		return LINE_END_HIT_DISTANCE;
	}

	public double getLineHitDistance() {
		return LINE_HIT_DISTANCE;
	}

	@Override
	public abstract void addOffset(Delta2 offset);
	
	@Override
	public abstract double distanceFromPoint(Point2 point);
	
	@Override
	public boolean usesOpacityForDraw() {
		return true;
	}

	@Override
	public boolean usesOpacityForComposite() {
		return false;
	}
	
	@Override
	public boolean usesCachedImage() {
		return false;
	}
	
	@Override
	public Shape generateFillShape() {
		return null; // no fill
	}
	
	@Override
	protected Rect2 generateOutlineFrame() {
		// The frame is the bounds of the outline shape, because this shape has no fill.
		return new Rect2(outlineShape().getBounds2D());
	}

	@Override
	public Area generateOutlineArea() {
		return new Area(outlineShape());
	}
	
	@Override
	public Area generateHaloArea() {
		return new Area(haloShape());
	}
	
	private Composite savedComposite = null;
	
	protected void beginDraw(Graphics2D g) {
		double opacity = opacity();
		// At full opacity the composite is left unchanged and nothing is saved.
		if (opacity < 1.0) {
			savedComposite = g.getComposite();
			g.setComposite(AWT.alphaCompositeForAlpha(opacity));
		}
	}
	
	protected void endDraw(Graphics2D g) {
		if (savedComposite != null) {
			g.setComposite(savedComposite);
		}
	}
	
	@Override
	public void draw(Graphics2D g, boolean forComposite) {
		beginDraw(g);
		drawHalo(g);
		drawPart(g);
		drawOutline(g);
		drawOver(g);
		endDraw(g);
	}
	
	public void drawHalo(Graphics2D g) {
		if (hasHalo()) {
			AWT.setColor(g, haloColor());
			Area haloArea = haloArea();
			assert haloArea != null;
			g.fill(haloArea);
		}
	}

	public void drawPart(Graphics2D g) {
		if (hasPart()) {
			AWT.setColor(g, partColor());
			g.fill(partArea());
		}
	}
	
	public void drawOutline(Graphics2D g) {
		if (hasOutline()) {
			// The outline shape is filled rather than stroked, so its area is exactly what appears
			// on screen.
			AWT.setColor(g, applyHighlightColor(outlineColor()));
			g.fill(outlineShape());
		}
	}

	public void drawOver(Graphics2D g) {
	}
	
	public void reverse() {
		// Keys and arrowheads are swapped together, so each arrowhead stays with the end key it
		// was attached to.
		K temp = tailKey;
		tailKey = headKey;
		headKey = temp;
		Arrowhead tempA = tailArrowhead;
		tailArrowhead = headArrowhead;
		headArrowhead = tempA;
		invalidateCache();
	}
	
	@Override
	public AbstractShape<K> makeTransitionShape(AbstractShape<K> to) {
		// Both casts assume the target is also a line shape. Only the end keys come from the
		// target here; everything else comes from the superclass.
		AbstractLineShape<K> newShape = (AbstractLineShape<K>)super.makeTransitionShape(to);
		AbstractLineShape<K> toLine = (AbstractLineShape<K>)to;
		newShape.setTailKey(toLine.tailKey());
		newShape.setHeadKey(toLine.headKey());
		return newShape;
	}
}
