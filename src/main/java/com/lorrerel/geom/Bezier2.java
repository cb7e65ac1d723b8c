package com.lorrerel.geom;

import java.util.Objects;

/**
 * An immutable cubic Bezier segment from p1 to p4 with the control points p2 and p3. A straight
 * segment keeps its control points on its ends; a quadratic one has p2 equal to p3.
 */
public final class Bezier2 {
	public final Point2 p1;
	public final Point2 p2;
	public final Point2 p3;
	public final Point2 p4;

	public Bezier2(Point2 p1, Point2 p2, Point2 p3, Point2 p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	/**
	 * A straight segment along line.
	 */
	public Bezier2(Line2 line) {
		// Control points on the ends make the derivative zero at t 0 and 1, which direction
		// handles.
		this(line.p1, line.p1, line.p2, line.p2);
	}

	/**
	 * True when all four points coincide, so the segment draws nothing.
	 */
	public boolean isEmpty() {
		// Points are compared exactly, with no tolerance.
		return p1.equals(p4) && p1.equals(p2) && p1.equals(p3);
	}

	public boolean isLinear() {
		return p1.equals(p2) && p3.equals(p4);
	}

	public boolean isQuadratic() {
		return p2.equals(p3);
	}

	/**
	 * The point at the curve parameter t, 0 giving p1 and 1 giving p4.
	 */
	public Point2 point(double t) {
		double u = 1.0 - t;
		// The four weights always sum to 1; at t 0.5 they are 1/8, 3/8, 3/8 and 1/8.
		double a = u * u * u;
		double b = 3.0 * u * u * t;
		double c = 3.0 * u * t * t;
		double d = t * t * t;
		return new Point2(a * p1.x + b * p2.x + c * p3.x + d * p4.x, a * p1.y + b * p2.y + c * p3.y + d * p4.y);
	}

	/**
	 * The unit direction of travel at t. Where the curve's derivative vanishes there (as at the
	 * ends of a straight segment, whose control points sit on its ends) the direction comes from
	 * the next distinct point along the curve; a segment of one point gives fallback.
	 */
	public Delta2 direction(double t, Delta2 fallback) {
		double u = 1.0 - t;
		// The curve's derivative at t.
		Delta2 d = p2.subtract(p1).multiply(3.0 * u * u).add(p3.subtract(p2).multiply(6.0 * u * t)).add(p4.subtract(p3).multiply(3.0 * t * t));
		if (d.distance() < EPSILON) {
			// In the first half the search runs forward from p1; in the second it runs backward
			// from p4.
			d = (t < 0.5) ? firstDistinct(p1, p2, p3, p4) : firstDistinct(p4, p3, p2, p1);
			if (d != null && t >= 0.5) {
				// The backward delta points against travel, so it is turned round.
				d = d.negate();
			}
		}
		return d == null ? fallback : d.divide(d.distance());
	}

	/**
	 * An absolute threshold, in the points' own units.
	 */
	private static final double EPSILON = 1e-9;

	/**
	 * The delta from a to the first of the others that differs from it, or null.
	 */
	private static Delta2 firstDistinct(Point2 a, Point2 b, Point2 c, Point2 d) {
		for (Point2 p : new Point2[] { b, c, d }) {
			if (p.distance(a) >= EPSILON) {
				return p.subtract(a);
			}
		}
		return null;
	}

	/**
	 * The length of the curve, measured along a polyline of the given number of steps.
	 */
	double length(int steps) {
		// Chords never exceed the arc, so the result can fall short of the true length; zero steps
		// give 0.
		double result = 0.0;
		Point2 last = p1;
		for (int i = 1; i <= steps; i++) {
			Point2 p = point((double) i / steps);
			result += last.distance(p);
			last = p;
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Bezier2)) {
			return false;
		}
		Bezier2 other = (Bezier2) obj;
		return p1.equals(other.p1) && p2.equals(other.p2) && p3.equals(other.p3) && p4.equals(other.p4);
	}

	@Override
	public int hashCode() {
		// Built from the same four points as equals.
		return Objects.hash(p1, p2, p3, p4);
	}

	@Override
	public String toString() {
		return "Bezier2(" + p1 + ", " + p2 + ", " + p3 + ", " + p4 + ")";
	}
}
