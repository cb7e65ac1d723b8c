package com.lorrerel.shape;

/**
 * The end marks of a line: NORMAL is a filled triangle, EMPTY an outlined one.
 */
public enum Arrowhead {
	/**
	 * A line end without an arrowhead holds null, not a constant of this type.
	 */
	NORMAL, EMPTY
}
