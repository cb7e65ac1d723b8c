/*
 * Stores a pixel rectangle as an origin and a size, deriving its edges from them and returning a
 * new instance for each change; normalize turns a negative size into the same span.
 */
package com.lorrerel.geom;

import java.awt.Rectangle;
import java.util.Objects;

/**
 * An immutable pixel rectangle given by its origin and size, the integer counterpart of
 * {@link Rect2}.
 */
public final class Rect2i {
	public final Point2i origin;
	public final Delta2i size;

	public static final Rect2i ZERO = new Rect2i(Point2i.ZERO, Delta2i.ZERO);

	public Rect2i(Point2i origin, Delta2i size) {
		this.origin = origin;
		this.size = size;
	}

	public Rect2i(int x, int y, int dx, int dy) {
		this(new Point2i(x, y), new Delta2i(dx, dy));
	}

	public Rect2i(Rectangle r) {
		this(r.x, r.y, r.width, r.height);
	}

	public Rect2 asRect2() {
		return new Rect2(origin.x, origin.y, size.dx, size.dy);
	}

	public Rectangle asRectangle() {
		return new Rectangle(origin.x, origin.y, size.dx, size.dy);
	}

	public int xMin() {
		return origin.x;
	}

	public int yMin() {
		return origin.y;
	}

	public int xMax() {
		// The far edge is origin plus width: origin 10 with width 5 gives 15.
		return origin.x + size.dx;
	}

	public int yMax() {
		return origin.y + size.dy;
	}

	public int width() {
		return size.dx;
	}

	public int height() {
		return size.dy;
	}

	public Rect2i setSize(Delta2i size) {
		return new Rect2i(origin, size);
	}

	public Rect2i setWidth(int width) {
		return new Rect2i(origin, new Delta2i(width, size.dy));
	}

	/**
	 * The same span with a size that is not negative.
	 */
	public Rect2i normalize() {
		// With a negative size the far edge is the smaller one: origin 10 with width -4 gives xMax
		// 6, so the result starts at 6 with width 4.
		int xMin = Math.min(xMin(), xMax());
		int yMin = Math.min(yMin(), yMax());
		return new Rect2i(xMin, yMin, Math.abs(size.dx), Math.abs(size.dy));
	}

	public boolean isEmpty() {
		// A zero in either axis counts as empty, so 0 by 5 is empty, but a negative size is not.
		return size.dx == 0 || size.dy == 0;
	}

	/**
	 * Moves every edge inwards by amount; a negative amount grows the rectangle.
	 */
	public Rect2i inset(int amount) {
		// Each side moves by amount, so the size shrinks by twice it: (0, 0, 10, 10) inset by 2
		// gives (2, 2, 6, 6).
		return new Rect2i(origin.x + amount, origin.y + amount, size.dx - 2 * amount, size.dy - 2 * amount);
	}

	public Rect2i unionNoEmpty(Rect2i other) {
		int xMin = Math.min(xMin(), other.xMin());
		int yMin = Math.min(yMin(), other.yMin());
		// The bounding box of both, empty operands included: (0, 0, 2, 2) with (5, 5, 0, 0) gives
		// (0, 0, 5, 5).
		return new Rect2i(xMin, yMin, Math.max(xMax(), other.xMax()) - xMin, Math.max(yMax(), other.yMax()) - yMin);
	}

	/**
	 * As {@link Rect2#unionWithEmpty(Rect2)}: an empty operand takes no part.
	 */
	public Rect2i unionWithEmpty(Rect2i other) {
		if (other.isEmpty()) {
			// When both are empty the result is ZERO rather than either operand.
			return isEmpty() ? ZERO : this;
		}
		return isEmpty() ? other : unionNoEmpty(other);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Rect2i)) {
			return false;
		}
		Rect2i other = (Rect2i) obj;
		return origin.equals(other.origin) && size.equals(other.size);
	}

	@Override
	public int hashCode() {
		return Objects.hash(origin, size);
	}

	@Override
	public String toString() {
		return "Rect2i(" + origin + ", " + size + ")";
	}
}
