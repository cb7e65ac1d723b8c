package app.graph.model;

import java.util.Collection;
import java.util.Iterator;

/**
 * A list of edges.
 */
public class EdgeList extends DoublyLinkedList {
  public EdgeList() {
  }

  /** A list holding the one given edge. */
  public EdgeList(Edge2 e) {
    add(e);
  }

  /** A list of the edges from the cursor's current position to its end. */
  public EdgeList(BendCursor c) {
    addFromCursor(c);
  }

  public EdgeList(Collection c) {
    super(c);
  }

  public EdgeList(Iterator i) {
    super(i);
  }

  public EdgeList(Edge2[] edges) {
    super(edges);
  }

  public EdgeCursor cursor() {
    // A new cursor on each call.
    return new Cursor();
  }

  public Edge2 firstEdge() {
    return (Edge2) getFirst();
  }

  public Edge2 lastEdge() {
    return (Edge2) getLast();
  }

  public Edge2 removeFirst() {
    return (Edge2) super.removeFirst();
  }

  public Edge2 removeLast() {
    return (Edge2) super.removeLast();
  }

  class Cursor extends DoublyLinkedList.Cursor implements EdgeCursor {
    public Edge2 edge() {
      return (Edge2) current();
    }

    public void cyclicNext() {
      next();
      // Running off the end wraps to the first edge.
      if (!ok()) reset();
    }

    public void cyclicPrev() {
      prev();
      // Running off the start wraps to the last edge.
      if (!ok()) toLast();
    }
  }
}
