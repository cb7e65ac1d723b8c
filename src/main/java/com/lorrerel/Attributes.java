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
  private static final String KEY_ATTR = "key";
  private static final String CLASS_ATTR = "class";

  public Attributes() {
  }

  public Attributes(Map<String, Object> attributes) {
    super(attributes);
  }

  /** Reads the "attributes" element that toElement wrote; values that cannot be read back are left out. */
  public Attributes(Element element) {
    for (Element a : XML.childElements(element, ATTRIBUTE_TAG)) {
      Object value = objectFromClassAttribute(a);
      if (value != null) {
        put(XML.getAttribute(a, KEY_ATTR), value);
      }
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
        XML.setAttribute(a, KEY_ATTR, entry.getKey());
        appendElementFromObject(document, a, entry.getValue());
        e.appendChild(a);
      }
    }
    return e;
  }

  /**
   * Writes value into element: its class name in the class attribute, and either its text as the
   * element's text (strings, numbers, booleans, UUIDs, enums and FuzzyBoolean values read back
   * from their text) or, for an XMLElementOutput, its element as the element's child.
   */
  public static void appendElementFromObject(Document document, Element element, Object value) {
    XML.setAttribute(element, CLASS_ATTR, (value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass()).getName());
    if (value instanceof XMLElementOutput) {
      element.appendChild(((XMLElementOutput) value).toElement(document, true));
    } else {
      element.setTextContent(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
    }
  }

  /**
   * Reads back a value that appendElementFromObject wrote. The class is looked up without being
   * initialized. An XMLElementInput class reads its child element through its static
   * fromElement(Element); a number, boolean, UUID, enum or FuzzyBoolean is built from the text by a
   * static valueOf(String) or fromString(String), or by a String constructor. Returns null when the
   * value cannot be had or its class is of none of these kinds.
   */
  public static Object objectFromClassAttribute(Element element) {
    try {
      Class<?> c = Class.forName(XML.getAttribute(element, CLASS_ATTR), false, Attributes.class.getClassLoader());
      String text = element.getTextContent();
      if (XMLElementInput.class.isAssignableFrom(c)) {
        Element child = XML.childElements(element).isEmpty() ? null : XML.childElements(element).get(0);
        return c.getMethod("fromElement", Element.class).invoke(null, child);
      } else if (c == String.class) {
        return text;
      } else if (!(Number.class.isAssignableFrom(c) || c == Boolean.class || c == UUID.class || c.isEnum() || c == FuzzyBoolean.class)) {
        return null;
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
