/*
 * Base handler for a tree of parse callbacks. Each parser keeps the attributes of the element it
 * was opened for and hands nested elements to the child parser registered for their tag. The depth
 * counter tracks nesting below that element. When a child's element closes, the parent calls the
 * child's finish and then its own childEnded hook, so subclasses build objects in finish and
 * collect child results in childEnded.
 */
package app.graphml.io;

import parser.ParseHandler;

import java.util.HashMap;
import java.util.Map;

public class ElementParser implements ParseHandler {
	protected int depth;
	protected Map handlers;
	protected Map attributes = new HashMap();
	/**
	 * Child currently receiving events, or null between child elements or while inside a tag with
	 * no registered handler.
	 */
	protected ElementParser activeChild;

	public ElementParser() {
		handlers = new HashMap();
	}

	public void addChild(String tag, ElementParser child) {
		handlers.put(tag, child);
	}

	public void startElement(String name) {
		// At depth 0 the tag picks a registered child. Its attributes are cleared because one
		// child instance is reused for every element with that tag. An unregistered tag is ignored
		// along with all of its contents.
		if (depth == 0) {
			ElementParser child = (ElementParser) handlers.get(name);
			if (child != null) {
				activeChild = child;
				activeChild.clearAttributes();
			}
		} else if (activeChild != null)
			activeChild.startElement(name);
		depth++;
	}

	public void endElement(String name) {
		depth--;
		// Returning to depth 0 means the active child's own element closed; that closing tag is
		// not forwarded, just as its opening tag was not.
		if (depth == 0 && activeChild != null) {
			activeChild.finish();
			childEnded(activeChild);
			activeChild = null;
		}
		if (activeChild != null)
			activeChild.endElement(name);
	}

	public void setStringAttribute(String name, String value) {
		// Attributes seen at depth 0 belong to the element that activated this parser; deeper ones
		// are passed on to the active child.
		if (depth == 0) {
			setAttribute(name, value);
		}
		if (activeChild != null)
			activeChild.setStringAttribute(name, value);
	}

	public void setNumberAttribute(String name, Number value) {
		if (depth == 0) {
			setAttribute(name, value);
		}
		if (activeChild != null)
			activeChild.setNumberAttribute(name, value);
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * A Number counts as true when nonzero, any other value only when its text is exactly "true",
	 * and a missing key is false.
	 */
	public boolean getBoolean(String key) {
		Object obj = attributes.get(key);
		if (obj != null) {
			if (obj instanceof Number) {
				int b = ((Number) obj).intValue();
				return b != 0;
			}
			return "true".equals(obj.toString());
		} else {
			return false;
		}
	}

	public String getString(String key) {
		Object str = attributes.get(key);
		if (str != null)
			return str.toString();
		else
			return "";
	}

	/**
	 * The stored value must be a Number, as set through setNumberAttribute, or the cast throws; a
	 * missing key gives 0.
	 */
	public double getDouble(String key) {
		Object str = attributes.get(key);
		if (str != null)
			return ((Number) str).doubleValue();
		else
			return 0.0D;
	}

	public double getDoubleOr(String key, double defaultValue) {
		Object num = attributes.get(key);
		if (num != null)
			return ((Number) num).doubleValue();
		else
			return defaultValue;
	}

	public int getInt(String key) {
		Object str = attributes.get(key);
		if (str != null)
			return ((Number) str).intValue();
		else
			return 0;
	}

	public int getIntOr(String key, int defaultValue) {
		Object num = attributes.get(key);
		if (num != null)
			return ((Number) num).intValue();
		else
			return defaultValue;
	}

	public void clearAttributes() {
		attributes.clear();
	}

	public void finish() {
	}

	public Object getValue() {
		return attributes;
	}

	public void childEnded(ElementParser child) {
	}

	public int getDepth() {
		return depth;
	}

	public Map getAttributes() {
		return attributes;
	}
}
