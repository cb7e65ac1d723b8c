package com.lorrerel.shape;

import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * A line along a spline of Bezier segments, from its tail (the first segment's start) to its head
 * (the last segment's end), with optional arrowheads. The outline is the stroked spline plus the
 * arrowheads.
 */
public class SplineShape<K> extends AbstractLineShape<K> {
	/**
	 * Arrowheads are 10 line widths times arrowheadHeight long, spread 16 degrees to each side.
	 */
	private static final double ARROWHEAD_LENGTH = 10.0;
	/**
	 * Each side of the triangle is this far off the line, so the tip angle is 32 degrees.
	 */
	private static final double ARROWHEAD_HALF_SPREAD = Math.toRadians(16.0);
	/**
	 * Largest distance the flattened polyline may stray from the curve when hit tests measure it.
	 */
	private static final double FLATNESS = 0.25;

	protected Bezier2List beziers;
	/**
	 * Scales the arrowhead length. For example, line width 2 and height 1 give an arrowhead 20
	 * long.
	 */
	protected double arrowheadHeight = 1.0;
	/**
	 * The direction an end takes when the spline gives none, as for a line of one point.
	 */
	protected Delta2 direction = new Delta2(0.0, 1.0);

	public SplineShape(K key, Bezier2List beziers) {
		super(key);
		this.beziers = beziers;
	}

	public Bezier2List beziers() {
		return beziers;
	}

	public int bezierCount() {
		return beziers.size();
	}

	public Bezier2 bezierAtIndex(int index) {
		return beziers.get(index);
	}

	public void setArrowheadHeight(double newArrowheadHeight) {
		if (newArrowheadHeight != arrowheadHeight) {
			arrowheadHeight = newArrowheadHeight;
			invalidateCache();
		}
	}

	public void setDirection(Delta2 newDirection) {
		if (!newDirection.equals(direction)) {
			direction = newDirection;
			invalidateCache();
		}
	}

	@Override
	public Point2 headPoint() {
		// Head and tail need at least one segment.
		return beziers.get(beziers.size() - 1).p4;
	}

	@Override
	public Point2 tailPoint() {
		return beziers.get(0).p1;
	}

	@Override
	public Point2 midPoint() {
		return beziers.graphicMidPoint();
	}

	private GeneralPath path() {
		return AWT.pathFromSpline(beziers);
	}

	/**
	 * The spline flattened to straight pieces, as a list of points.
	 */
	private List<Point2> polyline() {
		List<Point2> result = new ArrayList<Point2>();
		double[] coords = new double[6];
		// A flattening iterator returns no curves, so each segment's end point is in coords[0] and
		// coords[1].
		for (PathIterator i = path().getPathIterator(null, FLATNESS); !i.isDone(); i.next()) {
			i.currentSegment(coords);
			result.add(new Point2(coords[0], coords[1]));
		}
		return result;
	}

	@Override
	public Point2 closestPoint(Point2 point) {
		List<Point2> points = polyline();
		// With no points the query point itself is returned, and with one point that point.
		Point2 result = points.isEmpty() ? point : points.get(0);
		double best = Double.MAX_VALUE;
		for (int i = 1; i < points.size(); i++) {
			Point2 p = new Line2(points.get(i - 1), points.get(i)).footOfPoint(point, true);
			// Squared distances compare the same as distances, without a square root.
			double d = p.distanceSquared(point);
			if (d < best) {
				best = d;
				result = p;
			}
		}
		return result;
	}

	@Override
	public double distanceFromPoint(Point2 point) {
		return closestPoint(point).distance(point);
	}

	@Override
	public void addOffset(Delta2 offset) {
		// A new list is built, so the old list object keeps its points.
		Bezier2List moved = new Bezier2List(beziers.size());
		for (Bezier2 b : beziers) {
			moved.add(new Bezier2(b.p1.add(offset), b.p2.add(offset), b.p3.add(offset), b.p4.add(offset)));
		}
		beziers = moved;
		invalidateCache();
	}

	@Override
	protected Rect2 generateFrame() {
		// Bounds of the bare path, without line width or arrowheads.
		return new Rect2(path().getBounds2D());
	}

	/**
	 * The triangle of an arrowhead with its tip at the end of the segment, pointing along it.
	 */
	private Shape arrowheadTriangle(Point2 tip, Delta2 along) {
		double size = arrowheadHeight * ARROWHEAD_LENGTH * lineWidth();
		// The base corners lie back from the tip, 16 degrees to each side of the reversed
		// direction.
		double back = along.angle() + Math.PI;
		GeneralPath triangle = new GeneralPath();
		AWT.addTriangle(triangle, tip, tip.add(size * Math.cos(back + ARROWHEAD_HALF_SPREAD), size * Math.sin(back + ARROWHEAD_HALF_SPREAD)),
				tip.add(size * Math.cos(back - ARROWHEAD_HALF_SPREAD), size * Math.sin(back - ARROWHEAD_HALF_SPREAD)));
		return triangle;
	}

	private void addArrowhead(Area area, Arrowhead arrowhead, Point2 tip, Delta2 along) {
		if (arrowhead != null) {
			Area triangle = new Area(arrowheadTriangle(tip, along));
			if (arrowhead == Arrowhead.EMPTY) {
				// The triangle's inside is cleared of the line, then its edge is stroked at line
				// width, half of the stroke outside the triangle.
				area.subtract(triangle);
				area.add(new Area(new BasicStroke((float) lineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER).createStrokedShape(triangle)));
			} else {
				area.add(triangle);
			}
		}
	}

	/**
	 * The spline stroked at width, with the arrowheads.
	 */
	private Shape strokedShape(double width) {
		Area result = new Area(new BasicStroke((float) width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(path()));
		if (!beziers.isEmpty()) {
			Bezier2 last = beziers.get(beziers.size() - 1);
			// direction is the fallback where a segment end gives no direction of its own.
			addArrowhead(result, headArrowhead(), last.p4, last.direction(1.0, direction));
			Bezier2 first = beziers.get(0);
			// Negated so the tail arrowhead points away from the line, out past its start.
			addArrowhead(result, tailArrowhead(), first.p1, first.direction(0.0, direction).negate());
		}
		return result;
	}

	@Override
	public Shape generateOutlineShape() {
		return strokedShape(lineWidth());
	}

	/**
	 * The outline grown by the halo width all round.
	 */
	@Override
	public Shape generateHaloShape() {
		Shape outline = strokedShape(lineWidth());
		Area result = new Area(outline);
		// The stroke is centered on the outline's edge, so it reaches one halo width beyond it.
		// For example, halo 3 gives a 6 wide stroke, 3 of it outside.
		result.add(new Area(new BasicStroke((float) (2.0 * haloWidth()), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(outline)));
		return result;
	}

	/**
	 * Lines cast no shadow.
	 */
	@Override
	public Shape generateShadowShape() {
		return null;
	}

	/**
	 * Besides the colors, the spline moves point by point; a spline with fewer segments is padded
	 * with segments collapsed on its end.
	 */
	@Override
	public void setInterpolation(AbstractShape<K> shape0, AbstractShape<K> shape1, double fraction) {
		super.setInterpolation(shape0, shape1, fraction);
		// Both shapes must be SplineShapes.
		Bezier2List from = ((SplineShape<K>) shape0).beziers;
		Bezier2List to = ((SplineShape<K>) shape1).beziers;
		// For example, going from 2 segments to 3, the third segment grows out of a point at the
		// first spline's head.
		int n = Math.max(from.size(), to.size());
		Bezier2List result = new Bezier2List(n);
		for (int i = 0; i < n; i++) {
			Bezier2 a = segmentOrEnd(from, i);
			Bezier2 b = segmentOrEnd(to, i);
			result.add(new Bezier2(a.p1.interpolate(b.p1, fraction), a.p2.interpolate(b.p2, fraction), a.p3.interpolate(b.p3, fraction), a.p4.interpolate(b.p4, fraction)));
		}
		beziers = result;
		invalidateCache();
	}

	private static Bezier2 segmentOrEnd(Bezier2List list, int i) {
		if (i < list.size()) {
			return list.get(i);
		}
		// The list must hold at least one segment when i runs past its end.
		Point2 end = list.get(list.size() - 1).p4;
		return new Bezier2(end, end, end, end);
	}

	/**
	 * The line shrinks to point, as well as becoming invisible.
	 */
	@Override
	public AbstractShape<K> makeTerminalShape(Point2 point) {
		// super makes the invisible copy; its spline is then replaced by one segment collapsed
		// onto point.
		SplineShape<K> result = (SplineShape<K>) super.makeTerminalShape(point);
		Bezier2List collapsed = new Bezier2List(1);
		collapsed.add(new Bezier2(point, point, point, point));
		result.beziers = collapsed;
		result.invalidateCache();
		return result;
	}
}
