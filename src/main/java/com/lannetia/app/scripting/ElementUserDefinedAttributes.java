package com.lannetia.app.scripting;

import com.lorrerel.graph.EID;
import com.lannetia.app.FLDocument;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.python.core.PyObject;

/**
 * An element's user-defined attributes as a mapping from name to value (a Python dict to
 * scripts). The displayed view holds only the attributes the element's shape shows. Setting a
 * value goes through the document, as one undoable change; setting None removes it.
 */
public class ElementUserDefinedAttributes extends AbstractUserDefinedAttributes {
  /**
   * Identifies the element; names are read and written with PREFIX in front.
   */
  private final FLDocument document;
  private final EID eid;
  /**
   * True for the view limited to the attributes the element's shape shows.
   */
  private final boolean displayed;

  public ElementUserDefinedAttributes(FLDocument document, EID eid, boolean displayed) {
    this.document = document;
    this.eid = eid;
    this.displayed = displayed;
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    Map<String, Object> result;
    if (displayed) {
      Map<String, Object> shown = document.getUserDefinedAttributesNoPrefix(eid);
      // The document gives null when nothing is shown, so an empty map is used instead.
      result = shown != null ? shown : new TreeMap<>();
    } else {
      result = withoutPrefix(document.graph().attributes(document.elementForKey(eid)));
    }
    return result.entrySet();
  }

  @Override
  public Object get(Object name) {
    // Scripts pass names without PREFIX; it is added here, where the stored names carry it.
    return displayed ? super.get(name) : document.getUserDefinedAttribute(eid, PREFIX + name);
  }

  @Override
  public Object put(String name, Object value) {
    // Read before the write so put can return the previous value, as Map.put does.
    Object old = get(name);
    // The document's setter works on collections of elements, so this passes a set of one.
    HashSet<EID> eids = new HashSet<>();
    eids.add(eid);
    // Python values are converted to Java values before the document stores them.
    document.setCollectionUserDefinedAttribute(eids, PREFIX + name, value instanceof PyObject ? toJavaValue((PyObject) value) : value);
    return old;
  }

}
