package com.lannetia.logicgraph.operator;

/**
 * An operator run on an edge: it carries a value of the vertex upstream of the edge (in the
 * direction of the pass) onto the edge.
 */
public abstract class EdgeOperator extends Operator {
	protected EdgeOperator(String sourceInput, String[] localInputs, String localOutput, boolean reverse) {
		// Exactly one source input and one local output, never graph inputs or outputs.
		super(new String[]{sourceInput}, localInputs, new String[0], new String[]{localOutput}, new String[0], reverse);
	}
}
