package app.layout.orthogonal.stages;

import app.graph.layout.Graph2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.orthogonal.core.Phase;
import app.layout.planar.GraphContext;

import java.util.ArrayDeque;

/**
 * Lays the nodes out in layers before they are placed on the grid, so that the edges point
 * downward: cost mode 0 puts each node one layer below the nearest node without incoming edges
 * that reaches it, mode 1 below all its predecessors (longest path; the edges that close a
 * cycle in depth-first order are left out). The nodes keep their horizontal order.
 */
public class CostStage implements Phase {
  private Graph2 graph;
  private short costMode;

  public void setCostMode(short costMode) {
    this.costMode = costMode;
  }

  public void setContext(GraphContext context) {
    graph = (Graph2) context.graph();
  }

  public void setLevel(int level) {
  }

  public void buildSplitGraph() {
    int n = graph.nodeCount();
    int[] layer = new int[n];
    Node2[] nodes = graph.getNodeArray();
    if (costMode == 1) {
      // Depth-first finishing order, reversed: an edge that runs against it closes a cycle.
      int[] pos = new int[n];
      boolean[] seen = new boolean[n];
      // A one-element array so the recursive calls share one counter; it counts down from n,
      // handing out positions n-1 to 0.
      int[] next = {n};
      // Nodes without incoming edges go first; the second loop gives positions to nodes only on
      // cycles, and finish returns at once for seen nodes.
      for (Node2 v : nodes) {
        if (v.inDegree() == 0) {
          finish(v, seen, pos, next);
        }
      }
      for (Node2 v : nodes) {
        finish(v, seen, pos, next);
      }
      Node2[] order = new Node2[n];
      for (Node2 v : nodes) {
        order[pos[v.index()]] = v;
      }
      // In this order each node's layer is final before its outgoing edges are walked.
      for (Node2 v : order) {
        for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
          Node2 t = ec.edge().target();
          // Only edges forward in the order raise a layer; edges back, and loops, are skipped.
          // Example: with a→b, b→c and a→c, c gets layer 2 here and layer 1 in mode 0.
          if (pos[t.index()] > pos[v.index()]) {
            layer[t.index()] = Math.max(layer[t.index()], layer[v.index()] + 1);
          }
        }
      }
    } else {
      // -1 marks a node not yet reached.
      java.util.Arrays.fill(layer, -1);
      ArrayDeque<Node2> queue = new ArrayDeque<>();
      for (Node2 v : nodes) {
        if (v.inDegree() == 0) {
          layer[v.index()] = 0;
          queue.add(v);
        }
      }
      for (Node2 v : nodes) {
        // Only after everything reachable so far has a layer does an unreached node, the first in
        // array order, start a new search at layer 0.
        if (queue.isEmpty() && layer[v.index()] < 0) {
          layer[v.index()] = 0;
          queue.add(v);
        }
        while (!queue.isEmpty()) {
          Node2 u = queue.poll();
          for (NodeCursor nc = u.successors(); nc.ok(); nc.next()) {
            if (layer[nc.node().index()] < 0) {
              layer[nc.node().index()] = layer[u.index()] + 1;
              queue.add(nc.node());
            }
          }
        }
      }
    }
    for (Node2 v : nodes) {
      // The layer becomes the y centre; the x centre stays, keeping the horizontal order.
      graph.setCenter(v, graph.getCenterX(v), layer[v.index()]);
    }
  }

  private static void finish(Node2 v, boolean[] seen, int[] pos, int[] next) {
    if (seen[v.index()]) {
      return;
    }
    seen[v.index()] = true;
    for (NodeCursor nc = v.successors(); nc.ok(); nc.next()) {
      finish(nc.node(), seen, pos, next);
    }
    // Positions are given on finishing, so a node gets a lower position than every node it reaches
    // outside a cycle.
    pos[v.index()] = --next[0];
  }

  public GraphContext getResultGraph() {
    return null;
  }

  public void restoreGraph() {
  }
}
