package com.lorrerel.geom;

import com.lorrerel.MathUtils;

import java.awt.Dimension;
import java.util.Objects;

/**
 * An immutable difference of two points, also used as the size of a rectangle.
 */
public final class Delta2 {
	public final double dx;
	public final double dy;

	public static final Delta2 ZERO = new Delta2(0.0, 0.0);

	public Delta2(double dx, double dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public Delta2(Delta2 d) {
		this(d.dx, d.dy);
	}

	public Delta2(Delta2i d) {
		this(d.dx, d.dy);
	}

	public Delta2(Dimension d) {
		this(d.width, d.height);
	}

	/**
	 * Rounds to the nearest integer sizes.
	 */
	public Delta2i asDelta2i() {
		return new Delta2i((int) Math.round(dx), (int) Math.round(dy));
	}

	public Delta3 asDelta3() {
		return new Delta3(dx, dy, 0.0);
	}

	public double width() {
		return dx;
	}

	public double height() {
		return dy;
	}

	public Delta2 setDX(double dx) {
		return new Delta2(dx, dy);
	}

	public Delta2 setDY(double dy) {
		return new Delta2(dx, dy);
	}

	public boolean isEmpty() {
		// True when either axis is zero.
		return dx == 0 || dy == 0;
	}

	public double distance() {
		return GeometryUtils.distance(dx, dy);
	}

	public double angle() {
		return GeometryUtils.angle(dx, dy);
	}

	public double dot(Delta2 d) {
		return dx * d.dx + dy * d.dy;
	}

	public Delta2 add(Delta2 d) {
		return new Delta2(dx + d.dx, dy + d.dy);
	}

	public Delta2 negate() {
		return new Delta2(-dx, -dy);
	}

	public Delta2 transpose() {
		return new Delta2(dy, dx);
	}

	public Delta2 multiply(double s) {
		return new Delta2(dx * s, dy * s);
	}

	public Delta2 multiply(double sx, double sy) {
		return new Delta2(dx * sx, dy * sy);
	}

	public Delta2 divide(double s) {
		return new Delta2(dx / s, dy / s);
	}

	public Delta2 divide(double sx, double sy) {
		return new Delta2(dx / sx, dy / sy);
	}

	/**
	 * Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
	 */
	public Delta2i round() {
		return new Delta2i((int) Math.round(dx), (int) Math.round(dy));
	}

	/**
	 * Rounds toward positive infinity: 2.1 gives 3, -2.1 gives -2.
	 */
	public Delta2i ceil() {
		return new Delta2i((int) Math.ceil(dx), (int) Math.ceil(dy));
	}

	/**
	 * Each axis is raised to at least the other's.
	 */
	public Delta2 clampGreaterEqual(Delta2 min) {
		return new Delta2(Math.max(dx, min.dx), Math.max(dy, min.dy));
	}

	/**
	 * Each axis is lowered to at most the other's.
	 */
	public Delta2 clampLessEqual(Delta2 max) {
		return new Delta2(Math.min(dx, max.dx), Math.min(dy, max.dy));
	}

	/**
	 * The size less the insets on both sides of each axis.
	 */
	public Delta2 inset(Insets2 insets) {
		return new Delta2(dx - insets.width(), dy - insets.height());
	}

	public Delta2 interpolate(Delta2 to, double alpha) {
		return new Delta2(MathUtils.denormalize(alpha, dx, to.dx), MathUtils.denormalize(alpha, dy, to.dy));
	}

	/**
	 * The largest factor that keeps this size, scaled in proportion, inside in.
	 */
	public double scaleToFitFactor(Delta2 in) {
		// A size of 4 by 2 inside 8 by 8 gives min(2, 4) = 2. A zero axis in this size divides to
		// infinity or NaN.
		return Math.min(in.dx / dx, in.dy / dy);
	}

	public Delta2 scaleToFit(Delta2 in) {
		return multiply(scaleToFitFactor(in));
	}

	/**
	 * As scaleToFit, with the factor held within min and max.
	 */
	public Delta2 scaleToFit(Delta2 in, double min, double max) {
		// Without the clamp, a size of 4 by 2 in 8 by 8 would scale by 2; with max 1.5 it scales
		// by 1.5.
		return multiply(Math.max(min, Math.min(max, scaleToFitFactor(in))));
	}

	/**
	 * Shrinks to fit, but never grows.
	 */
	public Delta2 scaleDownToFit(Delta2 in) {
		return multiply(Math.min(1.0, scaleToFitFactor(in)));
	}

	/**
	 * Grows to fit, but never shrinks.
	 */
	public Delta2 scaleUpToFit(Delta2 in) {
		return multiply(Math.max(1.0, scaleToFitFactor(in)));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Delta2)) {
			return false;
		}
		Delta2 other = (Delta2) obj;
		return dx == other.dx && dy == other.dy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(dx, dy);
	}

	@Override
	public String toString() {
		return "Delta2(" + dx + ", " + dy + ")";
	}
}
