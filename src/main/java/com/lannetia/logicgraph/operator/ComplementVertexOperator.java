package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * One minus the input (minus the sum of the inputs when there are several).
 */
public class ComplementVertexOperator extends CombiningVertexOperator {
	public ComplementVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, true, "Complement", "¬", "COMP");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Example: input 0.3 gives 0.7; inputs 0.3 and 0.5 give 0.2.
		return 1.0 - sum(values);
	}
}
