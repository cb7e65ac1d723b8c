package com.lorrerel.geom;

import java.util.Vector;

/**
 * A spline: Bezier segments each starting where the one before it ends.
 */
public class Bezier2List extends Vector<Bezier2> {
	private static final long serialVersionUID = 1L;
	/**
	 * Must be the same for measuring the total and for walking to the midpoint, so the two agree.
	 */
	private static final int LENGTH_STEPS = 16;
	private static final Delta2 DEFAULT_SLOPE = new Delta2(1.0, 0.0);

	public Bezier2List() {
		super();
	}

	public Bezier2List(int capacity) {
		super(capacity);
	}

	/**
	 * The point halfway along the drawn length of the spline; null for an empty list.
	 */
	public Point2 graphicMidPoint() {
		if (isEmpty()) {
			return null;
		}
		double[] mid = midPointLocation();
		// mid holds the segment index, the curve parameter, then x and y.
		return new Point2(mid[2], mid[3]);
	}

	/**
	 * The unit direction of the spline at its graphic midpoint; (1, 0) for a spline of one point.
	 */
	public Delta2 slopeAtMidPoint() {
		if (isEmpty()) {
			return DEFAULT_SLOPE;
		}
		double[] mid = midPointLocation();
		// The index is stored as a double and cast back.
		return get((int) mid[0]).direction(mid[1], DEFAULT_SLOPE);
	}

	/**
	 * The segment index, curve parameter and x, y halfway along the spline, each segment measured
	 * as a polyline of LENGTH_STEPS steps.
	 */
	private double[] midPointLocation() {
		double total = 0.0;
		for (Bezier2 b : this) {
			total += b.length(LENGTH_STEPS);
		}
		// Segments of length 3 and 1 give a total of 4, so the midpoint is 2 along the first.
		double remaining = total / 2.0;
		for (int index = 0; index < size(); index++) {
			Bezier2 b = get(index);
			Point2 last = b.p1;
			for (int i = 1; i <= LENGTH_STEPS; i++) {
				Point2 p = b.point((double) i / LENGTH_STEPS);
				double d = last.distance(p);
				// Zero-length chords are stepped over, so remaining / d never divides by zero.
				if (d >= remaining && d > 0.0) {
					Point2 mid = new Line2(last, p).point(remaining / d);
					// The fraction along the chord is added to the chord's step to give an
					// approximate curve parameter.
					return new double[] { index, (i - 1 + remaining / d) / LENGTH_STEPS, mid.x, mid.y };
				}
				remaining -= d;
				last = p;
			}
		}
		// Reached when the spline has no length, or rounding leaves a sliver past the last chord:
		// the end of the last segment.
		Point2 end = get(size() - 1).p4;
		return new double[] { size() - 1, 1.0, end.x, end.y };
	}
}
