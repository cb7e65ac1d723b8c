package com.lorrerel.geom;

/**
 * An immutable difference in x, y, z space.
 */
public final class Delta3 {
	/**
	 * No arithmetic is defined here; callers read the three public fields.
	 */
	public final double dx;
	public final double dy;
	public final double dz;

	public Delta3(double dx, double dy, double dz) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}
}
