package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * Fuzzy OR: the greatest input, kept within 0 to 1.
 */
public class FuzzyOrVertexOperator extends CombiningVertexOperator {
	public FuzzyOrVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, "Fuzzy Or", "∨", "OR");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		return clamp(max(values));
	}
}
