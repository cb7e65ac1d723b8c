package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The weighted mean of the predecessors: the edges already carry each predecessor's value times
 * the edge weight, so the sum of the edge values is divided by the sum of the edge weights.
 */
public class ProportionVertexOperator extends CombiningVertexOperator {
	private final String sourceWeight;

	public ProportionVertexOperator(String sourceInput, String sourceWeight, String localOutput, boolean reverse) {
		super(new String[]{sourceInput, sourceWeight}, localOutput, reverse, true, "Proportion", "∝", "PN");
		this.sourceWeight = sourceWeight;
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// The weights are summed the same way as the values. Example: values 2 and 3 with weights
		// 1 and 4 give 5 / 5 = 1.
		double totalWeight = sum(doubleValues(sourceInputValues(graph, vertex, sourceWeight, Double.valueOf(1.0))));
		// A zero total weight gives 0 instead of NaN or infinity.
		return totalWeight != 0 ? sum(values) / totalWeight : 0.0;
	}
}
