package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * Shares the sum of the inputs equally among the successors: each gets the sum divided by their number.
 */
public class DistributorVertexOperator extends CombiningVertexOperator {
	public DistributorVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, false, "Distributor", "÷", "DISTRIB");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		int successors = 0;
		// Successors are out edges in a forward pass and in edges in a reverse pass.
		for (Object edge : isReverse() ? graph.inEdges(vertex) : graph.outEdges(vertex)) successors++;
		// Example: a sum of 6 over three successors gives 2; with no successors the result stays
		// 6.
		return successors > 0 ? sum(values) / successors : sum(values);
	}
}
