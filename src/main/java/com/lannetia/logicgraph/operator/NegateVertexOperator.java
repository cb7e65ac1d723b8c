package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The input with its sign changed (the sum of the inputs when there are several).
 */
public class NegateVertexOperator extends CombiningVertexOperator {
	public NegateVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, false, "Negate", "−", "NEG");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Example: inputs 2 and 3 give -5, written as a Double.
		return -sum(values);
	}
}
