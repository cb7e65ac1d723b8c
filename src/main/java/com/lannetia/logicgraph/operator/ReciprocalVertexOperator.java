package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * One over the input (over the sum of the inputs when there are several).
 */
public class ReciprocalVertexOperator extends CombiningVertexOperator {
	public ReciprocalVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, false, "Reciprocal", "1/x", "RECIP");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// A zero sum gives infinity, as double division does, not an exception; a sum of 4 gives
		// 0.25.
		return 1.0 / sum(values);
	}
}
