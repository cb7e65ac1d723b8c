/*
 * Copies the upstream vertex's source input onto the edge's local output unchanged.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.GraphElement;

import javax.swing.undo.UndoableEdit;

/**
 * Copies the upstream vertex's value onto the edge unchanged.
 */
public class NoOpEdgeOperator extends EdgeOperator {
	public NoOpEdgeOperator(String sourceInput, String localOutput, boolean reverse) {
		super(sourceInput, new String[0], localOutput, reverse);
		setInternalName("noOpEdge");
	}

	@Override
	public void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit) {
		// An edge's only source element is its source vertex, or its target in reverse, so next()
		// yields that vertex's value; a missing value is written as null.
		setLocalOutputValue(graph, element, sourceInputValues(graph, element, null).iterator().next(), edit);
	}
}
