package app.graph.model;

/**
 * A cell of a {@link DoublyLinkedList}: holds one value and links to its neighbours.
 */
public class ListNode {
  /**
   * next and prev have no setters; only code in this package relinks the cells.
   */
  Object value;
  ListNode next;
  ListNode prev;

  public ListNode(Object value) {
    this.value = value;
  }

  public Object value() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  /** The following cell, or null at the tail. */
  public ListNode next() {
    return next;
  }

  /** The preceding cell, or null at the head. */
  public ListNode prev() {
    return prev;
  }
}
