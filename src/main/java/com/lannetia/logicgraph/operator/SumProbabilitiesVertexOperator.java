package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The probability that at least one of independent inputs holds: 1 - (1 - p1)(1 - p2)...
 */
public class SumProbabilitiesVertexOperator extends CombiningVertexOperator {
	public SumProbabilitiesVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, true, "Sum Probabilities", "⊕", "SUMP");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// none is the chance that no input holds, so no inputs give 0. Example: 0.5 and 0.5 give 1
		// - 0.25 = 0.75.
		double none = 1.0;
		for (double p : values) none *= 1 - p;
		return 1 - none;
	}
}
