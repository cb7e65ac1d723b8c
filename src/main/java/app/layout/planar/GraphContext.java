package app.layout.planar;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Graph2;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A planar embedding of a graph. The graph is bidirected: every edge has an opposite edge that
 * runs the other way, and the order of the outgoing edges of each node is the cyclic order of
 * the edges around it.
 */
public class GraphContext {
  private final Graph2 graph;
  private final IdentityHashMap<Edge2, Edge2> opposite = new IdentityHashMap<>();
  private final ArrayList<GroupingListener> listeners = new ArrayList<>();

  /** Gives each edge of the graph that has no opposite edge yet a new one. */
  public GraphContext(Graph2 graph) {
    this.graph = graph;
    for (Edge2 e : graph.edgeArray()) {
      if (opposite.containsKey(e)) {
        continue;
      }
      Edge2 back = null;
      for (EdgeCursor ec = e.target().outEdges(); ec.ok() && back == null; ec.next()) {
        if (ec.edge().target() == e.source() && !opposite.containsKey(ec.edge()) && ec.edge() != e) {
          back = ec.edge();
        }
      }
      if (back == null) {
        back = graph.createEdge(e.target(), e.source());
      }
      opposite.put(e, back);
      opposite.put(back, e);
    }
  }

  public Graph2 graph() {
    return graph;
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
