package layout.crossing;

import app.graph.layout.PortConstraint;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Node2;

/**
 * The changes that the phases of the hierarchic layout make to the layered graph while it runs.
 */
public interface LayoutContext {
  /** Exchanges the places of the two nodes in their layers. */
  void swap(Node2 a, Node2 b);

  /** Sets the port constraint of the source end (source true) or the target end of the edge. */
  void setPort(Edge2 edge, boolean source, PortConstraint port);

  /**
   * Creates an edge from source to target that stands in for a part of the original edge; at the
   * ends that the flags name, the new edge takes over the port of the original's end at that node.
   */
  void createEdge(Node2 source, Node2 target, Edge2 original, boolean atSource, boolean atTarget);

  /** Like {@link #createEdge}, for an edge that runs against the direction of the original. */
  void createReversedEdge(Node2 source, Node2 target, Edge2 original, boolean atSource, boolean atTarget);

  /** Creates a node of the group in the given layer and returns it. */
  Node2 insertNode(Node2 group, NodeGeometry geometry, Layer layer);

  /** The edges that the edge was split into along its path through the layers, in order; null if it was not split. */
  EdgeList edgeListOf(Edge2 edge);
}
