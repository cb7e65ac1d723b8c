package com.lorrerel.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A list of points, such as a polyline or the vertices of a polygon.
 */
public class Point2List extends ArrayList<Point2> {
	private static final long serialVersionUID = 1L;

	public Point2List(int capacity) {
		super(capacity);
	}

	public Point2List(Collection<? extends Point2> points) {
		super(points);
	}

	public Point2List(Point2[] points) {
		// Copies the array's elements into this list; later changes to the array do not show here.
		super(Arrays.asList(points));
	}
}
