package layout.crossing;

import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.util.IdentityHashMap;

/**
 * Holds what the phases of the hierarchic layout know of the nodes and edges; nodes of the input
 * graph count as type 0.
 */
public class EdgeClassifier {
  /**
   * Shared by every node without an entry of its own, so it must never be changed; callers that
   * need to write get a fresh entry instead.
   */
  private static final EdgeInfo NORMAL = new EdgeInfo(0, null);
  private final IdentityHashMap<Node2, EdgeInfo> infos = new IdentityHashMap<>();
  private final IdentityHashMap<Edge2, NodeInfo> edgeInfos = new IdentityHashMap<>();

  public EdgeInfo getInfo(Node2 node) {
    EdgeInfo info = infos.get(node);
    return info == null ? NORMAL : info;
  }

  /** The info of the edge; an edge seen for the first time gets a fresh one of type 0. */
  public NodeInfo getInfo(Edge2 edge) {
    return edgeInfos.computeIfAbsent(edge, e -> new NodeInfo(0));
  }

  /** Records the edge between two nodes of one layer at both of its end nodes. */
  void addSameLayerEdge(Edge2 edge) {
    for (Node2 v : new Node2[] {edge.source(), edge.target()}) {
      // A fresh entry rather than NORMAL, so the same-layer edges of one node are not seen by all
      // others.
      EdgeInfo info = infos.computeIfAbsent(v, k -> new EdgeInfo(0, null));
      info.addSameLayerEdge(edge);
    }
  }

  /** Marks the node as one inserted in the path of the given edge, whose path starts at head. */
  void markPathNode(Node2 node, Edge2 edge, app.graph.model.ListNode head) {
    EdgeInfo info = new EdgeInfo(8, edge);
    info.pathHead = head;
    // Replaces any earlier entry of the node, along with the same-layer edges recorded there.
    infos.put(node, info);
  }
}
