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
import java.util.Set;

/**
 * Topological layerer: breaks the cycles by reversing the back edges of a depth first search and
 * puts every node one layer below its lowest predecessor. The order mode then moves nodes:
 * 0 keeps them as high as possible, 1 shifts down the nodes with more outgoing than incoming
 * edges, 2 moves every node towards the side with more edges, which shortens the edges.
 */
public class SequenceStrategy implements Layerer {
  /**
   * Only 1 and 2 move nodes; any other value acts like 0.
   */
  private byte orderMode;

  public byte getOrderMode() {
    return orderMode;
  }

  public void setOrderMode(byte orderMode) {
    this.orderMode = orderMode;
  }

  public int assignNodeLayer(Graph2 graph, IntNodeMap layerMap, EdgeList reversedEdges) {
    Set<Edge2> reversed = dfsBackEdges(graph, graph.nodes());
    reversedEdges.addAll(reversed);
    int count = topmost(graph, layerMap, reversed);
    if (orderMode == 1 || orderMode == 2) {
      boolean changed = true;
      // Rounds stop when nothing moved. The cap bounds the loop even if moves never settle.
      for (int round = 0; changed && round < 2 * graph.nodeCount(); round++) {
        changed = false;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          // The count from topmost stays the bound for every move; compact then removes the layers
          // that were emptied.
          changed |= shift(nc.node(), layerMap, reversed, count, orderMode == 2);
        }
      }
    }
    return compact(graph, layerMap);
  }

  /** Moves the node to the side with more edges, within the layers its neighbours allow. */
  private static boolean shift(Node2 v, IntNodeMap layer, Set<Edge2> reversed, int count, boolean both) {
    int in = 0;
    int out = 0;
    int low = 0;
    int high = count - 1;
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      if (e.isLoop()) continue;
      // A reversed edge counts as outgoing at its target.
      boolean outgoing = (e.source() == v) != reversed.contains(e);
      int other = layer.getInt(e.opposite(v));
      if (outgoing) {
        out++;
        // low and high bound the layers that keep every edge pointing to a later layer.
        high = Math.min(high, other - 1);
      } else {
        in++;
        low = Math.max(low, other + 1);
      }
    }
    int current = layer.getInt(v);
    // The node jumps to the far end of its range and moves only if that end lies beyond it.
    // Returning true keeps the rounds going.
    if (out > in && out > 0 && high > current) {
      layer.setInt(v, high);
      return true;
    }
    if (both && in > out && in > 0 && low < current) {
      layer.setInt(v, low);
      return true;
    }
    return false;
  }

  /**
   * The edges that a depth first search finds leading back to a node on its stack. The search
   * starts at the nodes without incoming edges, taken in the given order, then at the others.
   */
  static Set<Edge2> dfsBackEdges(Graph2 graph, NodeCursor order) {
    List<Node2> starts = new ArrayList<>();
    List<Node2> rest = new ArrayList<>();
    // inDegree counts self-loops, so a node whose only incoming edge is a loop does not start the
    // search.
    for (; order.ok(); order.next()) {
      (order.node().inDegree() == 0 ? starts : rest).add(order.node());
    }
    starts.addAll(rest);
    Set<Edge2> back = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    IdentityHashMap<Node2, Integer> state = new IdentityHashMap<>();
    for (Node2 start : starts) {
      if (state.containsKey(start)) continue;
      // An explicit stack with one cursor per node replaces recursion, so search depth does not
      // depend on the call stack.
      ArrayList<Node2> stack = new ArrayList<>();
      ArrayList<EdgeCursor> cursors = new ArrayList<>();
      stack.add(start);
      cursors.add(start.outEdges());
      // State 1 means on the stack and 2 means finished.
      state.put(start, 1);
      while (!stack.isEmpty()) {
        EdgeCursor ec = cursors.get(cursors.size() - 1);
        if (!ec.ok()) {
          state.put(stack.remove(stack.size() - 1), 2);
          cursors.remove(cursors.size() - 1);
          continue;
        }
        Edge2 e = ec.edge();
        // The cursor advances before the descent, so on return the search takes the next edge.
        ec.next();
        Node2 w = e.target();
        Integer s = state.get(w);
        if (s == null) {
          state.put(w, 1);
          stack.add(w);
          cursors.add(w.outEdges());
        } else if (s == 1 && !e.isLoop()) {
          back.add(e);
        }
      }
    }
    return back;
  }

  /**
   * Puts every node one layer below its lowest predecessor, reading the given edges reversed,
   * and returns the number of layers.
   */
  static int topmost(Graph2 graph, IntNodeMap layer, Set<Edge2> reversed) {
    IdentityHashMap<Node2, Integer> pending = new IdentityHashMap<>();
    List<Node2> queue = new ArrayList<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      int in = 0;
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        // A reversed edge counts as incoming at its source.
        if (!e.isLoop() && (e.target() == v) != reversed.contains(e)) in++;
      }
      pending.put(v, in);
      // Resetting to 0 keeps values from an earlier run out of the maximum below.
      layer.setInt(v, 0);
      if (in == 0) queue.add(v);
    }
    // All nodes start on layer 0, so a graph with nodes has at least one layer.
    int count = graph.nodeCount() == 0 ? 0 : 1;
    for (int i = 0; i < queue.size(); i++) {
      Node2 v = queue.get(i);
      int l = layer.getInt(v);
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        // Skips every edge that does not leave v in the direction after reversal.
        if (e.isLoop() || (e.source() == v) == reversed.contains(e)) continue;
        Node2 w = e.opposite(v);
        // A node lies one below its lowest predecessor: predecessors on layers 0 and 2 put it on
        // 3.
        layer.setInt(w, Math.max(layer.getInt(w), l + 1));
        // A node on layer l + 1 means l + 2 layers.
        count = Math.max(count, l + 2);
        int left = pending.get(w) - 1;
        pending.put(w, left);
        // A node is queued once all its incoming edges are handled, so its layer is final by then.
        // The reversed set must leave no cycle; nodes on a cycle are never queued.
        if (left == 0) queue.add(w);
      }
    }
    return count;
  }

  /** Renumbers the layers so that no layer is empty, keeping their order; returns their number. */
  static int compact(Graph2 graph, IntNodeMap layer) {
    java.util.TreeSet<Integer> used = new java.util.TreeSet<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) used.add(layer.getInt(nc.node()));
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // A value's new index is the number of used values below it. With used layers {0, 2, 5},
      // layer 5 becomes 2.
      layer.setInt(nc.node(), used.headSet(layer.getInt(nc.node())).size());
    }
    return used.size();
  }
}
