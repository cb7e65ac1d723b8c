package com.lannetia.logicgraph;

/**
 * Thrown when an edge would start or end at an element that takes no edges.
 */
public class NotConnectableException extends Exception {
	/**
	 * Checked, so callers that connect edges must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;
}
