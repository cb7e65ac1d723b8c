package app.binding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The base of editors made of the editors of single options.
 */
abstract class FormPanelBase implements Group {
  private final List elements;

  FormPanelBase(int capacity) {
    // The capacity only sizes the list at first; more elements may be added.
    elements = new ArrayList(capacity);
  }

  /** Adds the editor of one option. */
  protected void registerElement(Element2 element) {
    // The order of registration is the order of get; the same editor may be added twice.
    elements.add(element);
  }

  public int size() {
    return elements.size();
  }

  public Node2 get(int index) {
    return (Node2) elements.get(index);
  }

  public Iterator iterator() {
    return elements.iterator();
  }
}
