package com.lorrerel.shape;

import com.lorrerel.geom.Point2;

/**
 * A shape that can be animated from one state to another, as an
 * {@link InterpolableDisplayList} does between two display lists.
 */
public interface Interpolable<K> {
	/**
	 * Shapes with equal keys in the old and new lists are paired as one item's start and end.
	 */
	K key();

	/**
	 * Makes this shape the state at fraction (0 to 1) of the way from shape0 to shape1.
	 */
	void setInterpolation(AbstractShape<K> shape0, AbstractShape<K> shape1, double fraction);

	/**
	 * A copy of this shape to animate towards toShape.
	 */
	AbstractShape<K> makeTransitionShape(AbstractShape<K> toShape);

	/**
	 * An invisible copy of this shape at point, for shapes that appear or disappear there.
	 */
	AbstractShape<K> makeTerminalShape(Point2 point);
}
