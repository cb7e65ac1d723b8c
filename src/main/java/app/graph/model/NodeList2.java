package app.graph.model;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeList2 extends DoublyLinkedList {
  public NodeList2() {
  }

  /** A list holding the one given node. */
  public NodeList2(Node2 v) {
    add(v);
  }

  /** A list of the nodes from the cursor's current position to its end. */
  public NodeList2(BendCursor c) {
    // Only the elements from the cursor's current position onward are added.
    addFromCursor(c);
  }

  public NodeList2(Collection c) {
    super(c);
  }

  public NodeList2(Iterator i) {
    super(i);
  }

  public NodeList2(Node2[] nodes) {
    super(nodes);
  }

  public app.graph.model.NodeCursor cursor() {
    return new Cursor();
  }

  public Node2 first() {
    // The cast throws ClassCastException if something other than a node was put in through the
    // base list.
    return (Node2) getFirst();
  }

  public Node2 last() {
    return (Node2) getLast();
  }

  public Node2 removeFirst() {
    return (Node2) super.removeFirst();
  }

  public Node2 removeLast() {
    return (Node2) super.removeLast();
  }

  class Cursor extends DoublyLinkedList.Cursor implements app.graph.model.NodeCursor {
    public Node2 node() {
      // node() casts each value, so this cursor works only while the list holds nodes only.
      return (Node2) current();
    }
  }
}
