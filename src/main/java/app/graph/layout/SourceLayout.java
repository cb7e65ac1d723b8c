package app.graph.layout;

import app.graph.model.Edge2;
import app.graph.model.Node2;

/**
 * A layout to be read: the boxes of the nodes, the paths of the edges and their labels.
 */
public interface SourceLayout {
  NodeLayout getNodeLayout(Node2 node);

  /**
   * All labels of the node. edgeLabels gives the same for an edge.
   */
  NodeLabel[] nodeLabels(Node2 node);

  EdgePath getEdgePath(Edge2 edge);

  EdgeLabel[] edgeLabels(Edge2 edge);
}
