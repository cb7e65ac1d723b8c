/*
 * Draws and hit-tests one chart edge: a bezier line with an optional arrowhead, an optional cap
 * box at one end, a note icon near the middle, and part markers (head, tail, split, predecessor,
 * successor) that can be hit. syncToAttributes reads the edge's state from the FLDocument: note
 * number, annotation visibility, zoom multipliers, style and which endpoints are hoisted. It then
 * calls setStyle, which turns the style into a line width and an arrowhead. The cap rectangle, its
 * tooltip and the part shapes are built lazily and cached; invalidateCache clears all of them, and
 * setCap clears the cap caches. During animation, setInterpolation copies settings from the nearer
 * end shape and turns part hits off in between.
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
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.Arrowhead;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class ChartEdgeShape extends EdgeShape implements NoteIconVisualImpl, ToolTipVisualImpl {
	private static final double CHART_SCALE_FACTOR = 0.6;
	/**
	 * Half the width of the band around the line that counts as a hit;
	 * CHART_EDGESHAPE_EXTERIOR_WIDTH doubles it.
	 */
	private static final double SMALL_LINE_HIT_DISTANCE = 3.5999999999999996;
	/**
	 * Works out to 6: the radius of the head and tail hit circles built in buildPartShapes.
	 */
	private static final double SMALL_LINE_END_HIT_DISTANCE = 10 * CHART_SCALE_FACTOR;

	protected final double STANDARD_LINE_WIDTH = 1.3;
	protected final double CRITCAL_PATH_LINE_WIDTH = 1.8;
	protected final double BACK_EDGE_LINE_WIDTH = 2.2;

	/**
	 * Used as the radius of the predecessor, successor and split hit circles in isPartHitByPoint,
	 * and as the half-thickness of the split rectangle in buildPartShapes.
	 */
	public static final double CHART_EDGESHAPE_EXTERIOR_WIDTH = 2 * SMALL_LINE_HIT_DISTANCE;

	/**
	 * Bit flags held in partsAllowed. HEAD_PART and TAIL_PART gate end hits in linePartHitByPoint,
	 * and OTHER_PARTS gates the midpoint markers in isPartHitByPoint.
	 */
	private static final int NO_PARTS = 0;
	private static final int HEAD_PART = 1 << 0;
	private static final int TAIL_PART = 1 << 1;
	private static final int OTHER_PARTS = 1 << 2;
	private static final int ALL_PARTS = (HEAD_PART | TAIL_PART | OTHER_PARTS);

	/**
	 * Cap kinds. HEAD_* caps sit at the head point and TAIL_* caps at the tail point. drawOver
	 * draws ENTITY caps as rounded rectangles and JUNCTOR caps as ellipses.
	 */
	public static final int NO_CAP = 0;
	public static final int TAIL_ENTITY_CAP = 1;
	public static final int HEAD_ENTITY_CAP = 2;
	public static final int TAIL_JUNCTOR_CAP = 3;
	public static final int HEAD_JUNCTOR_CAP = 4;

	/**
	 * getCapRect uses twice this value, scaled, as the hit and frame width. drawOver uses this
	 * value, scaled, as the drawn width, so the visible cap is smaller than its hit area.
	 */
	public final static int CAP_WIDTH = 4;

	private FLDocument document;
	private ChartComponent canvas;

	private Shape mSplitPartShape;
	private Shape mPredPartShape;
	private Shape mSuccPartShape;
	private Shape mHeadPartShape;
	private Shape mTailPartShape;
	/**
	 * Name of the marker found by the last isPartHitByPoint call, or null when no marker was hit.
	 */
	private String lastPart;

	/**
	 * Non-null only while an entity is being dragged and a halo is set (see setHaloColor).
	 */
	private ColorRGB splitMarkerColor;
	private int partsAllowed;

	private Integer noteNumber;
	private boolean mNoteNumberVisible;
	private boolean myAnnotationVisible;
	private boolean globalAnnotationsVisible;
	private Rect2 noteRect;

	private int cap;
	private EID capEID;
	private Rect2 capRect;
	private boolean mCapValid;
	private String mCachedCapTooltip;

	private double mWidthMultiplier;
	private double mShapeMultiplier;
	/**
	 * The width multiplier in effect the last time setStyle applied a line width. When the zoom
	 * changes, setStyle can then rescale the width even though the style stayed the same.
	 */
	private double mStyleWidthMultiplier;

	public ChartEdgeShape(EID entityID, Bezier2List beziers, int cap, EID capEID, FLDocument document,
			ChartComponent canvas) {
		super(entityID, beziers, document);
		this.document = document;
		this.canvas = canvas;

		// Zoom is turned into two separate factors: one scales line widths and one scales shapes
		// such as the cap.
		double zoom = document.getChartZoomFraction();

		setWidthMultiplier(canvas.zoomFractionToWidthMultiplier(zoom));
		setShapeMultiplier(canvas.zoomFractionToShapeScale(zoom));
		setLineWidth(STANDARD_LINE_WIDTH);
		// Before this call cap is 0 and capEID is null, so a NO_CAP edge with a null capEID makes
		// no change and skips setDirection.
		setCap(cap, capEID);
		Object connectionConfidence = document.getConfidence(entityID);
		Arrowhead style;
		// Picks the starting arrowhead from the type of the confidence value: FuzzyBoolean gets a
		// filled head, any other Number an empty one, and anything else no head. A null arrowhead
		// makes getArrowheadVertices return null.
		if (connectionConfidence instanceof FuzzyBoolean) {
			style = Arrowhead.NORMAL;
		} else if (connectionConfidence instanceof Number) {
			style = Arrowhead.EMPTY;
		} else {
			style = null;
		}
		setHeadArrowhead(style);
		setArrowheadHeight(0.5);
		mNoteNumberVisible = true;

		partsAllowed = ALL_PARTS;

		Point2 midPoint = beziers.graphicMidPoint();
		// A 10 by 10 box centred on the graphic midpoint of the beziers passed in. It is computed
		// only here; syncToAttributes and setInterpolation do not move it.
		noteRect = new Rect2(midPoint.x - 5.0, midPoint.y - 5.0, 10.0, 10.0);
	}

	@Override
	public boolean canHaveRelatedShapes() {
		return true;
	}

	private boolean allPartShapesValid() {
		return (mSplitPartShape != null && mPredPartShape != null && mSuccPartShape != null && mHeadPartShape != null
				&& mTailPartShape != null);
	}

	@Override
	public void invalidateCache(boolean buildPartShapes) {
		super.invalidateCache(buildPartShapes);
		mSplitPartShape = null;
		mPredPartShape = null;
		mSuccPartShape = null;
		mHeadPartShape = null;
		mTailPartShape = null;
		mCapValid = false;
		mCachedCapTooltip = null;
	}

	public boolean isAnnotationVisible() {
		return myAnnotationVisible || globalAnnotationsVisible;
	}

	/**
	 * Returns whether the mask changed, so the caller can OR the result into its own changed flag.
	 */
	private boolean setPartsAllowed(int partsAllowed) {
		boolean changed = (partsAllowed != this.partsAllowed);
		this.partsAllowed = partsAllowed;

		return changed;
	}

	private int getPartsAllowed() {
		return partsAllowed;
	}

	@Override
	public boolean setStyle(Style style) {
		boolean changed = super.setStyle(style);
		// Runs when the style changed or the width multiplier changed since the last run.
		if (changed || (style != null && mStyleWidthMultiplier != mWidthMultiplier)) { // TODO: move into EdgeShape setStyle?
			Arrowhead arrowhead;
			double lineWidth;
			switch (style) {
			case FORWARD_FUZZY_BOOLEAN:
				arrowhead = Arrowhead.NORMAL;
				lineWidth = STANDARD_LINE_WIDTH;
				break;
			case FORWARD_DOUBLE:
				arrowhead = Arrowhead.EMPTY;
				lineWidth = STANDARD_LINE_WIDTH;
				break;
			case BACK:
				arrowhead = Arrowhead.NORMAL;
				lineWidth = BACK_EDGE_LINE_WIDTH;
				break;
			case CRITICAL_PATH:
				arrowhead = Arrowhead.NORMAL;
				lineWidth = 2.6;
				break;
			default:
				arrowhead = Arrowhead.NORMAL;
				lineWidth = STANDARD_LINE_WIDTH;
				break;
			}
			lineWidth *= mWidthMultiplier;
			mStyleWidthMultiplier = mWidthMultiplier;
			setLineWidth(lineWidth);
			setHeadArrowhead(arrowhead);
		}
		return changed;
	}

	public double getWidthMultiplier() {
		return mWidthMultiplier;
	}

	public boolean setWidthMultiplier(double inWidthMultiplier) {
		boolean changed = mWidthMultiplier != inWidthMultiplier;
		mWidthMultiplier = inWidthMultiplier;
		return changed;
	}

	public double getShapeMultiplier() {
		return mShapeMultiplier;
	}

	public boolean setShapeMultiplier(double inShapeMultiplier) {
		boolean changed = mShapeMultiplier != inShapeMultiplier;
		mShapeMultiplier = inShapeMultiplier;
		return changed;
	}

	/**
	 * Returns null while mNoteNumberVisible is false, for example in the middle of an animation,
	 * even if a note exists. hasNote ignores that flag.
	 */
	public Integer getNoteNumber() {
		return mNoteNumberVisible ? noteNumber : null;
	}

	private boolean setNoteNumber(Integer inNoteNumber) {
		boolean changed = ObjectUtils.different(noteNumber, inNoteNumber);
		if (changed) {
			noteNumber = inNoteNumber;
		}
		return changed;
	}

	public boolean hasNote() {
		return noteNumber != null;
	}

	public Rect2 getNoteRect() {
		return noteRect;
	}

	public int getCap() {
		return cap;
	}

	public EID getCapEID() {
		return capEID;
	}

	/**
	 * Compares both the cap kind and the EID, so moving the cap to another element of the same
	 * kind still counts as a change and clears the cached rectangle and tooltip.
	 */
	public boolean setCap(int cap, EID capEID) {
		boolean changed = (this.cap != cap || ObjectUtils.different(this.capEID, capEID));
		if (changed) {
			boolean backEdge = document.isBackEdge(GraphUtils.eidForKey(key()));
			this.cap = cap;
			this.capEID = capEID;

			Delta2 preferredDirection;
			// Only an uncapped forward edge gets the vertical direction (0, 1). Capped edges and
			// back edges get the horizontal direction (1, 0).
			if (cap == NO_CAP && !backEdge) {
				preferredDirection = new Delta2(0, 1);
			} else {
				preferredDirection = new Delta2(1, 0);
			}

			setDirection(preferredDirection);
			mCapValid = false;
			mCachedCapTooltip = null;
		}
		return changed;
	}

	/**
	 * Computed once and cached until mCapValid is cleared by setCap or invalidateCache. Returns
	 * null for NO_CAP, which callers check before use.
	 */
	public Rect2 getCapRect() {
		if (!mCapValid) {
			if (cap != NO_CAP) {
				boolean headEnd = (cap == HEAD_ENTITY_CAP || cap == HEAD_JUNCTOR_CAP);
				boolean backEdge = document.isBackEdge(GraphUtils.eidForKey(key()));
				final double height = 8;
				// Example: mShapeMultiplier 1 gives width 8. A multiplier of 0.25 gives 2, which
				// is raised to the minimum of 3.
				double width = 2 * CAP_WIDTH * mShapeMultiplier;
				if (width < 3) {
					width = 3;
				}
				Point2 attachPt;
				final double STANDARD_LINE_WIDTH = 1.3;
				// Centres the 8-high box on the line. With height 8, yAdj = -(8 - 1.3) / 2 =
				// -3.35.
				double yAdj = -(height - STANDARD_LINE_WIDTH) / 2;

				double xAdj;
				// On a forward edge the head cap extends right from the head point and the tail
				// cap extends left from the tail point. On a back edge the sides swap.
				if (headEnd) {
					attachPt = headPoint();
					xAdj = backEdge ? -width : 0;
				} else {
					attachPt = tailPoint();
					xAdj = backEdge ? 0 : -width;
				}
				Point2 orgPt = attachPt.add(xAdj, yAdj);
				capRect = new Rect2(orgPt.x, orgPt.y, width, height);
			} else {
				capRect = null;
			}

			mCapValid = true;
		}

		return capRect;
	}

	/**
	 * Returns the tip (the last curve's end point) and two back-swept corners, or null when there
	 * is no head arrowhead.
	 */
	public Point2[] getArrowheadVertices() {
		if (headArrowhead() == null) {
			return null;
		}

		double lineWidth = outlineWidth();
		Point2[] p = new Point2[3];
		Bezier2 curve = bezierAtIndex(bezierCount() - 1);
		p[0] = curve.p4;
		Delta2 headDelta = curve.direction(1, direction);
		double headAngle = headDelta.angle();
		final double linkD = 5;
		// Example: arrowheadHeight 0.5 and outline width 1.3 give 0.5 × 2 × 5 × 1.3 = 6.5 along
		// each side of the head.
		double linkW = arrowheadHeight * 2 * linkD * lineWidth;
		// 16 degrees
		final double linkA = 0.2792526803190927;
		// Adding PI points back along the curve from the tip. Adding and subtracting linkA then
		// spreads the two sides symmetrically.
		double a = headAngle + Math.PI + linkA;
		p[1] = curve.p4.add(linkW * Math.cos(a), linkW * Math.sin(a));
		a = headAngle + Math.PI - linkA;
		p[2] = curve.p4.add(linkW * Math.cos(a), linkW * Math.sin(a));
		return p;
	}

	@Override
	public boolean overToolTipVisual(Point2 mousePoint) {
		Rect2 capRect = getCapRect();
		return (capRect != null && capRect.contains(mousePoint));
	}

	/**
	 * Only the cap area gives a tooltip (see overToolTipVisual). The text is built once per cap
	 * and cleared again by setCap and invalidateCache.
	 */
	@Override
	public String toolTipForVisual() {
		// The cache holds an empty string if capEID is neither an entity nor a junctor. An empty
		// string is cached to mean "no tooltip".
		if (mCachedCapTooltip == null) {
			EntityClass entityClass;
			String title;
			if (document.isEntity(capEID)) {
				entityClass = document.getEntityClass(capEID);
				title = document.titleForElement(capEID);
				if (entityClass == null || title == null) {
					mCachedCapTooltip = "";
				} else {
					mCachedCapTooltip = entityClass.getName() + " : " + title;
				}
			} else if (document.isJunctor(capEID)) {
				mCachedCapTooltip = document.junctorOperator(capEID).getName();
			} else {
				mCachedCapTooltip = "";
			}
		}

		return (mCachedCapTooltip.length() > 0) ? mCachedCapTooltip : null;
	}

	@Override
	protected Rect2 generateFrame() {
		Rect2 frame = super.generateFrame();
		if (cap != NO_CAP) {
			Rect2 capRect = getCapRect();
			frame = frame.unionNoEmpty(capRect);
		}
		return frame;
	}

	@Override
	public boolean syncToAttributes() {
		boolean changed = super.syncToAttributes();

		// Each step ORs its own change result into changed, so any one change makes the caller
		// refresh the shape.
		EID entityID = (EID) key();
		FLDocument doc = document;
		changed |= setNoteNumber(doc.displayedNoteNumberForElement(entityID));

		boolean visibleBefore = myAnnotationVisible || globalAnnotationsVisible;
		myAnnotationVisible = doc.getEdgeAnnotationVisibleForEID(entityID);
		globalAnnotationsVisible = doc.isEdgeAnnotationVisible();
		boolean visibleAfter = myAnnotationVisible || globalAnnotationsVisible;
		changed |= (visibleAfter != visibleBefore);

		double zoom = document.getChartZoomFraction();

		changed |= setWidthMultiplier(canvas.zoomFractionToWidthMultiplier(zoom));
		changed |= setShapeMultiplier(canvas.zoomFractionToShapeScale(zoom));

		boolean inProjectMode = document.isProjectManagementVisible();
		boolean criticalPathEdge = (inProjectMode && document.isCriticalPathVisible());
		boolean onCriticalPathPath = ObjectUtils.same(document.getCriticalPath(entityID), Boolean.TRUE);
		Style style = null;
		Object connectionConfidence = document.getConfidence(entityID);
		if (connectionConfidence != null) {
			Class confClass = connectionConfidence.getClass();

			// The critical-path style wins only when project management and the critical path are
			// both shown and this edge is on the path. A null confidence always gives BACK.
			if (criticalPathEdge && onCriticalPathPath) {
				style = Style.CRITICAL_PATH;
			} else if (confClass.equals(FuzzyBoolean.class)) {
				style = Style.FORWARD_FUZZY_BOOLEAN;
			} else if (confClass.equals(Double.class)) {
				style = Style.FORWARD_DOUBLE;
			}
		} else {
			style = Style.BACK;
		}
		changed |= setStyle(style);

		Edge edge = document.edgeForKey(entityID);

		// An end is allowed only if its node is in the hoist: the source gates the tail and the
		// target gates the head. Only when both are hoisted are the midpoint markers (OTHER_PARTS)
		// allowed too. Example: source hoisted and target not gives TAIL_PART alone.
		int parts = NO_PARTS;
		if (document.inHoist(document.graph().source(edge))) {
			parts |= TAIL_PART;
		}
		if (document.inHoist(document.graph().target(edge))) {
			parts |= HEAD_PART;
		}
		if (parts == (HEAD_PART | TAIL_PART)) {
			parts = ALL_PARTS;
		}

		changed |= setPartsAllowed(parts);

		return changed;
	}

	@Override
	public void setInterpolation(AbstractShape inShape1, AbstractShape inShape2, double inInterpolation) {
		super.setInterpolation(inShape1, inShape2, inInterpolation);
		ChartEdgeShape shape1 = (ChartEdgeShape) inShape1;
		ChartEdgeShape shape2 = (ChartEdgeShape) inShape2;

		Style style1 = shape1.getStyle();
		Style style2 = shape2.getStyle();
		int cap1 = shape1.getCap();
		EID capEID1 = shape1.getCapEID();
		int cap2 = shape2.getCap();
		EID capEID2 = shape2.getCapEID();
		double widthMultiplier1 = shape1.getWidthMultiplier();
		double widthMultiplier2 = shape2.getWidthMultiplier();
		double shapeMultiplier1 = shape1.getShapeMultiplier();
		double shapeMultiplier2 = shape2.getShapeMultiplier();

		// Discrete settings cannot be blended, so they switch over at the halfway point. Exactly
		// 0.5 takes shape2's values.
		if (inInterpolation < 0.5) {
			setWidthMultiplier(widthMultiplier1);
			setShapeMultiplier(shapeMultiplier1);
			setStyle(style1);
			setCap(cap1, capEID1);
			myAnnotationVisible = shape1.myAnnotationVisible;
			globalAnnotationsVisible = shape1.globalAnnotationsVisible;
		} else {
			setWidthMultiplier(widthMultiplier2);
			setShapeMultiplier(shapeMultiplier2);
			setStyle(style2);
			setCap(cap2, capEID2);
			myAnnotationVisible = shape2.myAnnotationVisible;
			globalAnnotationsVisible = shape2.globalAnnotationsVisible;
		}

		boolean hasNote1 = shape1.hasNote() && !shape1.isAnnotationVisible();
		boolean hasNote2 = shape2.hasNote() && !shape2.isAnnotationVisible();
		// The note number shows at either end of the animation, or in between only if both shapes
		// have a note whose annotation is hidden.
		mNoteNumberVisible = ((hasNote1 && hasNote2) || inInterpolation == 0 || inInterpolation == 1);

		if (inInterpolation == 0) {
			setPartsAllowed(shape1.getPartsAllowed());
		} else if (inInterpolation == 1) {
			setPartsAllowed(shape2.getPartsAllowed());
		} else {
			// While the animation is under way no ends or markers can be hit, because both
			// linePartHitByPoint and isPartHitByPoint read this mask.
			setPartsAllowed(NO_PARTS);
		}
	}

	@Override
	public boolean isHitByPoint(Point2 mousePt) {
		if (super.isHitByPoint(mousePt)) {
			return true;
		}

		Rect2 capRect = getCapRect();
		if (capRect != null && capRect.contains(mousePt)) {
			return true;
		}

		return false;
	}

	@Override
	public AbstractLineShape.LinePart linePartHitByPoint(Point2 mousePt) {
		AbstractLineShape.LinePart part = super.linePartHitByPoint(mousePt);

		// Ends are hit-tested by the superclass and then filtered by partsAllowed, so an end of an
		// edge whose node is outside the hoist reports NONE.
		if (part == AbstractLineShape.LinePart.HEAD && ((partsAllowed & HEAD_PART) == 0)) {
			part = AbstractLineShape.LinePart.NONE;
		} else if (part == AbstractLineShape.LinePart.TAIL && ((partsAllowed & TAIL_PART) == 0)) {
			part = AbstractLineShape.LinePart.NONE;
		}

		return part;
	}

	/**
	 * Order matters. A point that hits the line or cap returns true with lastPart left null. Back
	 * edges and masks without OTHER_PARTS stop before the markers. The marker circles are then
	 * tried as predecessor, successor, then split.
	 */
	@Override
	public boolean isPartHitByPoint(Point2 mousePt) {
		lastPart = null;

		if (isHitByPoint(mousePt)) {
			return true;
		}

		Style style = getStyle();
		if (style == Style.BACK) {
			return false;
		}

		int parts = getPartsAllowed();
		if ((parts & OTHER_PARTS) == 0) {
			return false;
		}

		Point2 midPoint = midPoint();
		Delta2 slope = beziers.slopeAtMidPoint();
		double x;
		double y;
		double distToMarkerSq;
		// The predecessor circle is centred one exterior width before the midpoint along the
		// slope, with the same distance as its radius. With exterior width about 7.2, the three
		// circles overlap, and the order of the tests decides which name a shared point gets.
		x = mousePt.x - (midPoint.x - CHART_EDGESHAPE_EXTERIOR_WIDTH * slope.dx);
		y = mousePt.y - (midPoint.y - CHART_EDGESHAPE_EXTERIOR_WIDTH * slope.dy);
		distToMarkerSq = x * x + y * y;
		if (distToMarkerSq <= CHART_EDGESHAPE_EXTERIOR_WIDTH * CHART_EDGESHAPE_EXTERIOR_WIDTH) {
			lastPart = "predecessor";
			return true;
		}

		x = mousePt.x - (midPoint.x + CHART_EDGESHAPE_EXTERIOR_WIDTH * slope.dx);
		y = mousePt.y - (midPoint.y + CHART_EDGESHAPE_EXTERIOR_WIDTH * slope.dy);
		distToMarkerSq = x * x + y * y;
		if (distToMarkerSq <= CHART_EDGESHAPE_EXTERIOR_WIDTH * CHART_EDGESHAPE_EXTERIOR_WIDTH) {
			lastPart = "successor";
			return true;
		}

		x = mousePt.x - midPoint.x;
		y = mousePt.y - midPoint.y;
		distToMarkerSq = x * x + y * y;
		if (distToMarkerSq <= CHART_EDGESHAPE_EXTERIOR_WIDTH * CHART_EDGESHAPE_EXTERIOR_WIDTH) {
			lastPart = "split";
			return true;
		}

		return false;
	}

	@Override
	public String lastPartHit() {
		return lastPart;
	}

	@Override
	public double getLineEndHitDistance() {
		return SMALL_LINE_END_HIT_DISTANCE;
	}

	@Override
	public double getLineHitDistance() {
		return SMALL_LINE_HIT_DISTANCE;
	}

	/**
	 * Builds all five shapes at once. allPartShapesValid then stays true until invalidateCache
	 * nulls them.
	 */
	private void buildPartShapes() {
		Point2 midPoint;
		Delta2 tangent;

		midPoint = midPoint();
		tangent = beziers.slopeAtMidPoint();

		// For a unit tangent, the split shape is a rectangle 12 long along the line and twice the
		// exterior width across. The predecessor and successor shapes are triangles running from
		// its ends to points 24 before and after the midpoint.
		double xDir = 6 * tangent.dx;
		double yDir = 6 * tangent.dy;
		double xWid = -CHART_EDGESHAPE_EXTERIOR_WIDTH * tangent.dy;
		double yWid = CHART_EDGESHAPE_EXTERIOR_WIDTH * tangent.dx;

		GeneralPath shape;
		shape = new GeneralPath();
		shape.moveTo((float) (midPoint.x + xDir + xWid), (float) (midPoint.y + yDir + yWid));
		shape.lineTo((float) (midPoint.x - xDir + xWid), (float) (midPoint.y - yDir + yWid));
		shape.lineTo((float) (midPoint.x - xDir - xWid), (float) (midPoint.y - yDir - yWid));
		shape.lineTo((float) (midPoint.x + xDir - xWid), (float) (midPoint.y + yDir - yWid));
		shape.lineTo((float) (midPoint.x + xDir + xWid), (float) (midPoint.y + yDir + yWid));
		mSplitPartShape = shape;

		shape = new GeneralPath();
		shape.moveTo((float) (midPoint.x - xDir + xWid), (float) (midPoint.y - yDir + yWid));
		shape.lineTo((float) (midPoint.x - 4 * xDir), (float) (midPoint.y - 4 * yDir));
		shape.lineTo((float) (midPoint.x - xDir - xWid), (float) (midPoint.y - yDir - yWid));
		shape.lineTo((float) (midPoint.x - xDir + xWid), (float) (midPoint.y - yDir + yWid));
		mPredPartShape = shape;

		shape = new GeneralPath();
		shape.moveTo((float) (midPoint.x + xDir + xWid), (float) (midPoint.y + yDir + yWid));
		shape.lineTo((float) (midPoint.x + xDir - xWid), (float) (midPoint.y + yDir - yWid));
		shape.lineTo((float) (midPoint.x + 4 * xDir), (float) (midPoint.y + 4 * yDir));
		shape.lineTo((float) (midPoint.x + xDir + xWid), (float) (midPoint.y + yDir + yWid));
		mSuccPartShape = shape;

		Point2 headPt = headPoint();
		// Head and tail circles have radius getLineEndHitDistance(), which is 6 here.
		mHeadPartShape = new Ellipse2D.Double(headPt.x - getLineEndHitDistance(), headPt.y - getLineEndHitDistance(),
				2 * getLineEndHitDistance(), 2 * getLineEndHitDistance());

		Point2 tailPt = tailPoint();
		mTailPartShape = new Ellipse2D.Double(tailPt.x - getLineEndHitDistance(), tailPt.y - getLineEndHitDistance(),
				2 * getLineEndHitDistance(), 2 * getLineEndHitDistance());
	}

	@Override
	protected Rect2 generatePartFrame() {
		if (!allPartShapesValid()) {
			buildPartShapes();
		}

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

		Shape shape;

		// Any part name other than head, tail, split or predecessor falls through to the successor
		// shape.
		String part = part();
		if (part.equals("head")) {
			shape = mHeadPartShape;
		} else if (part.equals("tail")) {
			shape = mTailPartShape;
		} else if (part.equals("split")) {
			shape = mSplitPartShape;
		} else if (part.equals("predecessor")) {
			shape = mPredPartShape;
		} else { // "successor"
			shape = mSuccPartShape;
		}

		return shape;
	}

	@Override
	public void setHaloColor(ColorRGB haloColor) {
		super.setHaloColor(haloColor);
		ColorRGB inSplitMarkerColor = haloColor;
		// The split marker takes a colour only while an entity is being dragged: the halo colour
		// darkened by 0.5. Otherwise it is null, and drawHalo draws no dot.
		if (inSplitMarkerColor != null && FLDocumentWindow.isDraggingEntity()) {
			inSplitMarkerColor = inSplitMarkerColor.darken(0.5);
		} else {
			inSplitMarkerColor = null;
		}

		if (ObjectUtils.different(inSplitMarkerColor, splitMarkerColor)) {
			splitMarkerColor = inSplitMarkerColor;
		}
	}

	@Override
	public void drawHalo(Graphics2D g) {
		if (hasHalo()) {
			super.drawHalo(g);
			if (splitMarkerColor != null) {
				AWT.setColor(g, splitMarkerColor);
				Point2 midPoint = midPoint();
				AWT.drawDot(g, midPoint, 5);
			}
		}
	}

	@Override
	public boolean overNoteIcon(Point2 mousePt) {
		// Reads noteNumber directly, so the icon stays hittable even while getNoteNumber hides the
		// number during animation.
		return (noteNumber != null) && noteRect.contains(mousePt);
	}

	@Override
	public void drawOver(Graphics2D g) {
		// draw cap

		Rect2 capRect = getCapRect();

		if (capRect != null) {
			// Drawn at half the hit rectangle's width and height and centred in it. Example:
			// mShapeMultiplier 1 gives a 4 by 4 mark inside the 8 by 8 rectangle, and small
			// multipliers stop at a width of 1.5.
			final double height = CAP_WIDTH;
			double width = CAP_WIDTH * mShapeMultiplier;
			if (width < 1.5) {
				width = 1.5;
			}
			if (cap == HEAD_ENTITY_CAP || cap == TAIL_ENTITY_CAP) {
				AWT.drawRoundRectDot(g, capRect.center(), width, height, height, ColorRGB.WHITE, ColorRGB.BLACK,
						mWidthMultiplier);
			} else {
				AWT.drawEllipticalDot(g, capRect.center(), new Delta2(width, height), ColorRGB.WHITE, ColorRGB.BLACK,
						mWidthMultiplier);
			}
		}
	}
}
