/*
 * Fuzzy OR on a vertex: the output is the greatest of the combined input values.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * Fuzzy OR: the greatest input.
 */
public class FuzzyOrVertexOperator extends CombiningVertexOperator {
	public FuzzyOrVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, true, "Fuzzy Or", "∨", "OR");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Computes what MaxVertexOperator does; only the superclass flag and names differ.
		return max(values);
	}
}
