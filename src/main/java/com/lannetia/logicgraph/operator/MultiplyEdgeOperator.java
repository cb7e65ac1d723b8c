package com.lannetia.logicgraph.operator;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.GraphElement;

import javax.swing.undo.UndoableEdit;

/**
 * Writes the upstream vertex's value times the edge's own factor (for confidence, the edge
 * weight) onto the edge, as a FuzzyBoolean or a Double like the value. A missing factor counts
 * as 1.
 */
public class MultiplyEdgeOperator extends EdgeOperator {
	public MultiplyEdgeOperator(String sourceInput, String localInput, String localOutput, boolean reverse) {
		super(sourceInput, new String[]{localInput}, localOutput, reverse);
		setInternalName("multiplyEdge");
	}

	@Override
	public void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit) {
		// An edge has exactly one source element, so there is exactly one value.
		Object value = sourceInputValues(graph, element, null).iterator().next();
		// A missing factor reads as 1.0; a stored one must be a Number.
		Number factor = (Number)getLocalInputValue(graph, element, Double.valueOf(1.0));
		double product = FuzzyBoolean.doubleValue(value) * factor.doubleValue();
		// Only a Double stays a Double. Example: 0.5 with weight 0.4 gives 0.2.
		setLocalOutputValue(graph, element, value instanceof Double ? Double.valueOf(product) : new FuzzyBoolean(product), edit);
	}
}
