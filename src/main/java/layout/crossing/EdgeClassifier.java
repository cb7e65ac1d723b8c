package layout.crossing;

import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.util.IdentityHashMap;

/**
 * Holds what the phases of the hierarchic layout know of the nodes; nodes of the input graph
 * count as type 0.
 */
public class EdgeClassifier {
  private static final EdgeInfo NORMAL = new EdgeInfo(0, null);
  private final IdentityHashMap<Node2, EdgeInfo> infos = new IdentityHashMap<>();

  public EdgeInfo getInfo(Node2 node) {
    EdgeInfo info = infos.get(node);
    return info == null ? NORMAL : info;
  }

  /** Marks the node as one inserted in the path of the given edge. */
  void markPathNode(Node2 node, Edge2 edge) {
    infos.put(node, new EdgeInfo(8, edge));
  }
}
