package com.lannetia.logicgraph.operator;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.GraphElement;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.undo.UndoableEdit;

/**
 * An operator run on a vertex (entity or junctor).
 */
public class VertexOperator extends Operator {
	/**
	 * Locale.ROOT keeps '.' as the decimal point whatever the user's locale; 0.### rounds to three
	 * places and drops trailing zeros, so 0.12345 prints as 0.123 and 2.0 as 2.
	 */
	private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

	public VertexOperator(String[] sourceInputs, String[] localInputs, String[] graphInputs, String[] localOutputs, String[] graphOutputs, boolean reverse) {
		super(sourceInputs, localInputs, graphInputs, localOutputs, graphOutputs, reverse);
	}

	/**
	 * The base operator computes nothing; subclasses compute their outputs after calling it.
	 */
	@Override
	public void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit) {
	}

	/**
	 * The weight of an edge into the vertex as it is written in an equation.
	 */
	public String stringForIncomingEdgeWeight(double weight) {
		return NUMBER_FORMAT.format(weight);
	}

	/**
	 * The vertex's value as it is written in an equation, or null when it has none.
	 */
	public String stringForConfidence(Object confidence) {
		// A value that is no number, Boolean or FuzzyBoolean prints as 0.5, as doubleValue reads
		// it.
		return confidence == null ? null : NUMBER_FORMAT.format(FuzzyBoolean.doubleValue(confidence));
	}
}
