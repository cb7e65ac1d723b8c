package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;

/**
 * Depth-first search over a graph. Subclasses override the callbacks to act on
 * the nodes and edges as the search reaches them. By default edges are
 * followed in both directions; each edge is traversed once.
 */
public class DepthFirstSearch {
  /** State of a node whose search has begun and not yet ended. */
  protected static final Object ACTIVE = "active";
  /**
   * State a node takes once its search has ended. The code here only tests for null, so ACTIVE and
   * DONE differ only for subclasses reading nodeState.
   */
  private static final Object DONE = "done";

  /** Search state of each node: null before it is reached, then ACTIVE, then done. */
  protected IntNodeMap nodeState;
  /**
   * One flag per edge index. In undirected mode an edge is listed at both of its ends, and this
   * flag makes the second end skip it.
   */
  private boolean[] edgeSeen;
  private boolean undirected = true;
  private boolean backward;
  private boolean reverseOrder;
  private boolean visitAllNodes;
  private int dfsNum;

  /** Whether edges are followed in both directions (the default) or only one way. */
  public void setUndirected(boolean undirected) {
    this.undirected = undirected;
  }

  /** When edges are followed one way: against their direction instead of along it. */
  public void setBackward(boolean backward) {
    this.backward = backward;
  }

  /** Whether the edges at a node are taken last to first. */
  public void setReverseOrder(boolean reverseOrder) {
    this.reverseOrder = reverseOrder;
  }

  /** Whether run(g, start) goes on from the other nodes once start's part is done. */
  public void setVisitAllNodes(boolean visitAllNodes) {
    this.visitAllNodes = visitAllNodes;
  }

  /** Searches from every node not yet reached, in node order. */
  public void run(Graph2 g) {
    run(g, null);
  }

  /** Searches from the given node; null or visitAllNodes goes on from all other nodes. */
  public void run(Graph2 g, Node2 start) {
    // Fresh state on every run, so one instance can be run again on the same or another graph.
    nodeState = g.createNodeMap();
    edgeSeen = new boolean[g.edgeCount()];
    dfsNum = 0;
    if (start != null) search(start);
    if (start == null || visitAllNodes) {
      for (Node2 v : g.getNodeArray()) {
        if (nodeState.get(v) == null) {
          // Only roots after the first get visitVertex; a start node passed to run is never
          // announced this way.
          if (dfsNum > 0) visitVertex(v);
          search(v);
        }
      }
    }
  }

  /**
   * Recursive, so the call depth grows with the length of the current search path.
   */
  private void search(Node2 v) {
    nodeState.set(v, ACTIVE);
    preVisit(v, dfsNum++);
    for (Edge2 e : incident(v)) {
      // Marked before w is searched, so a self-loop, listed as both an out and an in edge, is
      // taken only once.
      if (edgeSeen[e.index()]) continue;
      edgeSeen[e.index()] = true;
      Node2 w = e.opposite(v);
      // Null means w was never reached; ACTIVE and DONE both give a non-tree edge.
      if (nodeState.get(w) == null) {
        visitEdge(e, w, true);
        search(w);
        onFinish(e, w);
      } else {
        visitEdge(e, w, false);
      }
    }
    nodeState.set(v, DONE);
    onFinish(v);
  }

  /**
   * Out edges come first, then in edges. reverseOrder reverses the whole list, so the in edges
   * then lead.
   */
  private Edge2[] incident(Node2 v) {
    java.util.ArrayList<Edge2> l = new java.util.ArrayList<>();
    if (undirected || !backward) {
      for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) l.add(e);
    }
    if (undirected || backward) {
      for (Edge2 e = v.firstInEdge(); e != null; e = e.nextInEdge()) l.add(e);
    }
    if (reverseOrder) java.util.Collections.reverse(l);
    return l.toArray(new Edge2[0]);
  }

  /** Called when the search reaches a node; dfsNum counts the nodes reached before. */
  protected void preVisit(Node2 v, int dfsNum) {
  }

  /**
   * Called when the search traverses an edge to the node w; treeEdge tells whether
   * w was reached for the first time through it.
   */
  protected void visitEdge(Edge2 e, Node2 w, boolean treeEdge) {
  }

  /** Called when the search returns over the tree edge e from the node w. */
  protected void onFinish(Edge2 e, Node2 w) {
  }

  /** Called when the search of a node and all nodes reached from it is done. */
  protected void onFinish(Node2 v) {
  }

  /** Called before the search goes on from a further, not yet reached node. */
  protected void visitVertex(Node2 root) {
  }
}
