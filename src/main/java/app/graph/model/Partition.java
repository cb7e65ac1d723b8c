package app.graph.model;

/**
 * Makes the copies of nodes and edges when a part of one graph is copied into another.
 */
public interface Partition {
  /** The copy, in the given graph, of the original node. */
  Node2 createNode(Graph2 copy, Node2 original);

  /** The copy, in the given graph between the given nodes, of the original edge. */
  Edge2 createEdge(Graph2 copy, Node2 source, Node2 target, Edge2 original);
}
