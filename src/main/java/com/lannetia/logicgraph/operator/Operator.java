package com.lannetia.logicgraph.operator;

import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A computation run on one graph element while the graph is operated. It reads the attributes
 * named as its inputs and writes the attributes named as its outputs. Source inputs come from the
 * elements upstream of the element in the pass direction: a vertex reads its in edges in a forward
 * pass and its out edges in a reverse pass, an edge reads its source vertex forward and its target
 * vertex in reverse. Local inputs and outputs are attributes of the element itself, graph inputs
 * and outputs attributes of the graph.
 */
public abstract class Operator implements XMLElementOutput, XMLElementInput {
	public static final String OPERATOR_TAG = "operator";
	private static final String CLASS_ATTR = "class";
	private static final String ARGS_ATTR = "args";
	private static final String REVERSE_ATTR = "reverse";

	private final String[] sourceInputs;
	private final String[] localInputs;
	private final String[] graphInputs;
	private final String[] localOutputs;
	private final String[] graphOutputs;
	private final boolean reverse;
	private String internalName;
	private String name;
	private String abbreviation;
	private String asciiAbbreviation;
	private ColorRGB color;

	protected Operator(String[] sourceInputs, String[] localInputs, String[] graphInputs, String[] localOutputs, String[] graphOutputs, boolean reverse) {
		this.sourceInputs = sourceInputs;
		this.localInputs = localInputs;
		this.graphInputs = graphInputs;
		this.localOutputs = localOutputs;
		this.graphOutputs = graphOutputs;
		this.reverse = reverse;
	}

	public abstract void operate(AbstractGraph graph, GraphElement element, UndoableEdit edit);

	public boolean isReverse() {
		return reverse;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	/**
	 * The display name, the abbreviation shown on a junctor and its plain ASCII form, used where
	 * only ASCII can be written (for example task names in exported projects).
	 */
	protected void setNames(String name, String abbreviation, String asciiAbbreviation) {
		this.name = name;
		this.abbreviation = abbreviation;
		this.asciiAbbreviation = asciiAbbreviation;
	}

	public String getName() {
		return name;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public String getAsciiAbbreviation() {
		return asciiAbbreviation;
	}

	public ColorRGB getColor() {
		return color;
	}

	public void setColor(ColorRGB color) {
		this.color = color;
	}

	@Override
	public String toString() {
		return name != null ? name : internalName;
	}

	/**
	 * The elements the source inputs are read from, in the direction of the pass.
	 */
	private Collection<? extends GraphElement> sourceElements(AbstractGraph graph, GraphElement element) {
		if (element instanceof Vertex) {
			Vertex vertex = (Vertex)element;
			Collection<Edge> edges = new ArrayList<Edge>();
			for (Edge edge : reverse ? graph.outEdges(vertex) : graph.inEdges(vertex)) {
				edges.add(edge);
			}
			return edges;
		}
		Edge edge = (Edge)element;
		return Collections.singletonList(reverse ? graph.target(edge) : graph.source(edge));
	}

	/**
	 * The values of the first source input on every source element; a missing value gives
	 * defaultValue.
	 */
	protected <T> Collection<T> sourceInputValues(AbstractGraph graph, GraphElement element, T defaultValue) {
		return sourceInputValues(graph, element, sourceInputs[0], defaultValue);
	}

	@SuppressWarnings("unchecked")
	protected <T> Collection<T> sourceInputValues(AbstractGraph graph, GraphElement element, String attrName, T defaultValue) {
		Collection<T> values = new ArrayList<T>();
		for (GraphElement source : sourceElements(graph, element)) {
			Object value = graph.getAttribute(source, attrName);
			values.add(value != null ? (T)value : defaultValue);
		}
		return values;
	}

	protected Object getLocalInputValue(AbstractGraph graph, GraphElement element, Object defaultValue) {
		return getLocalInputValue(graph, element, localInputs[0], defaultValue);
	}

	protected Object getLocalInputValue(AbstractGraph graph, GraphElement element, String attrName, Object defaultValue) {
		Object value = graph.getAttribute(element, attrName);
		return value != null ? value : defaultValue;
	}

	protected Object getGraphInputValue(AbstractGraph graph, String attrName) {
		return graph.getAttribute(attrName);
	}

	protected void setLocalOutputValue(AbstractGraph graph, GraphElement element, Object value, UndoableEdit edit) {
		setLocalOutputValue(graph, element, localOutputs[0], value, edit);
	}

	protected void setLocalOutputValue(AbstractGraph graph, GraphElement element, String attrName, Object value, UndoableEdit edit) {
		graph.setAttribute(element, attrName, value, edit);
	}

	protected void setGraphOutputValue(AbstractGraph graph, Object value, UndoableEdit edit) {
		graph.setAttribute(graphOutputs[0], value, edit);
	}

	/**
	 * The class is written with the attribute names the operator was built with, in the order of
	 * the constructors of the operators here: source inputs, local inputs, local outputs.
	 */
	@Override
	public Element toElement(Document document, boolean okToReference) {
		Element e = document.createElement(OPERATOR_TAG);
		e.setAttribute(CLASS_ATTR, getClass().getName());
		List<String> args = new ArrayList<String>(Arrays.asList(sourceInputs));
		args.addAll(Arrays.asList(localInputs));
		args.addAll(Arrays.asList(localOutputs));
		e.setAttribute(ARGS_ATTR, String.join(" ", args));
		e.setAttribute(REVERSE_ATTR, Boolean.toString(reverse));
		return e;
	}

	/**
	 * Builds an operator of the saved class, through its constructor that takes the saved
	 * attribute names and the direction, or else through its constructor without arguments. The
	 * class is looked up without being initialized and must be an Operator.
	 */
	public static Object fromElement(Element e) throws ReflectiveOperationException {
		Class<? extends Operator> c = Class.forName(e.getAttribute(CLASS_ATTR), false, Operator.class.getClassLoader()).asSubclass(Operator.class);
		String[] args = e.getAttribute(ARGS_ATTR).isEmpty() ? new String[0] : e.getAttribute(ARGS_ATTR).split(" ");
		Class<?>[] types = new Class<?>[args.length + 1];
		Arrays.fill(types, String.class);
		types[args.length] = boolean.class;
		try {
			Constructor<?> constructor = c.getConstructor(types);
			Object[] values = new Object[args.length + 1];
			System.arraycopy(args, 0, values, 0, args.length);
			values[args.length] = Boolean.valueOf(e.getAttribute(REVERSE_ATTR));
			return constructor.newInstance(values);
		} catch (NoSuchMethodException ex) {
			return c.getConstructor().newInstance();
		}
	}
}
