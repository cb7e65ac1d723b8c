package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * Fuzzy exclusive OR, folded over the inputs: xor(x, y) = max(min(x, 1 - y), min(1 - x, y)).
 */
public class FuzzyXorVertexOperator extends CombiningVertexOperator {
	public FuzzyXorVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, true, "Fuzzy Exclusive Or", "⊻", "XOR");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// At least one value is present, and a single input comes back unchanged.
		double x = values[0];
		for (int i = 1; i < values.length; i++) {
			double y = values[i];
			// Example: x 0.8 and y 0.3 give max(0.7, 0.2) = 0.7.
			x = Math.max(Math.min(x, 1 - y), Math.min(1 - x, y));
		}
		return x;
	}
}
