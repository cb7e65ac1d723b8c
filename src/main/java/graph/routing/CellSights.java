package graph.routing;

import app.graph.model.DoublyLinkedList;

/**
 * What lies at the four sides of a node or of a sight. For a node: the sights next to each of its
 * sides. For a sight: the nodes that bound it. The names follow the router's side constants:
 * top is the low y side, bottom the high y side, right the low x side, left the high x side.
 */
class CellSights {
  /**
   * The lists are final: they are filled and emptied, never replaced.
   */
  final DoublyLinkedList top = new DoublyLinkedList();
  final DoublyLinkedList bottom = new DoublyLinkedList();
  final DoublyLinkedList right = new DoublyLinkedList();
  final DoublyLinkedList left = new DoublyLinkedList();
}
