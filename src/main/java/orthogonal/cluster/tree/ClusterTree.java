package orthogonal.cluster.tree;

import app.graph.model.Node2;

import java.util.HashMap;

/** The nesting of the nodes of a graph in clusters, under a root that stands for no node. */
public class ClusterTree {
  private final ClusterNode root = new ClusterNode(null);
  private final HashMap<Node2, ClusterNode> clusters = new HashMap<>();

  public ClusterNode root() {
    return root;
  }

  /** The cluster node of the graph node, or null. */
  public ClusterNode clusterOf(Node2 v) {
    // Null for a graph node that was never inserted.
    return clusters.get(v);
  }

  /** Adds a cluster node for the graph node under the given parent and returns it. */
  public ClusterNode insertNode(ClusterNode parent, Node2 v) {
    ClusterNode n = new ClusterNode(v);
    n.setParent(parent);
    // A second insert of the same graph node replaces the mapping; the earlier cluster node stays
    // in its parent's list.
    clusters.put(v, n);
    return n;
  }
}
