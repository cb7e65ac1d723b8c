/*
 * Vertex operator whose output is the product of the combined input values.
 */
package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Vertex;

/**
 * The product of the inputs.
 */
public class ProductVertexOperator extends CombiningVertexOperator {
	public ProductVertexOperator(String sourceInput, String localOutput, boolean reverse) {
		super(new String[]{sourceInput}, localOutput, reverse, true, "Product", "Π", "PROD");
	}

	@Override
	double combine(double[] values, AbstractGraph graph, Vertex vertex) {
		// Starting at 1.0 makes empty input give 1.0; inputs 0.5 and 0.4 give 0.2.
		double product = 1.0;
		for (double v : values) product *= v;
		return product;
	}
}
