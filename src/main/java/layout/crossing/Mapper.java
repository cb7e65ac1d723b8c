package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.model.Node2;

/**
 * Gives the nodes whose sides carry more edge ends than their own edges, with a view of those
 * ends.
 */
public interface Mapper {
  /**
   * Tells whether viewOf gives a view of extra edge ends for the node.
   */
  boolean hasView(Node2 node);

  GraphView viewOf(Graph2 graph, Node2 node);
}
