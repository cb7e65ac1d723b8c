/*
 * Vertex operator whose output is the plain sum of the combined input values.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The sum of the inputs.
 */
public class SumVertexOperator extends CombiningVertexOperator {
	public SumVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, false, "Sum", "Σ", "SUM");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// sum is the superclass helper that Negate, Complement and Reciprocal also build on.
		return sum(values);
	}
}
