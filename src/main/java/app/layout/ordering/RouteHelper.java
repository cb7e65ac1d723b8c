package app.layout.ordering;

import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.util.DegreeTracker;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTree;

import java.util.HashSet;

/**
 * Shapes the graph of a {@link PathRouter} while it orders the children of one cluster node at a
 * time. In place of its own edges the graph holds, for each of them, an edge between the two
 * children of the lowest common cluster node of its ends; while a cluster node is entered, it
 * holds only the nodes of that cluster node's children.
 */
class RouteHelper {
  private final Graph2 graph;
  private final ClusterTree tree;
  /**
   * Two trackers: original hides the graph's own edges for the whole routing; outside hides the
   * nodes taken out by enter.
   */
  private final DegreeTracker original;
  private final DegreeTracker outside;
  private final EdgeList links = new EdgeList();
  private Edge2[] edges = new Edge2[0];

  RouteHelper(Graph2 graph, ClusterTree tree) {
    this.graph = graph;
    this.tree = tree;
    original = new DegreeTracker(graph);
    outside = new DegreeTracker(graph);
  }

  /** Takes the edges of the graph out. */
  public void setUp() {
    // Snapshot taken before hiding, so prepareEdges can still read the edges once they are out of
    // the graph.
    edges = graph.edgeArray();
    for (Edge2 e : edges) original.hide(e);
  }

  /**
   * Joins, for each edge taken out, the children of the lowest common cluster node of its ends that
   * hold them. Edges between a cluster node and its own members, and ends outside the tree, give
   * no edge.
   */
  public void prepareEdges() {
    for (Edge2 e : edges) {
      ClusterNode s = tree.clusterOf(e.source());
      ClusterNode t = tree.clusterOf(e.target());
      if (s == null || t == null) continue;
      HashSet<ClusterNode> above = new HashSet<>();
      // Holds t and every ancestor of t.
      for (ClusterNode c = t; c != null; c = c.getParent()) above.add(c);
      ClusterNode common = s;
      while (!above.contains(common)) common = common.getParent();
      // When one end's cluster holds the other, there are no two distinct children to join.
      if (common == s || common == t) continue;
      // Several edges over the same pair of children give parallel links.
      links.add(graph.createEdge(childBelow(s, common).getNode(), childBelow(t, common).getNode()));
    }
  }

  /** The child of top that holds c. */
  private static ClusterNode childBelow(ClusterNode c, ClusterNode top) {
    while (c.getParent() != top) c = c.getParent();
    return c;
  }

  /** Begins the group of changes that entering and leaving cluster nodes make. */
  public void startRouting() {
    graph.beginUpdate();
  }

  /** Takes every node out of the graph but those of the children of n. */
  public void enter(ClusterNode n) {
    for (Node2 v : graph.getNodeArray()) {
      ClusterNode c = tree.clusterOf(v);
      // Nodes without a cluster are always hidden, and so are members deeper than the children.
      if (c == null || c.getParent() != n) outside.hide(v);
    }
  }

  /** Puts back the nodes that entering n took out. */
  public void leave(ClusterNode n) {
    // Puts back every node hidden since the last restore, whatever n is.
    outside.restore();
  }

  /** Removes the edges that prepareEdges put in. */
  public void finishEdges() {
    for (Object e : links) graph.removeEdge((Edge2) e);
    links.clear();
  }

  /** Ends the group of changes begun by startRouting. */
  public void finishRouting() {
    graph.endUpdate();
  }

  /** Puts the edges of the graph back. */
  public void release() {
    original.restore();
  }
}
