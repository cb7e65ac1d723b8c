/*
 * Holds an integer width and height or offset, converting to Delta2 and AWT Dimension; each
 * arithmetic method returns a new instance.
 */
package com.lorrerel.geom;

import java.awt.Dimension;
import java.util.Objects;

/**
 * An immutable integer difference of two points, also used as the size of a pixel rectangle.
 */
public final class Delta2i {
	public final int dx;
	public final int dy;

	public static final Delta2i ZERO = new Delta2i(0, 0);
	public static final Delta2i ONE = new Delta2i(1, 1);

	public Delta2i(int dx, int dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public Delta2i(Dimension d) {
		this(d.width, d.height);
	}

	public Delta2 asDelta2() {
		return new Delta2(dx, dy);
	}

	public Dimension asDimension() {
		return new Dimension(dx, dy);
	}

	public Delta2i add(int ddx, int ddy) {
		return new Delta2i(dx + ddx, dy + ddy);
	}

	public Delta2i subtract(Delta2i d) {
		return new Delta2i(dx - d.dx, dy - d.dy);
	}

	/**
	 * Scales and rounds up, so the result always covers the scaled size.
	 */
	public Delta2i multiply(double s) {
		// Rounds up: 3 scaled by 0.5 gives ceil(1.5) = 2, while -3 scaled by 0.5 gives ceil(-1.5)
		// = -1.
		return new Delta2i((int) Math.ceil(dx * s), (int) Math.ceil(dy * s));
	}

	public Delta2i divide(int d) {
		// Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a divisor
		// of 0 throws ArithmeticException.
		return new Delta2i(dx / d, dy / d);
	}

	public Delta2i abs() {
		return new Delta2i(Math.abs(dx), Math.abs(dy));
	}

	public Delta2i clampGreaterEqual(Delta2i min) {
		// Raises each axis separately to at least min's, so (3, 8) with min (5, 5) gives (5, 8).
		return new Delta2i(Math.max(dx, min.dx), Math.max(dy, min.dy));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Delta2i)) {
			return false;
		}
		Delta2i other = (Delta2i) obj;
		return dx == other.dx && dy == other.dy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(dx, dy);
	}

	@Override
	public String toString() {
		return "Delta2i(" + dx + ", " + dy + ")";
	}
}
