package app.tree.view;

import app.graph.model.Graph2;
import app.graph.model.GraphEvent;
import app.graph.model.Node2;

/**
 * An edit of a graph hierarchy: its type, the graph, the changed object and, where the edit
 * moves nodes to another parent, that parent node.
 */
public class EditEvent extends GraphEvent {
  private final Node2 node;

  public EditEvent(Graph2 graph, byte type, Object object, Node2 node) {
    super(graph, type, object);
    // Stored as given, with no check against the type of the edit.
    this.node = node;
  }

  public Node2 getNode() {
    return node;
  }
}
