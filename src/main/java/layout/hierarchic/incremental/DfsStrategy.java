/*
 * Assigns each node a layer equal to its depth in a depth-first search tree, and lists the edges
 * that point to a strictly lower layer as reversed. Each search is iterative: a stack of nodes
 * runs in step with a stack of their out-edge cursors. The result of SequenceStrategy.compact on
 * the layers is returned.
 */
package layout.hierarchic.incremental;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Layers the nodes by their depth in a depth first search tree that starts at the nodes without
 * incoming edges; edges that then lead to an earlier layer are reversed, edges within a layer
 * stay.
 */
public class DfsStrategy implements Layerer {
  public int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList reversedEdges) {
    List<Node2> starts = new ArrayList<>();
    List<Node2> rest = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      (nc.node().inDegree() == 0 ? starts : rest).add(nc.node());
    }
    // Source nodes start searches first; the rest start one only if nothing reached them, such as
    // nodes on a cycle with no source.
    starts.addAll(rest);
    IdentityHashMap<Node2, Boolean> seen = new IdentityHashMap<>();
    for (Node2 start : starts) {
      if (seen.containsKey(start)) continue;
      seen.put(start, Boolean.TRUE);
      layerMap.setInt(start, 0);
      ArrayList<Node2> stack = new ArrayList<>();
      // Each node's cursor records where its out-edges resume after a child's search ends.
      ArrayList<EdgeCursor> cursors = new ArrayList<>();
      stack.add(start);
      cursors.add(start.outEdges());
      while (!stack.isEmpty()) {
        EdgeCursor ec = cursors.get(cursors.size() - 1);
        if (!ec.ok()) {
          stack.remove(stack.size() - 1);
          cursors.remove(cursors.size() - 1);
          continue;
        }
        Node2 w = ec.edge().target();
        ec.next();
        // put returns null only on the first visit, so the first path to reach a node fixes its
        // layer.
        if (seen.put(w, Boolean.TRUE) == null) {
          layerMap.setInt(w, layerMap.getInt(stack.get(stack.size() - 1)) + 1);
          stack.add(w);
          cursors.add(w.outEdges());
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      if (layerMap.getInt(e.source()) > layerMap.getInt(e.target())) reversedEdges.add(e);
    }
    return SequenceStrategy.compact(graph, layerMap);
  }
}
