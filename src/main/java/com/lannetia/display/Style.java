package com.lannetia.display;

/**
 * How an edge is drawn: a forward edge carrying a fuzzy confidence or a plain number, a back
 * edge, or an edge on the critical path.
 */
public enum Style {
	/**
	 * The edge carries a FuzzyBoolean; FORWARD_DOUBLE edges carry a plain Double.
	 */
	FORWARD_FUZZY_BOOLEAN,
	FORWARD_DOUBLE,
	BACK,
	CRITICAL_PATH
}
