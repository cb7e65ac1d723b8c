package com.lorrerel.geom;

/**
 * An immutable box in x, y, z space, given by its origin and size.
 */
public final class Rect3 {
	/**
	 * Holds no arithmetic; origin and size are read directly.
	 */
	public final Point3 origin;
	public final Delta3 size;

	public Rect3(Point3 origin, Delta3 size) {
		this.origin = origin;
		this.size = size;
	}
}
