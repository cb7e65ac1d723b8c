/*
 * Vertex operator whose output is the least of the combined input values.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The least input.
 */
public class MinVertexOperator extends CombiningVertexOperator {
	public MinVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, false, "Minimum", "MIN", "MIN");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Matches FuzzyAndVertexOperator's result; this one passes false as the superclass flag.
		return min(values);
	}
}
