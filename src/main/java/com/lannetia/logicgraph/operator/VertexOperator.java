package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.GraphElement;

import javax.swing.undo.UndoableEdit;

/**
 * An operator run on a vertex (entity or junctor).
 */
public class VertexOperator extends Operator {
	public VertexOperator(String[] sourceInputs, String[] localInputs, String[] graphInputs, String[] localOutputs, String[] graphOutputs, boolean reverse) {
		super(sourceInputs, localInputs, graphInputs, localOutputs, graphOutputs, reverse);
	}

	/**
	 * The base operator computes nothing; subclasses compute their outputs after calling it.
	 */
	@Override
	public void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit) {
	}
}
