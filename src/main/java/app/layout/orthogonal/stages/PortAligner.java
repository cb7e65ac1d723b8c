package app.layout.orthogonal.stages;

import app.graph.layout.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.orthogonal.core.Phase;
import app.layout.planar.GraphContext;
import app.layout.radial.RadialLayouter;
import app.layout.radial.RadialSettings;

/**
 * Lays the nodes out as a tree or on rings before they are placed on the grid. Alignment 2: each
 * node one row below the node it is reached from, breadth first from a node without incoming
 * edges; the leaves side by side in depth-first order, each parent above the middle of its
 * children. Alignment 3: on rings around a node of the highest degree.
 */
public class PortAligner implements Phase {
  private Graph2 graph;
  private short alignment;
  private double leaf;

  public void setAlignment(short alignment) {
    this.alignment = alignment;
  }

  public void setContext(GraphContext context) {
    graph = (Graph2) context.graph();
  }

  public void setLevel(int level) {
  }

  public void buildSplitGraph() {
    // Any alignment other than 3 gives the tree layout.
    if (alignment == 3) {
      RadialSettings settings = new RadialSettings();
      settings.finish();
      // The radial layout with default settings replaces the whole tree step.
      new RadialLayouter(settings).doLayoutCore(graph);
      return;
    }
    Node2[] parent = new Node2[graph.nodeCount()];
    boolean[] seen = new boolean[graph.nodeCount()];
    java.util.ArrayDeque<Node2> queue = new java.util.ArrayDeque<>();
    java.util.List<Node2> roots = new java.util.ArrayList<>();
    // Pass 0 roots only nodes without incoming edges; pass 1 roots any node still unseen, so a
    // component where every node has an incoming edge still gets a root.
    for (int pass = 0; pass < 2; pass++) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 r = nc.node();
        if (seen[r.index()] || pass == 0 && r.inDegree() > 0) {
          continue;
        }
        seen[r.index()] = true;
        roots.add(r);
        queue.add(r);
        while (!queue.isEmpty()) {
          Node2 u = queue.poll();
          // Neighbours in both directions, so each tree spans the component regardless of edge
          // direction; a node's parent is whichever node reaches it first.
          for (NodeCursor n = u.neighbors(); n.ok(); n.next()) {
            if (!seen[n.node().index()]) {
              seen[n.node().index()] = true;
              parent[n.node().index()] = u;
              queue.add(n.node());
            }
          }
        }
      }
    }
    // Leaves are numbered from 0 across all roots, so the trees lie side by side.
    leaf = 0;
    for (Node2 r : roots) {
      place(r, parent, 0);
    }
  }

  /** Places the subtree of v with v in the given row; returns the x of v. */
  private double place(Node2 v, Node2[] parent, int row) {
    double sum = 0;
    int children = 0;
    for (NodeCursor n = v.neighbors(); n.ok(); n.next()) {
      if (parent[n.node().index()] == v) {
        sum += place(n.node(), parent, row + 1);
        children++;
      }
    }
    // A leaf takes the next free x; a parent takes the mean of its children. Example: children at
    // 0, 1 and 2 put the parent at 1; children at 0 and 1 at 0.5.
    double x = children == 0 ? leaf++ : sum / children;
    graph.setCenter(v, x, row);
    return x;
  }

  public GraphContext getResultGraph() {
    return null;
  }

  public void restoreGraph() {
  }
}
