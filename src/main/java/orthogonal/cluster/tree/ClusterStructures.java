package orthogonal.cluster.tree;

import app.graph.model.BoolDataProvider;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.grouping.EdgeGroupKeys;

import java.util.HashMap;

/** Builds cluster trees. */
public class ClusterStructures {
  private ClusterStructures() {
  }

  /**
   * The tree of the grouping of the graph: every node lies under the node whose id is its parent
   * id, or under the root where it has none. Without grouping data all nodes lie under the root.
   */
  public static ClusterTree build(Graph2 graph) {
    ClusterTree tree = new ClusterTree();
    BoolDataProvider ids = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
    BoolDataProvider parents = graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey);
    HashMap<Object, Node2> byId = new HashMap<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Every node starts under the root, so a node without a known parent id stays there.
      tree.insertNode(tree.root(), nc.node());
      if (ids != null) {
        // When nodes share an id, the later one in cursor order wins.
        byId.put(ids.get(nc.node()), nc.node());
      }
    }
    if (ids != null && parents != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // An unknown parent id gives null.
        Node2 parent = byId.get(parents.get(nc.node()));
        // A node that names itself as its parent stays under the root.
        if (parent != null && parent != nc.node()) {
          tree.clusterOf(nc.node()).setParent(tree.clusterOf(parent));
        }
      }
    }
    return tree;
  }
}
