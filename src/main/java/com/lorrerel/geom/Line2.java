/*
 * Represents a line or segment by two endpoints and derives lengths, angles, interpolated points,
 * perpendicular feet and intersections from them. point(alpha) drives midPoint and pointOffLine.
 * footOfPoint backs every point-distance query, with isSegment choosing whether results clamp to
 * the endpoints.
 */
package com.lorrerel.geom;

import com.lorrerel.MathUtils;

import java.awt.geom.Line2D;
import java.util.Objects;

/**
 * An immutable line.
 */
public final class Line2 {
    public final Point2 p1;

	public final Point2 p2;

	public static final Line2 ZERO = new Line2(Point2.ZERO, Point2.ZERO);

	public Line2(Point2 ip1, Point2 ip2) {
		p1 = ip1;
		p2 = ip2;
	}

	public Line2(double px1, double py1, double px2, double py2) {
		p1 = new Point2(px1, py1);
		p2 = new Point2(px2, py2);
	}

	public Line2(Line2D.Float line) {
		p1 = new Point2(line.x1, line.y1);
		p2 = new Point2(line.x2, line.y2);
	}

	public Line2(Line2D.Double line) {
		p1 = new Point2(line.x1, line.y1);
		p2 = new Point2(line.x2, line.y2);
	}

	/**
	 * Any Line2D that isn't a Line2D.Double is cast to Line2D.Float, so any other subclass throws
	 * ClassCastException.
	 */
	public Line2(Line2D line) {
		if (line instanceof Line2D.Double) {
			Line2D.Double l = (Line2D.Double) line;
			p1 = new Point2(l.x1, l.y1);
			p2 = new Point2(l.x2, l.y2);
		} else {
			Line2D.Float l = (Line2D.Float) line;
			p1 = new Point2(l.x1, l.y1);
			p2 = new Point2(l.x2, l.y2);
		}
	}

	public Line2D.Float asLine2DFloat() {
		return new Line2D.Float((float)p1.x, (float)p1.y, (float)p2.x, (float)p2.y);
	}

	public Line2D.Double asLine2DDouble() {
		return new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
	}

	public double dx() {
		return p2.x - p1.x;
	}

	public double dy() {
		return p2.y - p1.y;
	}

	/**
	 * A vertical line has a dx of zero, so the result is infinite or NaN.
	 */
	public double slope() {
		return dy() / dx();
	}

	public double distance() {
		return GeometryUtils.distance(dx(), dy());
	}

	public double distanceSquared() {
		return GeometryUtils.distanceSquared(dx(), dy());
	}

	public double angle() {
		return GeometryUtils.angle(dx(), dy());
	}

	public Rect2 frame() {
		return new Rect2(p1, p2);
	}

	public Point2 point(double alpha) {
		return new Point2(MathUtils.denormalize(alpha, p1.x, p2.x), MathUtils.denormalize(alpha, p1.y, p2.y));
	}

	public Point2 midPoint() {
		return point(0.5);
	}

	public Line2 add(Delta2 delta) {
		return new Line2(p1.add(delta), p2.add(delta));
	}

	/**
	 * Turns the line's angle a quarter turn to get the perpendicular direction; for (0,0)→(1,0), a
	 * positive displacement moves toward +y.
	 */
	public Point2 pointOffLine(double alpha, double displacement) {
		double orthogonalAngle = angle() + GeometryUtils.PI_OVER_TWO;
		Point2 lp = point(alpha);
		double dx = displacement * Math.cos(orthogonalAngle);
		double dy = displacement * Math.sin(orthogonalAngle);
		return new Point2(lp.x + dx, lp.y + dy);
	}

	public static Line2 xMin(Rect2 rect) {
		return new Line2(rect.xMin_yMin(), rect.xMin_yMax());
	}

	public static Line2 xMax(Rect2 rect) {
		return new Line2(rect.xMax_yMin(), rect.xMax_yMax());
	}

	public static Line2 yMin(Rect2 rect) {
		return new Line2(rect.xMin_yMin(), rect.xMax_yMin());
	}

	public static Line2 yMax(Rect2 rect) {
		return new Line2(rect.xMin_yMax(), rect.xMax_yMax());
	}

	public Line2 reverse() {
		return new Line2(p2, p1);
	}

	public Line2 interpolate(Line2 toLine, double alpha) {
		return new Line2(MathUtils.denormalize(alpha, p1.x, toLine.p1.x), MathUtils.denormalize(alpha, p1.y, toLine.p1.y),
				MathUtils.denormalize(alpha, p2.x, toLine.p2.x), MathUtils.denormalize(alpha, p2.y, toLine.p2.y));
	}

	/**
	 * num / denom is p's projected parameter along p1→p2. In segment mode, a parameter at or below
	 * 0 returns p1 and one at or above 1 returns p2. Example: for line (0,0)–(4,0), p (1,3) gives
	 * 4/16 = 0.25 and a foot of (1,0), while p (5,1) gives 20 ≥ 16 and returns p2. A zero-length
	 * line returns p1 in segment mode but divides 0 by 0 otherwise.
	 */
	public Point2 footOfPoint(Point2 p, boolean isSegment) {
		Delta2 lv = p2.subtract(p1);
		double num = p.subtract(p1).dot(lv);
		if (isSegment && num <= 0) {
			return p1;
		}
		double denom = lv.dot(lv);
		if (isSegment && denom <= num) {
			return p2;
		}
		return p1.add(lv.multiply(num / denom));
	}

	public double distanceSquaredFromLineToPoint(Point2 p) {
		return p.distanceSquared(footOfPoint(p, false));
	}

	public double distanceSquaredFromSegmentToPoint(Point2 p) {
		return p.distanceSquared(footOfPoint(p, true));
	}

	public double distanceFromLineToPoint(Point2 p) {
		return p.distance(footOfPoint(p, false));
	}

	public double distanceFromSegmentToPoint(Point2 p) {
		return p.distance(footOfPoint(p, true));
	}

	public Point2 intersectionPoint(Line2 other, boolean isSegment, double precision) {
		Point2 result;
		double x1 = p1.x;
		double y1 = p1.y;
		double x2 = p2.x;
		double y2 = p2.y;
		double x3 = other.p1.x;
		double y3 = other.p1.y;
		double x4 = other.p2.x;
		double y4 = other.p2.y;

		// denomb always equals −denom, so one magnitude test guards both divisions. The test is
		// absolute, and denom scales with the product of both line lengths.
		double denom = (x1 - x2) * (y4 - y3) - (y1 - y2) * (x4 - x3);
		double denomb = (x3 - x4) * (y2 - y1) - (y3 - y4) * (x2 - x1);

		/* Is the denominator zero (parallel or colinear)? */
		if (Math.abs(denom) < precision) {
			result = null;
		} else {
			// Parameters of the intersection along this line (mua) and the other line (mub)
			double mua = ((x1 - x3) * (y4 - y3) - (y1 - y3) * (x4 - x3)) / denom;
			double mub = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / denomb;

			// Segment mode accepts parameters up to precision outside [0, 1], so touching
			// endpoints still count.
			if (isSegment && (mua < -precision || mua > 1.0 + precision || mub < -precision || mub > 1.0 + precision)) {
				result = null;
			} else {
                // Example: (0,0)–(2,2) against (0,2)–(2,0) gives denom 8, mua 4/8 and mub −4/−8,
                // both 0.5.
                double xi = MathUtils.denormalize(mua, x1, x2);
                double yi = MathUtils.denormalize(mua, y1, y2);
                result = new Point2(xi, yi);
			}
		}

		return result;
	}

	public Point2 intersectionPoint(Line2 other, boolean isSegment) {
		return intersectionPoint(other, isSegment, 0.0001);
	}

	/**
	 * With no flag given, the test is segment against segment.
	 */
	public Point2 intersectionPoint(Line2 other) {
		return intersectionPoint(other, true, 0.0001);
	}

	public Point2 intersectionPoint(Line2 other, double precision) {
		return intersectionPoint(other, true, precision);
	}
    
    @Override
    public String toString() {
        return "Line2(" + p1 + ", " + p2 + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Line2)) {
            return false;
        }
        Line2 other = (Line2)obj;
        // The comparison is ordered, so a line and its reverse are not equal.
        return p1.equals(other.p1) && p2.equals(other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }
}
