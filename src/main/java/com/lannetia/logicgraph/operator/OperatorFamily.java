package com.lannetia.logicgraph.operator;

import com.lorrerel.Attributes;
import com.lorrerel.xml.XMLElementOutput;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The operators a graph runs, and the attributes new entities, junctors and edges start with.
 * A family is saved by its class name and rebuilt from it, so a subclass sets its operators and
 * attributes up in its no-argument constructor.
 */
public abstract class OperatorFamily implements XMLElementOutput {
	public static final String OPERATOR_FAMILY_TAG = "operatorFamily";
	private static final String CLASS_ATTR = "class";

	private final Attributes entityAttributes = new Attributes();
	private final Attributes junctorAttributes = new Attributes();
	private final Attributes edgeAttributes = new Attributes();
	private VertexOperator forwardEntityOperator;
	private VertexOperator reverseEntityOperator;
	private VertexOperator forwardJunctorOperator;
	private VertexOperator reverseJunctorOperator;
	private EdgeOperator forwardEdgeOperator;
	private EdgeOperator reverseEdgeOperator;

	public static OperatorFamily newInstance(Element e) throws Exception {
		return Class.forName(e.getAttribute(CLASS_ATTR), false, OperatorFamily.class.getClassLoader()).asSubclass(OperatorFamily.class).getDeclaredConstructor().newInstance();
	}

	@Override
	public Element toElement(Document document, boolean okToReference) {
		Element e = document.createElement(OPERATOR_FAMILY_TAG);
		e.setAttribute(CLASS_ATTR, getClass().getName());
		return e;
	}

	/**
	 * The operator a loaded entity, junctor or edge is given for the operator class it was saved
	 * with. Unless a family knows several operators, that is the family's own operator for the
	 * direction.
	 */
	public VertexOperator entityOperatorForClassName(String className, boolean reverse) {
		return reverse ? reverseEntityOperator : forwardEntityOperator;
	}

	public VertexOperator junctorOperatorForClassName(String className, boolean reverse) {
		return reverse ? reverseJunctorOperator : forwardJunctorOperator;
	}

	public EdgeOperator edgeOperatorForClassName(String className, boolean reverse) {
		return reverse ? reverseEdgeOperator : forwardEdgeOperator;
	}

	public Attributes entityAttributes() {
		return entityAttributes;
	}

	public Attributes junctorAttributes() {
		return junctorAttributes;
	}

	public Attributes edgeAttributes() {
		return edgeAttributes;
	}

	public void setEntityAttribute(String key, Object value) {
		entityAttributes.set(key, value, null);
	}

	public void setEdgeAttribute(String key, Object value) {
		edgeAttributes.set(key, value, null);
	}

	public VertexOperator forwardEntityOperator() {
		return forwardEntityOperator;
	}

	public void setForwardEntityOperator(VertexOperator operator) {
		forwardEntityOperator = operator;
	}

	public VertexOperator reverseEntityOperator() {
		return reverseEntityOperator;
	}

	public void setReverseEntityOperator(VertexOperator operator) {
		reverseEntityOperator = operator;
	}

	public VertexOperator forwardJunctorOperator() {
		return forwardJunctorOperator;
	}

	public void setForwardJunctorOperator(VertexOperator operator) {
		forwardJunctorOperator = operator;
	}

	public VertexOperator reverseJunctorOperator() {
		return reverseJunctorOperator;
	}

	public void setReverseJunctorOperator(VertexOperator operator) {
		reverseJunctorOperator = operator;
	}

	public EdgeOperator forwardEdgeOperator() {
		return forwardEdgeOperator;
	}

	public void setForwardEdgeOperator(EdgeOperator operator) {
		forwardEdgeOperator = operator;
	}

	public EdgeOperator reverseEdgeOperator() {
		return reverseEdgeOperator;
	}

	public void setReverseEdgeOperator(EdgeOperator operator) {
		reverseEdgeOperator = operator;
	}
}
