package com.lannetia.logicgraph.operator;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;

import java.util.Collection;

import javax.swing.undo.UndoableEdit;

/**
 * The built-in confidence operators: the vertex's value is computed from the values on its
 * incoming edges (outgoing in a reverse pass). A vertex without inputs, such as a driving entity,
 * keeps the value it was given. The logical and probabilistic operators give a FuzzyBoolean, the
 * arithmetic ones a plain Double; the edges carry the type on and are drawn by it.
 */
abstract class CombiningVertexOperator extends VertexOperator {
	private final boolean fuzzy;

	CombiningVertexOperator(String[] sourceInputs, String localOutput, boolean reverse, boolean fuzzy, String name, String abbreviation, String asciiAbbreviation) {
		// One source input and one local output, with no other inputs and no graph outputs.
		super(sourceInputs, new String[0], new String[0], new String[]{localOutput}, new String[0], reverse);
		this.fuzzy = fuzzy;
		// For example, the internal name of a fuzzy AND operator is "FuzzyAndVertexOperator".
		setInternalName(getClass().getSimpleName());
		setNames(name, abbreviation, asciiAbbreviation);
	}

	abstract double combine(double[] values, AbstractGraph graph, Vertex vertex);

	@Override
	public void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit) {
		super.operate(graph, element, edit);
		double[] values = doubleValues(sourceInputValues(graph, element, null));
		// With no inputs, the output is left as it was, and combine never sees an empty array.
		if (values.length > 0) {
			double result = combine(values, graph, (Vertex)element);
			setLocalOutputValue(graph, element, fuzzy ? new FuzzyBoolean(result) : Double.valueOf(result), edit);
		}
	}

	static double[] doubleValues(Collection<Object> objects) {
		double[] values = new double[objects.size()];
		int i = 0;
		for (Object o : objects) {
			// Numbers convert directly; anything else is converted through FuzzyBoolean.
			values[i++] = o instanceof Number ? ((Number)o).doubleValue() : FuzzyBoolean.doubleValue(o);
		}
		return values;
	}

	static double sum(double[] values) {
		double sum = 0;
		for (double v : values) sum += v;
		return sum;
	}

	static double min(double[] values) {
		double min = Double.POSITIVE_INFINITY;
		for (double v : values) min = Math.min(min, v);
		return min;
	}

	static double max(double[] values) {
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values) max = Math.max(max, v);
		return max;
	}
}
