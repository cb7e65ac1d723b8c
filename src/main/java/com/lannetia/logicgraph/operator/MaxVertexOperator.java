/*
 * Vertex operator whose output is the greatest of the combined input values.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The greatest input.
 */
public class MaxVertexOperator extends CombiningVertexOperator {
	public MaxVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, false, "Maximum", "MAX", "MAX");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Matches FuzzyOrVertexOperator's result; this one passes false as the superclass flag.
		return max(values);
	}
}
