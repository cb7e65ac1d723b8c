package com.lorrerel;

import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A set of named values, kept in name order, that writes itself as an "attributes" element. Each
 * value is written with its class name, so it reads back as the same type (see
 * {@link #appendElementFromObject} and {@link #objectFromClassAttribute}).
 */
public class Attributes extends TreeMap<String, Object> implements XMLElementOutput {
  public static final String ATTRIBUTES_TAG = "attributes";
  private static final String ATTRIBUTE_TAG = "attribute";
  private static final String NAME_ATTR = "name";
  private static final String CLASS_ATTR = "class";
  private static final String VALUE_ATTR = "value";

  public Attributes() {
  }

  public Attributes(Map<String, Object> attributes) {
    super(attributes);
  }

  /** Reads the "attributes" element that toElement wrote. */
  public Attributes(Element element) {
    for (Element a : XML.childElements(element, ATTRIBUTE_TAG)) {
      put(XML.getAttribute(a, NAME_ATTR), objectFromClassAttribute(a));
    }
  }

  /** Sets the value (null removes it) and records the change in edit when it is not null. */
  public void set(final String key, final Object value, UndoableEdit edit) {
    final boolean had = containsKey(key);
    final Object old = value == null ? remove(key) : put(key, value);
    if (edit != null) {
      edit.addEdit(new AbstractUndoableEdit() {
        @Override
        public void undo() {
          super.undo();
          if (had) put(key, old); else remove(key);
        }

        @Override
        public void redo() {
          super.redo();
          if (value == null) remove(key); else put(key, value);
        }
      });
    }
  }

  @Override
  public Element toElement(Document document, boolean okToReference) {
    Element e = XML.newElement(document, ATTRIBUTES_TAG);
    for (Map.Entry<String, Object> entry : entrySet()) {
      if (entry.getValue() != null) {
        Element a = XML.newElement(document, ATTRIBUTE_TAG);
        XML.setAttribute(a, NAME_ATTR, entry.getKey());
        appendElementFromObject(document, a, entry.getValue());
        e.appendChild(a);
      }
    }
    return e;
  }

  /**
   * Writes value into element: its class name, and either its text (strings, numbers, booleans,
   * UUIDs, enums and other classes that read back from their text) or, for an XMLElementOutput,
   * its element as a child.
   */
  public static void appendElementFromObject(Document document, Element element, Object value) {
    XML.setAttribute(element, CLASS_ATTR, value.getClass().getName());
    if (value instanceof XMLElementOutput) {
      element.appendChild(((XMLElementOutput) value).toElement(document, true));
    } else {
      XML.setAttribute(element, VALUE_ATTR, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
    }
  }

  /**
   * Reads back a value that appendElementFromObject wrote. An XMLElementInput class reads its
   * child element through its static fromElement(Element); an enum takes its constant's name; any
   * other class is built from the text by a static valueOf(String) or fromString(String), or by a
   * String constructor. Returns null when the class cannot be had.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Object objectFromClassAttribute(Element element) {
    try {
      Class<?> c = Class.forName(XML.getAttribute(element, CLASS_ATTR));
      String text = XML.getAttribute(element, VALUE_ATTR);
      if (XMLElementInput.class.isAssignableFrom(c)) {
        Element child = XML.childElements(element).isEmpty() ? null : XML.childElements(element).get(0);
        return c.getMethod("fromElement", Element.class).invoke(null, child);
      } else if (c == String.class) {
        return text;
      } else if (c.isEnum()) {
        return Enum.valueOf((Class<Enum>) c, text);
      } else if (c == UUID.class) {
        return UUID.fromString(text);
      }
      for (String name : new String[] {"valueOf", "fromString"}) {
        try {
          Method m = c.getMethod(name, String.class);
          return m.invoke(null, text);
        } catch (NoSuchMethodException e) {
          // try the next way
        }
      }
      return c.getConstructor(String.class).newInstance(text);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }
}
