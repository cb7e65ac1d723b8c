/*
 * Fuzzy AND on a vertex: the output is the least of the combined input values.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * Fuzzy AND: the least input.
 */
public class FuzzyAndVertexOperator extends CombiningVertexOperator {
	public FuzzyAndVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, true, "Fuzzy And", "∧", "AND");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Computes what MinVertexOperator does; only the superclass flag and names differ.
		return min(values);
	}
}
