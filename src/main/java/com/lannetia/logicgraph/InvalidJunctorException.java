package com.lannetia.logicgraph;

/**
 * Thrown when a change to an edge would leave a junctor without the edges it needs.
 */
public class InvalidJunctorException extends Exception {
	/**
	 * Checked, so callers that change edges must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;
}
