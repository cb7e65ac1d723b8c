package com.lannetia.app.scripting;

import com.lannetia.app.FLDocument;

import java.util.Map;
import java.util.Set;

import org.python.core.PyObject;

/**
 * The document's own user-defined attributes as a mapping from name to value (a Python dict to
 * scripts). Setting a value goes through the document as one undoable change; None removes it.
 */
public class GraphUserDefinedAttributes extends AbstractUserDefinedAttributes {
  private final FLDocument document;

  public GraphUserDefinedAttributes(FLDocument document) {
    this.document = document;
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    // Only prefixed attributes appear, with the prefix stripped from their names.
    return withoutPrefix(document.graph().attributes()).entrySet();
  }

  @Override
  public Object get(Object name) {
    // Stored names carry PREFIX; scripts use them without it.
    return document.getGraphUserDefinedAttribute(PREFIX + name);
  }

  @Override
  public Object put(String name, Object value) {
    // Read first so put can return the previous value, or null if there was none.
    Object old = get(name);
    // Python values become Java values before the document stores them.
    document.setGraphUserDefinedAttribute(PREFIX + name, value instanceof PyObject ? toJavaValue((PyObject) value) : value);
    return old;
  }

}
