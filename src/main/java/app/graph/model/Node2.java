package app.graph.model;

import java.util.Comparator;

/**
 * A node of a {@link Graph2}. It knows its index in the graph and keeps its
 * outgoing and incoming edges in two ordered lists.
 */
public class Node2 {
  Graph2 graph;
  int index;
  /**
   * Edges of one node form two linked lists through nextOut/prevOut and nextIn/prevIn. The arrays
   * here are sized by outDegree and inDegree, so those counts must match the list lengths.
   */
  Edge2 firstOut, lastOut, firstIn, lastIn;
  int outDegree, inDegree;

  /** Creates a node and adds it to the given graph. */
  protected Node2(Graph2 g) {
    // The node joins the graph inside this constructor, so a subclass constructor body runs when
    // the node is already in the graph.
    g.addNode(this);
  }

  /** The graph that holds this node, or null while it is removed. */
  public Graph2 getGraph() {
    return graph;
  }

  /** The position of this node in its graph, from 0 to nodeCount()-1. */
  public int index() {
    return index;
  }

  public int degree() {
    return outDegree + inDegree;
  }

  public int inDegree() {
    return inDegree;
  }

  public int outDegree() {
    return outDegree;
  }

  public Edge2 firstOutEdge() {
    return firstOut;
  }

  public Edge2 lastOutEdge() {
    return lastOut;
  }

  public Edge2 firstInEdge() {
    return firstIn;
  }

  public Edge2 lastInEdge() {
    return lastIn;
  }

  /** The outgoing edges followed by the incoming edges; a self-loop appears twice. */
  public EdgeCursor edges() {
    // A self-loop sits in both lists and fills two slots; degree() counts it twice, so the array
    // comes out exactly full.
    Edge2[] a = new Edge2[degree()];
    int i = 0;
    for (Edge2 e = firstOut; e != null; e = e.nextOut) a[i++] = e;
    for (Edge2 e = firstIn; e != null; e = e.nextIn) a[i++] = e;
    return new ArrayCursor(a);
  }

  public EdgeCursor outEdges() {
    return new ArrayCursor(edgeArray(true));
  }

  public EdgeCursor inEdges() {
    return new ArrayCursor(edgeArray(false));
  }

  /** All edges of this node, starting at the given one and wrapping around when moved cyclically. */
  public EdgeCursor edgesFrom(Edge2 start) {
    ArrayCursor c = (ArrayCursor) edges();
    while (c.ok() && c.edge() != start) c.next();
    // If start is no edge of this node, the cyclic start falls back to the first edge.
    c.start = c.ok() ? c.pos : 0;
    c.pos = c.start;
    return c;
  }

  public NodeCursor successors() {
    Edge2[] out = edgeArray(true);
    Node2[] a = new Node2[out.length];
    for (int i = 0; i < a.length; i++) a[i] = out[i].target;
    return new ArrayCursor(a);
  }

  public NodeCursor predecessors() {
    Edge2[] in = edgeArray(false);
    Node2[] a = new Node2[in.length];
    for (int i = 0; i < a.length; i++) a[i] = in[i].source;
    return new ArrayCursor(a);
  }

  /** The nodes at the far end of each edge, successors first. */
  public NodeCursor neighbors() {
    Node2[] a = new Node2[degree()];
    int i = 0;
    for (Edge2 e = firstOut; e != null; e = e.nextOut) a[i++] = e.target;
    for (Edge2 e = firstIn; e != null; e = e.nextIn) a[i++] = e.source;
    return new ArrayCursor(a);
  }

  /** An edge between this node and the given one in either direction, or null. */
  public Edge2 getEdgeTo(Node2 other) {
    // Outgoing edges are searched first, so with edges both ways the outgoing one is returned.
    for (Edge2 e = firstOut; e != null; e = e.nextOut) {
      if (e.target == other) return e;
    }
    for (Edge2 e = firstIn; e != null; e = e.nextIn) {
      if (e.source == other) return e;
    }
    return null;
  }

  /** Reorders the outgoing edges by the given comparator. */
  public void sortOutEdges(Comparator c) {
    Edge2[] a = edgeArray(true);
    // Arrays.sort on objects is stable: edges the comparator ranks equal keep their former order.
    java.util.Arrays.sort(a, c);
    // The list is rebuilt from the sorted array, and both links of every edge are reset so none
    // points at a former neighbour.
    firstOut = lastOut = null;
    for (Edge2 e : a) {
      e.prevOut = lastOut;
      e.nextOut = null;
      if (lastOut == null) firstOut = e;
      else lastOut.nextOut = e;
      lastOut = e;
    }
  }

  /** Reorders the incoming edges by the given comparator. */
  public void sortInEdges(Comparator c) {
    Edge2[] a = edgeArray(false);
    java.util.Arrays.sort(a, c);
    firstIn = lastIn = null;
    for (Edge2 e : a) {
      e.prevIn = lastIn;
      e.nextIn = null;
      if (lastIn == null) firstIn = e;
      else lastIn.nextIn = e;
      lastIn = e;
    }
  }

  private Edge2[] edgeArray(boolean out) {
    Edge2[] a = new Edge2[out ? outDegree : inDegree];
    int i = 0;
    // One loop serves both directions; the flag picks the head and the link to follow.
    for (Edge2 e = out ? firstOut : firstIn; e != null; e = out ? e.nextOut : e.nextIn) a[i++] = e;
    return a;
  }

  /** Makes a node of the given graph to stand for this one in a copy. */
  public Node2 copyInto(Graph2 g) {
    // Gives a plain new node of g that has none of this node's edges.
    return g.createNode();
  }

  /** Called after the node was taken out of its graph. */
  protected void onDetach() {
  }

  public String toString() {
    // The text follows the index, so it changes when the node's index does.
    return "n" + index;
  }
}
