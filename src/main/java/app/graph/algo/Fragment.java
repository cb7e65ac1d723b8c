package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeList2;

/**
 * A part of a graph beside a cycle, for the planarity test: either a single
 * chord between two cycle nodes or a connected group of nodes off the cycle
 * together with all their edges.
 */
class Fragment {
  private final EdgeList edges = new EdgeList();
  private final NodeList2 nodes = new NodeList2();
  private Node2 anchor;

  void addEdge(Edge2 e) {
    edges.add(e);
  }

  void addNode(Node2 v) {
    nodes.add(v);
  }

  EdgeCursor edges() {
    return edges.cursor();
  }

  /**
   * Whether the fragment is a chord or a path between two cycle nodes, so no embedding must be
   * searched in it: a cycle with a path through it is always planar.
   */
  boolean isUsed() {
    // A chord has 1 edge and 0 nodes, and a path through k nodes has k + 1 edges. One more edge
    // makes the test false.
    return edges.size() <= nodes.size() + 1;
  }

  /** Takes the fragment's edges out of the graph. */
  void detach(Graph2 g) {
    for (EdgeCursor c = edges.cursor(); c.ok(); c.next()) {
      // The contains check lets detach run on a fragment that is already out without error; attach
      // does the same.
      if (g.contains(c.edge())) g.removeEdge(c.edge());
    }
  }

  /** Puts the fragment's edges back into the graph. */
  void attach(Graph2 g) {
    for (EdgeCursor c = edges.cursor(); c.ok(); c.next()) {
      if (!g.contains(c.edge())) g.insertEdge(c.edge());
    }
  }

  /** Records this fragment as the owner of each of its edges. */
  void assignSides(IntNodeMap sides, EdgeMap owner) {
    // A later call for the same edge replaces the owner, so each edge keeps only its last
    // fragment.
    for (EdgeCursor c = edges.cursor(); c.ok(); c.next()) owner.set(c.edge(), this);
  }

  /** The node standing for this fragment in the conflict graph, or null. */
  Node2 getAnchor() {
    return anchor;
  }

  void setAnchor(Node2 anchor) {
    this.anchor = anchor;
  }
}
