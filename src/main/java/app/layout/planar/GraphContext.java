package app.layout.planar;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.Node2;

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
  private final java.util.HashSet<Object> marked = new java.util.HashSet<>();
  private boolean sealed;
  private Edge2 rootEdge;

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

  /** The outgoing edge that follows the given one in the cyclic order around its source. */
  public Edge2 next(Edge2 e) {
    Edge2 n = e.nextOutEdge();
    return n != null ? n : e.source().firstOutEdge();
  }

  /**
   * The faces of the embedding. Each face runs from an edge on to the edge that follows the
   * opposite of that edge around its target; every edge lies on exactly one face.
   */
  public FaceCursor faces() {
    ArrayList<Port> faces = new ArrayList<>();
    java.util.HashSet<Edge2> seen = new java.util.HashSet<>();
    for (app.graph.model.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Port face = new Port();
      for (Edge2 e = ec.edge(); seen.add(e); e = next(oppositeEdge(e))) {
        face.edges.addLast(e);
      }
      if (!face.edges.isEmpty()) {
        faces.add(face);
      }
    }
    return new FaceCursor(faces);
  }

  /** Marks the edge as one that runs against the direction of the edge it stands for. */
  public void markEdge(Edge2 e) {
    marked.add(e);
  }

  /** Registers a node that the embedding put in, such as a node that splits another. */
  public void addNode(Node2 v) {
    marked.add(v);
  }

  /** Ends the setup of the embedding: its edges and nodes are all registered. */
  public void seal() {
    sealed = true;
  }

  /** The edge along which the outer face of the embedding runs. */
  public void setRootEdge(Edge2 e) {
    rootEdge = e;
  }

  /** Forgets the registered edges, nodes and listeners. */
  public void dispose() {
    opposite.clear();
    marked.clear();
    listeners.clear();
    rootEdge = null;
  }

  public void addListener(GroupingListener listener) {
    listeners.add(listener);
  }

  public void removeListener(GroupingListener listener) {
    listeners.remove(listener);
  }
}
