package app.layout.ordering;

import app.graph.model.Graph2;
import app.graph.model.NodeCursor;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTree;

/** Compares a graph with its cluster tree. */
class EdgeSetComparer {
  private EdgeSetComparer() {
  }

  /** Whether the tree adds nothing to the graph: every node lies right under the root. */
  static boolean isEqual(Graph2 graph, ClusterTree tree) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      ClusterNode n = tree.clusterOf(nc.node());
      // Nodes without a cluster do not count. A cluster deeper than the root's children, or one
      // with children, adds structure.
      if (n != null && (n.getParent() != tree.root() || !n.isLeaf())) {
        return false;
      }
    }
    return true;
  }
}
