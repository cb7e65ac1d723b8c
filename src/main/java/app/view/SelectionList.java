package app.view;

import app.graph.model.DoublyLinkedList;

/**
 * A list of bends, such as the bends of an edge shape or a selection of bends.
 */
public class SelectionList extends DoublyLinkedList {
  /** A cursor over the bends of this list. */
  public BendCursor toCursor() {
    return new Graph2(toArray());
  }
}
