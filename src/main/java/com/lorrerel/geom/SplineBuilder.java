package com.lorrerel.geom;

/**
 * Builds a {@link Bezier2List} from pen moves, in the manner of a path: moveTo sets the pen, and
 * lineTo and curveTo add a segment from the pen to their end point.
 */
public class SplineBuilder {
	private final Bezier2List beziers = new Bezier2List();
	/**
	 * The pen starts at the origin, so a lineTo or curveTo before any moveTo begins at (0, 0).
	 */
	private Point2 current = Point2.ZERO;

	public void moveTo(Point2 p) {
		current = p;
	}

	public void lineTo(Point2 p) {
		beziers.add(new Bezier2(new Line2(current, p)));
		current = p;
	}

	public void curveTo(Point2 cp1, Point2 cp2, Point2 p) {
		beziers.add(new Bezier2(current, cp1, cp2, p));
		current = p;
	}

	public Bezier2List beziers() {
		// The live list; later pen moves keep adding to it.
		return beziers;
	}
}
