/*
 * Draws a whole graph edge with an arrowhead, a note icon at its midpoint, and hit regions for its
 * head, its tail and three handles around the midpoint. syncToAttributes pulls the note number,
 * annotation visibility, style and hoist membership from the document, and setStyle turns the
 * style into a line width and arrowhead. buildPartShapes builds the part outlines lazily, and they
 * stay cached until invalidateCache clears them. The partsAllowed bitmask, set from hoist state
 * and during interpolation, filters which parts the hit tests report.
 */
package com.lannetia.display;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.ObjectUtils;
import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.Arrowhead;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class EdgeHeadShape extends EdgeShape implements NoteIconVisualImpl {
	/**
	 * Bit flags combined into partsAllowed; ALL_PARTS is 7, and only OTHER_PARTS enables the
	 * midpoint handles tested in isPartHitByPoint.
	 */
	private static final int NO_PARTS = 0;
	private static final int HEAD_PART = 1;
	private static final int TAIL_PART = 2;
	private static final int OTHER_PARTS = 4;
	private static final int ALL_PARTS = HEAD_PART | TAIL_PART | OTHER_PARTS;

	/**
	 * Null means the edge has no note; hasNote, showNote and the dimming code all test this.
	 */
	private Integer noteNumber;
	/**
	 * Name of the midpoint handle found by the last isPartHitByPoint call, or null; read through
	 * lastPartHit.
	 */
	private String lastPart;
	/**
	 * Non-null only while an entity is being dragged and a halo color is set; drawHalo then paints
	 * a midpoint dot in this color.
	 */
	private ColorRGB splitMarkerColor;
	private boolean myAnnotationVisible;
	private boolean globalAnnotationsVisible;
	private int partsAllowed;

	/**
	 * buildPartShapes builds these five outlines together; invalidateCache nulls all of them, and
	 * they are rebuilt when any one is null.
	 */
	private Shape mSplitPartShape;
	private Shape mPredPartShape;
	private Shape mSuccPartShape;
	private Shape mHeadPartShape;
	private Shape mTailPartShape;
	/**
	 * Cleared during interpolation so the note icon is hidden mid-animation unless both end states
	 * show it.
	 */
	private boolean mNoteNumberVisible;

	public EdgeHeadShape(EID eid, Bezier2List beziers, FLDocument doc) {
		super(eid, beziers, doc);

		// The runtime type of the confidence picks the initial head: a FuzzyBoolean gives NORMAL,
		// any other Number gives EMPTY, and anything else, including null, leaves the arrowhead
		// null.
		Object confidence = doc.getConfidence(eid);

		Arrowhead arrowhead = null;
		
		if (confidence instanceof FuzzyBoolean) {
			arrowhead = Arrowhead.NORMAL;
		} else if (confidence instanceof Number) {
			arrowhead = Arrowhead.EMPTY;
		}

		setHeadArrowhead(arrowhead);
		mNoteNumberVisible = true;
		partsAllowed = ALL_PARTS;
	}

	@Override
	public boolean canHaveRelatedShapes() {
		return true;
	}

	private boolean allPartShapesValid() {
		return (mSplitPartShape != null) && (mPredPartShape != null) && (mSuccPartShape != null) && (mHeadPartShape != null) && (mTailPartShape != null);
	}

	@Override
	public void invalidateCache(boolean invalidateParent) {
		super.invalidateCache(invalidateParent);

		mSplitPartShape = null;
		mPredPartShape = null;
		mSuccPartShape = null;
		mHeadPartShape = null;
		mTailPartShape = null;
	}

	@Override
	public Area generateDimmingArea() {
		// Only a non-null base area is extended; with a note, the ellipse inscribed in the icon
		// frame is added whether or not the icon is currently shown.
		Area area = super.generateDimmingArea();
		if (area != null) {
			if (hasNote()) {
				Rect2 iconFrame = NoteIcon.frame(midPoint(), getNoteNumber());
				Shape shape;
				shape = new Ellipse2D.Double(iconFrame.origin.x, iconFrame.origin.y, iconFrame.size.dx, iconFrame.size.dy);
				area.add(new Area(shape));
			}
		}		
		return area;
	}

	@Override
	public void drawOver(Graphics2D g) {
		drawNoteIcon(g);
	}

	public Integer getNoteNumber() {
		return noteNumber;
	}
	
	public boolean hasNote() {
		return noteNumber != null;
	}

	/**
	 * The icon is hidden while the annotation itself is visible, for this edge or globally, and
	 * while interpolation has cleared mNoteNumberVisible.
	 */
	private boolean showNote() {
		return mNoteNumberVisible && (noteNumber != null) && !isAnnotationVisible();
	}
	
	public boolean setNoteNumber(Integer newNoteNumber) {
		boolean changed = false;
		// The cache is invalidated only on a real change, because the dimming area depends on the
		// note number; the result lets syncToAttributes report the change.
		if (ObjectUtils.different(newNoteNumber, noteNumber)) {
			noteNumber = newNoteNumber;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	private void drawNoteIcon(Graphics2D g) {
		if (showNote()) {
			NoteIcon.draw(g, midPoint(), getNoteNumber());
		}
	}

	@Override
	public boolean overNoteIcon(Point2 point) {
		// Hit testing uses the same conditions as drawing, so a hidden icon cannot be hit.
		if (showNote()) {
			Rect2 iconFrame = NoteIcon.frame(midPoint(), getNoteNumber());
			return iconFrame.contains(point);
		} else {
			return false;
		}
	}

	public Rect2 getNoteIconFrame() {
		return NoteIcon.frame(midPoint(), getNoteNumber());
	}

	public boolean isAnnotationVisible() {
		return myAnnotationVisible || globalAnnotationsVisible;
	}

	/**
	 * Unlike setNoteNumber, this does not invalidate the cache; the bitmask only filters hit
	 * results.
	 */
	private boolean setPartsAllowed(int newPartsAllowed) {
		boolean changed = newPartsAllowed != partsAllowed;
		partsAllowed = newPartsAllowed;
		return changed;
	}

	private int getPartsAllowed() {
		return partsAllowed;
	}

	@Override
	public boolean setStyle(Style newStyle) {
		// Width and arrowhead are reapplied only when the base class reports a new style; for
		// example, CRITICAL_PATH gives width 2.6 with a NORMAL head.
		boolean changed = super.setStyle(newStyle);

		if (changed) {
			Arrowhead headArrowhead;
			double newLineWidth;

			switch (newStyle) {
			case FORWARD_FUZZY_BOOLEAN:
				headArrowhead = Arrowhead.NORMAL;
				newLineWidth = 1.3;
				break;
			case FORWARD_DOUBLE:
				headArrowhead = Arrowhead.EMPTY;
				newLineWidth = 1.3;
				break;
			case BACK:
				headArrowhead = Arrowhead.NORMAL;
				newLineWidth = 2.2;
				break;
			case CRITICAL_PATH:
				headArrowhead = Arrowhead.NORMAL;
				newLineWidth = 2.6;
				break;
			default:
				headArrowhead = Arrowhead.NORMAL;
				newLineWidth = 1.3;
				break;
			}

			setLineWidth(newLineWidth);
			setHeadArrowhead(headArrowhead);
		}

		return changed;
	}

	/**
	 * Returns the tip and two barbs of the head arrow, or null without an arrowhead. The tip is
	 * the end point p4 of the last Bezier, so at least one Bezier must exist. Each barb lies at
	 * distance size from the tip, at the end tangent angle plus pi, plus or minus halfSpread, so
	 * both point back along the curve.
	 */
	public Point2[] getArrowheadVertices() {
		if (headArrowhead() != null) {
			double lineWidth = outlineWidth();

			Point2[] vertices = new Point2[3];

			Bezier2 lastBezier = bezierAtIndex(bezierCount() - 1);

			vertices[0] = lastBezier.p4;

			double dir = lastBezier.direction(1, direction).angle();

			// Barb length scales with outline width; with a width of 1.3 it is arrowheadHeight
			// times 13.
			double size = arrowheadHeight * 5.0 * lineWidth * 2.0;

			// half the opening angle of the arrowhead: 16 degrees
			double halfSpread = 0.2792526803190927;

			double angle = dir + Math.PI + halfSpread;
			vertices[1] = lastBezier.p4.add(size * Math.cos(angle), size * Math.sin(angle));

			angle = dir + Math.PI - halfSpread;
			vertices[2] = lastBezier.p4.add(size * Math.cos(angle), size * Math.sin(angle));

			return vertices;
		} else {
			return null;
		}

	}

	@Override
	protected Rect2 generateFrame() {
		return super.generateFrame().unionNoEmpty(NoteIcon.frame(midPoint(), getNoteNumber()));
	}

	@Override
	public boolean syncToAttributes() {
		boolean changed = super.syncToAttributes();

		EID eid = (EID) key();

		FLDocument doc = document();

		changed |= setNoteNumber(doc.displayedNoteNumberForElement(eid));
		// Annotation visibility counts as a change only when the combined flag flips, since only
		// that affects whether the note icon shows.
		boolean wasShowingAnnotations = myAnnotationVisible || globalAnnotationsVisible;
		myAnnotationVisible = doc.getEdgeAnnotationVisibleForEID(eid);
		globalAnnotationsVisible = doc.isEdgeAnnotationVisible();
		boolean nowShowingAnnotations = myAnnotationVisible || globalAnnotationsVisible;
		changed |= (nowShowingAnnotations != wasShowingAnnotations);

		boolean showingCriticalPath = document.isProjectManagementVisible() && document.isCriticalPathVisible();
		boolean onCriticalPath = ObjectUtils.same(document.getCriticalPath(eid), Boolean.TRUE);

		// The critical path takes precedence over the confidence type, but only for edges that
		// have a confidence. A null confidence gives BACK, and a confidence of any other class,
		// such as an Integer, leaves newStyle null.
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

		Edge edge = doc.edgeForKey(eid);
		// Tail and head parts are allowed when the source and the target, respectively, are in the
		// hoist; only when both are does the mask widen to ALL_PARTS and enable the handles.
		// Example: with only the target hoisted the mask is HEAD_PART, 1.
		int newPartsAllowed = NO_PARTS;
		if (doc.inHoist(doc.graph().source(edge)))
			newPartsAllowed |= TAIL_PART;
		if (doc.inHoist(doc.graph().target(edge)))
			newPartsAllowed |= HEAD_PART;
		if (newPartsAllowed == (HEAD_PART | TAIL_PART))
			newPartsAllowed = ALL_PARTS;

		changed |= setPartsAllowed(newPartsAllowed);

		return changed;
	}

	@Override
	public void setInterpolation(AbstractShape fromShape, AbstractShape toShape, double amount) {
		super.setInterpolation(fromShape, toShape, amount);

		// Both end shapes must be EdgeHeadShape instances, or these casts throw.
		EdgeHeadShape fromEdgeHeadShape = (EdgeHeadShape) fromShape;
		EdgeHeadShape toEdgeHeadShape = (EdgeHeadShape) toShape;

		Style fromStyle = fromEdgeHeadShape.getStyle();
		Style toStyle = toEdgeHeadShape.getStyle();

		// Style and annotation flags cannot blend, so they snap at the halfway point.
		if (amount < 0.5) {
			setStyle(fromStyle);
			myAnnotationVisible = fromEdgeHeadShape.myAnnotationVisible;
			globalAnnotationsVisible = fromEdgeHeadShape.globalAnnotationsVisible;
		} else {
			setStyle(toStyle);
			myAnnotationVisible = toEdgeHeadShape.myAnnotationVisible;
			globalAnnotationsVisible = toEdgeHeadShape.globalAnnotationsVisible;
		}

		boolean fromShowingNoteIcon = fromEdgeHeadShape.hasNote() && !fromEdgeHeadShape.isAnnotationVisible();
		boolean toShowingNoteIcon = toEdgeHeadShape.hasNote() && !toEdgeHeadShape.isAnnotationVisible();

		// The note icon may show at the exact end points; in between, it shows only if both end
		// states show one.
		mNoteNumberVisible = (fromShowingNoteIcon && toShowingNoteIcon) || (amount == 0) || (amount == 1);

		// With NO_PARTS in between, no head, tail or handle hit is reported while the shape moves.
		if (amount == 0) {
			setPartsAllowed(fromEdgeHeadShape.getPartsAllowed());
		} else if (amount == 1) {
			setPartsAllowed(toEdgeHeadShape.getPartsAllowed());
		} else {
			setPartsAllowed(NO_PARTS);
		}
	}

	@Override
	public LinePart linePartHitByPoint(Point2 point) {
		LinePart linePart = super.linePartHitByPoint(point);
		// A head or tail hit whose bit is clear in partsAllowed is turned into NONE.
		if (linePart == LinePart.HEAD && (partsAllowed & HEAD_PART) == 0) {
			linePart = LinePart.NONE;
		} else if (linePart == LinePart.TAIL && (partsAllowed & TAIL_PART) == 0) {
			linePart = LinePart.NONE;
		}
		return linePart;
	}

	@Override
	public boolean isPartHitByPoint(Point2 point) {
		// Reset first so that lastPartHit never reports a stale handle after a miss or after a hit
		// on the line itself.
		lastPart = null;
		if (isHitByPoint(point)) {
			return true;
		} else {
			// Handles exist only on non-BACK edges with OTHER_PARTS allowed. Three discs of radius
			// 12 are tested in order: predecessor, centered 12 slope lengths back from the
			// midpoint; successor, 12 forward; then split, at the midpoint; the first disc
			// containing the point wins. Example: with slope (1,0), the midpoint itself is exactly
			// 12 from the predecessor center, so it reports predecessor.
			if ((getStyle() != Style.BACK) && ((partsAllowed & OTHER_PARTS) != 0)) {
				Point2 midPoint = midPoint();
				Delta2 slope = beziers.slopeAtMidPoint();
				double separation = 12.0;
				double dx = point.x - (midPoint.x - slope.dx * separation);
				double dy = point.y - (midPoint.y - slope.dy * separation);
				double dist2 = dx * dx + dy * dy;
				if (dist2 <= separation * separation) {
					lastPart = "predecessor";
					return true;
				} else {
					dx = point.x - (midPoint.x + slope.dx * separation);
					dy = point.y - (midPoint.y + slope.dy * separation);
					dist2 = dx * dx + dy * dy;
					if (dist2 <= separation * separation) {
						lastPart = "successor";
						return true;
					} else {
						dx = point.x - midPoint.x;
						dy = point.y - midPoint.y;
						dist2 = dx * dx + dy * dy;
						if (dist2 <= separation * separation) {
							lastPart = "split";
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	@Override
	public String lastPartHit() {
		return lastPart;
	}

	/**
	 * With slope (1,0) the split outline is a rectangle reaching 6 each way along the curve and 12
	 * each way across it; the predecessor and successor triangles extend from its short sides to
	 * tips 24 back and 24 forward. Head and tail get circles of radius getLineEndHitDistance.
	 */
	private void buildPartShapes() {
		Point2 midPoint = midPoint();
		Delta2 slope = beziers.slopeAtMidPoint();
		double separation = 12.0;
		double normalScale = separation;
		double dx = separation / 2.0 * slope.dx;
		double dy = separation / 2.0 * slope.dy;
		double normalDx = -slope.dy * normalScale;
		double normalDy = slope.dx * normalScale;

		GeneralPath path;

		path = new GeneralPath();
		path.moveTo((float) (midPoint.x + dx + normalDx), (float) (midPoint.y + dy + normalDy));
		path.lineTo((float) (midPoint.x - dx + normalDx), (float) (midPoint.y - dy + normalDy));
		path.lineTo((float) (midPoint.x - dx - normalDx), (float) (midPoint.y - dy - normalDy));
		path.lineTo((float) (midPoint.x + dx - normalDx), (float) (midPoint.y + dy - normalDy));
		path.lineTo((float) (midPoint.x + dx + normalDx), (float) (midPoint.y + dy + normalDy));
		mSplitPartShape = path;

		path = new GeneralPath();
		path.moveTo((float) (midPoint.x - dx + normalDx), (float) (midPoint.y - dy + normalDy));
		path.lineTo((float) (midPoint.x - 4.0 * dx), (float) (midPoint.y - 4.0 * dy));
		path.lineTo((float) (midPoint.x - dx - normalDx), (float) (midPoint.y - dy - normalDy));
		path.lineTo((float) (midPoint.x - dx + normalDx), (float) (midPoint.y - dy + normalDy));
		mPredPartShape = path;

		path = new GeneralPath();
		path.moveTo((float) (midPoint.x + dx + normalDx), (float) (midPoint.y + dy + normalDy));
		path.lineTo((float) (midPoint.x + dx - normalDx), (float) (midPoint.y + dy - normalDy));
		path.lineTo((float) (midPoint.x + 4.0 * dx), (float) (midPoint.y + 4.0 * dy));
		path.lineTo((float) (midPoint.x + dx + normalDx), (float) (midPoint.y + dy + normalDy));
		mSuccPartShape = path;

		Point2 point = headPoint();
		mHeadPartShape = new Ellipse2D.Double(point.x - getLineEndHitDistance(), point.y - getLineEndHitDistance(), 2.0 * getLineEndHitDistance(), 2.0 * getLineEndHitDistance());

		point = tailPoint();
		mTailPartShape = new Ellipse2D.Double(point.x - getLineEndHitDistance(), point.y - getLineEndHitDistance(), 2.0 * getLineEndHitDistance(), 2.0 * getLineEndHitDistance());
	}

	@Override
	protected Rect2 generatePartFrame() {
		if (!allPartShapesValid()) {
			buildPartShapes();
		}
		// The frame is the union of all five outlines, not just the current part, so it does not
		// depend on part().
		Rectangle2D frame = mSplitPartShape.getBounds2D();
		frame.add(mPredPartShape.getBounds2D());
		frame.add(mSuccPartShape.getBounds2D());
		frame.add(mHeadPartShape.getBounds2D());
		frame.add(mTailPartShape.getBounds2D());
		return new Rect2(frame);
	}

	@Override
	public Shape generatePartShape() {
		if (!allPartShapesValid()) {
			buildPartShapes();
		}
		
        // Any part name other than the four matched here falls through to the successor outline.
        String part = part();

        if (part.equals("head"))
        	return mHeadPartShape;

        if (part.equals("tail"))
        	return mTailPartShape;

        if (part.equals("split"))
        	return mSplitPartShape;

        if (part.equals("predecessor"))
        	return mPredPartShape;

        return mSuccPartShape;
	}

	@Override
	public void setHaloColor(ColorRGB newHaloColor) {
		super.setHaloColor(newHaloColor);
		// The split marker takes the halo color darkened by 0.5, only while an entity is being
		// dragged; otherwise it is cleared.
		ColorRGB newSplitMarkerColor = (newHaloColor != null) && FLDocumentWindow.isDraggingEntity() ? newHaloColor.darken(0.5) : null;
		if (ObjectUtils.different(newSplitMarkerColor, splitMarkerColor)) {
			splitMarkerColor = newSplitMarkerColor;
		}
	}

	@Override
	public void drawHalo(Graphics2D g) {
		// The midpoint dot is painted only when there is a halo, after the base halo.
		if (hasHalo()) {
			super.drawHalo(g);
			if (splitMarkerColor != null) {
				AWT.setColor(g, splitMarkerColor);
				AWT.drawDot(g, midPoint(), 5.0);
			}
		}
	}
}
