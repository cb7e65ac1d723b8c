package com.lannetia.app.scripting;

import java.util.AbstractMap;
import java.util.Map;
import java.util.TreeMap;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyObject;

/**
 * User-defined attributes as a mapping from name to value (a Python dict to scripts). They are
 * stored under "user." + name; Python values are turned into Java ones before they are stored.
 */
public abstract class AbstractUserDefinedAttributes extends AbstractMap<String, Object> {
  /**
   * Attributes without this prefix are not user-defined attributes.
   */
  static final String PREFIX = "user.";

  /** Python booleans, integers and floats become Boolean, Integer and Double; None becomes null. */
  public static Object toJavaValue(PyObject value) {
    if (value == null || value == Py.None) {
      return null;
    } else if (value instanceof PyBoolean) {
      // PyBoolean is tested before PyInteger, which it extends in Jython, so True stays a Boolean
      // instead of becoming 1.
      return ((PyBoolean) value).getBooleanValue();
    } else if (value instanceof PyInteger) {
      return ((PyInteger) value).getValue();
    } else if (value instanceof PyFloat) {
      return ((PyFloat) value).getValue();
    }
    // Any other Python value is converted by its own __tojava__.
    return value.__tojava__(Object.class);
  }

  /** The "user." attributes among attrs, without the prefix and sorted by name. */
  static Map<String, Object> withoutPrefix(Map<String, Object> attrs) {
    // A TreeMap gives the names in sorted order.
    TreeMap<String, Object> result = new TreeMap<>();
    for (Map.Entry<String, Object> e : attrs.entrySet()) {
      if (e.getKey().startsWith(PREFIX)) {
        result.put(e.getKey().substring(PREFIX.length()), e.getValue());
      }
    }
    return result;
  }

  @Override
  public Object remove(Object name) {
    // Removing stores null, so what a null value does is decided by the subclass's put.
    return put((String) name, null);
  }
}
