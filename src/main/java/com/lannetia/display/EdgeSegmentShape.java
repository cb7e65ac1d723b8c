/*
 * Draws one segment of an edge, keyed by an edge id or by an AID that yields one, and styles it
 * from the edge's confidence and critical-path state. syncToAttributes picks the style and
 * setStyle turns it into a line width. The only hit part is a circle around the tail, built lazily
 * and cached until invalidateCache clears it.
 */
package com.lannetia.display;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.ColorRGB;
import com.lannetia.app.FLDocument;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

public class EdgeSegmentShape extends EdgeShape {

	private Shape mTailPartShape;

	public EdgeSegmentShape(RKey key, Bezier2List beziers, FLDocument doc) {
		super(key, beziers, doc);
	}

	@Override
	public boolean syncToAttributes() {
		boolean changed = super.syncToAttributes();
		
		// An AID key is resolved to its edge id so that the segment reads the edge's attributes; a
		// key of any other type fails the cast.
		EID eid = (((key() instanceof AID) ? ((AID) key()).eid() : ((EID) key())));
		
		FLDocument doc = document();
		
		boolean showingCriticalPath = document.isProjectManagementVisible() && document.isCriticalPathVisible();
		boolean onCriticalPath = ObjectUtils.same(document.getCriticalPath(eid), Boolean.TRUE);
		
		// The critical path applies only when a confidence exists; a null confidence gives BACK,
		// and a confidence of another class leaves the style null.
		Style newStyle = null;
		
		Object confidence = doc.getConfidence(eid);
		if (confidence != null) {
			Class<?> confidenceClass = confidence.getClass();
			if (showingCriticalPath && onCriticalPath) {
				newStyle = Style.CRITICAL_PATH;
			} else if (confidenceClass.equals(FuzzyBoolean.class)) {
				newStyle = Style.FORWARD_FUZZY_BOOLEAN;
			} else if (confidenceClass.equals(Double.class)) {
				newStyle = Style.FORWARD_DOUBLE;
			}
		} else {
			newStyle = Style.BACK;
		}

		changed |= setStyle(newStyle);
		
		return changed;
	}
	
	private boolean allPartShapesValid() {
		return (mTailPartShape != null);
	}

	@Override
	public void invalidateCache(boolean invalidateParent) {
		super.invalidateCache(invalidateParent);

		mTailPartShape = null;
	}
	
	@Override
	public void setPartColor(Object partName, ColorRGB newPartColor) {
		// Only a null name or "tail" reaches the base class; colors for other parts are dropped,
		// since only a tail part exists here.
		if ((partName == null) || (partName.equals("tail"))) {
			super.setPartColor(partName, newPartColor);
		}
	}
	
	private void buildPartShapes() {
		Point2 point = tailPoint();
		// Circle of radius getLineEndHitDistance centered on the tail point.
		mTailPartShape = new Ellipse2D.Double(point.x - getLineEndHitDistance(), point.y - getLineEndHitDistance(), 2.0 * getLineEndHitDistance(), 2.0 * getLineEndHitDistance());
	}

	@Override
	protected Rect2 generatePartFrame() {
		if (!allPartShapesValid()) {
			buildPartShapes();
		}
		Rectangle2D frame = mTailPartShape.getBounds2D();
		return new Rect2(frame);
	}

	@Override
	public Shape generatePartShape() {
		if (!allPartShapesValid()) {
			buildPartShapes();
		}
		return mTailPartShape;
	}

	@Override
	public boolean setStyle(Style newStyle) {
		boolean changed = super.setStyle(newStyle);

		if (changed) {
			// BACK segments draw at width 2.2 and every other style, including CRITICAL_PATH, at
			// 1.3; the width is reapplied only when the style changed.
			setLineWidth(newStyle == Style.BACK ? 2.2 : 1.3);
		}

		return changed;
	}
}
