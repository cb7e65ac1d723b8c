package com.lorrerel.geom;

import java.awt.Point;
import java.util.Objects;

/**
 * An immutable point in integer x, y space, as used for pixels.
 */
public final class Point2i {
	public final int x;
	public final int y;

	public static final Point2i ZERO = new Point2i(0, 0);

	public Point2i(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point2i(Point p) {
		this(p.x, p.y);
	}

	public Point2 asPoint2() {
		return new Point2(x, y);
	}

	public Point asPoint() {
		return new Point(x, y);
	}

	public Point2i add(Delta2i d) {
		return new Point2i(x + d.dx, y + d.dy);
	}

	public Point2i subtract(Delta2i d) {
		return new Point2i(x - d.dx, y - d.dy);
	}

	public Delta2i subtract(Point2i p) {
		return new Delta2i(x - p.x, y - p.y);
	}

	/**
	 * Each coordinate is lowered to at most the delta's.
	 */
	public Point2i clampLessEqual(Delta2i d) {
		// The delta acts only as an upper bound per axis: (5, 2) with (3, 4) gives (3, 2); nothing
		// is raised.
		return new Point2i(Math.min(x, d.dx), Math.min(y, d.dy));
	}

	/**
	 * The nearest point of rect, edges included.
	 */
	public Point2i clampInside(Rect2i rect) {
		// xMax is origin plus width, so for a rect from x 0 with width 10 a point can clamp to 10
		// itself.
		return new Point2i(Math.max(rect.xMin(), Math.min(x, rect.xMax())), Math.max(rect.yMin(), Math.min(y, rect.yMax())));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Point2i)) {
			return false;
		}
		Point2i other = (Point2i) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}

	@Override
	public String toString() {
		return "Point2i(" + x + ", " + y + ")";
	}
}
