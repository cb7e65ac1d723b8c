/*
 * Sets a vertex's value to the mean of its inputs, as a plain Double, not a FuzzyBoolean.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The mean of the inputs.
 */
public class AverageVertexOperator extends CombiningVertexOperator {
	public AverageVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, false, "Average", "AVG", "AVG");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Never divides by zero: operate calls combine only when there is at least one value.
		return sum(values) / values.length;
	}
}
