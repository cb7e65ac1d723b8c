package app.graph.model;

/**
 * A directed edge of a {@link Graph2}, linked into the outgoing list of its
 * source and the incoming list of its target.
 */
public class Edge2 {
  /** Places a new edge after the given neighbour edge. */
  public static final int AFTER = 0;
  /** Places a new edge before the given neighbour edge. */
  public static final int BEFORE = 1;

  /**
   * graph is null while removed. index is only meaningful while the edge is in a graph.
   */
  Graph2 graph;
  int index;
  Node2 source, target;
  /**
   * Links of the source's outgoing list and the target's incoming list, null at the ends.
   */
  Edge2 nextOut, prevOut, nextIn, prevIn;

  /**
   * Creates an edge from source to target and adds it to the graph. It goes into the
   * source's outgoing list next to sourcePred (AFTER or BEFORE as sourceMode says) and
   * into the target's incoming list next to targetPred; a null neighbour appends it.
   */
  protected Edge2(Graph2 g, Node2 source, Edge2 sourcePred, Node2 target, Edge2 targetPred,
      int sourceMode, int targetMode) {
    this.source = source;
    this.target = target;
    // The ends are set first, since linking reads them.
    g.insertEdge(this, sourcePred, sourceMode, targetPred, targetMode);
  }

  /** The graph that holds this edge, or null while it is removed. */
  public Graph2 getGraph() {
    return graph;
  }

  /** The position of this edge in its graph, from 0 to edgeCount()-1. */
  public int index() {
    return index;
  }

  public Node2 source() {
    return source;
  }

  public Node2 target() {
    return target;
  }

  /** The end node that is not the given one. */
  public Node2 opposite(Node2 v) {
    // Gives the source for any node that is not the source. For a loop it gives the same node.
    return v == source ? target : source;
  }

  public boolean isLoop() {
    return source == target;
  }

  /** The next edge in the outgoing list of the source. */
  public Edge2 nextOutEdge() {
    return nextOut;
  }

  public Edge2 prevOutEdge() {
    return prevOut;
  }

  /** The next edge in the incoming list of the target. */
  public Edge2 nextInEdge() {
    return nextIn;
  }

  public Edge2 prevInEdge() {
    return prevIn;
  }

  /** Makes an edge of the given graph between the given copies of the end nodes. */
  public Edge2 copyInto(Graph2 g, Node2 sourceCopy, Node2 targetCopy) {
    return g.createEdge(sourceCopy, targetCopy);
  }

  /** Called after the edge was taken out of its graph. */
  protected void onDetach() {
  }

  public String toString() {
    // The index shifts when earlier edges are removed, so the text may change.
    return "e" + index + "(" + source + "->" + target + ")";
  }
}
