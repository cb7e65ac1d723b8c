package app.layout.planar;

import app.graph.model.Edge2;
import app.graph.model.Graph2;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A planar embedding of a graph. The graph is bidirected: every edge is registered with an
 * opposite edge that runs the other way, and the order of the outgoing edges of each node is the
 * cyclic order of the edges around it.
 */
public class GraphContext {
  private final Graph2 graph;
  private final IdentityHashMap<Edge2, Edge2> opposite = new IdentityHashMap<>();
  private final ArrayList<GroupingListener> listeners = new ArrayList<>();

  public GraphContext(Graph2 graph) {
    this.graph = graph;
  }

  public Graph2 graph() {
    return graph;
  }

  /** Registers the two edges as running opposite to each other. */
  public void mapEdge(Edge2 e, Edge2 reverse) {
    opposite.put(e, reverse);
    opposite.put(reverse, e);
  }

  /** The edge that runs opposite to the given one. */
  public Edge2 oppositeEdge(Edge2 e) {
    return opposite.get(e);
  }

  public void addListener(GroupingListener listener) {
    listeners.add(listener);
  }

  public void removeListener(GroupingListener listener) {
    listeners.remove(listener);
  }
}
