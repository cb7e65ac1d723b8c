package com.lorrerel;

import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementOutput;

import java.util.TreeMap;
import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Objects kept by their integer ID (resources and calendars, for example). Changes that take an
 * UndoableEdit can be undone through it.
 */
public class GenericObjectList<T> implements Cloneable {
  private static final String ID_ATTR = "listID";
  /**
   * A TreeMap keeps the IDs sorted, which elements and appendElements rely on for their order.
   */
  private TreeMap<Integer, T> mObjects = new TreeMap<Integer, T>();

  public GenericObjectList() {
  }


  /**
   * Reads the elements that appendElements wrote, each through the class's static
   * fromElement(Element), under the ID written with it (by position, from 1, when there is none).
   */
  @SuppressWarnings("unchecked")
  public GenericObjectList(Class<T> c, Element parent) {
    // id counts every child, even ones read as null, so a missing listID means the element's
    // position from 1.
    int id = 1;
    for (Element e : XML.childElements(parent)) {
      try {
        Object o = c.getMethod("fromElement", Element.class).invoke(null, e);
        if (o != null) {
          // A written listID wins over the position; two elements with the same ID leave only the
          // later one.
          mObjects.put(e.hasAttribute(ID_ATTR) ? Integer.parseInt(e.getAttribute(ID_ATTR)) : id, (T) o);
        }
      } catch (ReflectiveOperationException ex) {
        throw new RRuntimeException("Cannot read " + c.getName() + ": " + ex);
      }
      id++;
    }
  }

  /** The edit that add records: one ID's object replaced by another (either may be null). */
  public class SetElementEdit extends AbstractUndoableEdit {
    private final int mID;
    private final T mOldValue;
    private final T mNewValue;

    SetElementEdit(int id, T oldValue, T newValue) {
      mID = id;
      mOldValue = oldValue;
      mNewValue = newValue;
    }

    public T getOldValue() {
      return mOldValue;
    }

    public T getNewValue() {
      return mNewValue;
    }

    /** The class of the objects set (of the new one, else of the old one). */
    public Class<?> getValueClass() {
      // At least one of the two values must be non-null.
      return (mNewValue != null ? mNewValue : mOldValue).getClass();
    }

    @Override
    public void undo() {
      super.undo();
      // Goes through put so a null old value removes the ID instead of storing null.
      put(mID, mOldValue);
    }

    @Override
    public void redo() {
      super.redo();
      put(mID, mNewValue);
    }
  }

  /** A list of its own that holds the same objects under the same IDs. */
  @Override
  @SuppressWarnings("unchecked")
  public Object clone() {
    try {
      GenericObjectList<T> copy = (GenericObjectList<T>) super.clone();
      // The map is copied so the lists gain and lose objects separately; the objects themselves
      // are shared.
      copy.mObjects = new TreeMap<Integer, T>(mObjects);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  /** Puts the object under the ID; a null object removes the ID's object. */
  public void add(int id, T object, UndoableEdit edit) {
    T old = mObjects.get(id);
    // old is read before the change so the edit can restore it.
    put(id, object);
    if (edit != null) {
      edit.addEdit(new SetElementEdit(id, old, object));
    }
  }

  /** Removes the object from the list. */
  public void remove(T object) {
    // Removes only the equal object with the lowest ID, and records no edit.
    mObjects.values().remove(object);
  }

  private void put(int id, T object) {
    if (object == null) {
      mObjects.remove(id);
    } else {
      mObjects.put(id, object);
    }
  }

  public void deleteAll(UndoableEdit edit) {
    // The IDs are copied first because add removes from the map being walked; each removal is
    // recorded in edit.
    for (Integer id : new Vector<Integer>(mObjects.keySet())) {
      add(id, null, edit);
    }
  }

  /** The object with the ID, or null. */
  public T get(int id) {
    return mObjects.get(id);
  }

  public int size() {
    return mObjects.size();
  }

  /** The objects in ID order. */
  public Vector<T> elements() {
    // A new Vector each time, so changing it does not change the list.
    return new Vector<T>(mObjects.values());
  }

  /** Appends each object's element, with its ID, to parent, in ID order. */
  public void appendElements(Document document, Element parent) {
    for (Integer id : mObjects.keySet()) {
      // Every object must be an XMLElementOutput, or the cast throws ClassCastException.
      Element e = ((XMLElementOutput) mObjects.get(id)).toElement(document, false);
      XML.setAttribute(e, ID_ATTR, id);
      parent.appendChild(e);
    }
  }
}
