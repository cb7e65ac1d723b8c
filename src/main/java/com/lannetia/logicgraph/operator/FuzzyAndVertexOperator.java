package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * Fuzzy AND: the least input, kept within 0 to 1.
 */
public class FuzzyAndVertexOperator extends CombiningVertexOperator {
	public FuzzyAndVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, "Fuzzy And", "∧", "AND");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		return clamp(min(values));
	}
}
