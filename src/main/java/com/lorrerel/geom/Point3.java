package com.lorrerel.geom;

/**
 * An immutable point in x, y, z space.
 */
public final class Point3 {
	/**
	 * Immutable; Point2.asPoint3 fills z with 0.
	 */
	public final double x;
	public final double y;
	public final double z;

	public Point3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
