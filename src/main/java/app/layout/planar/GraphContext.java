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
  /**
   * Edges are looked up by identity.
   */
  private final IdentityHashMap<Edge2, Edge2> opposite = new IdentityHashMap<>();
  private final ArrayList<GroupingListener> listeners = new ArrayList<>();
  private final java.util.HashSet<Object> marked = new java.util.HashSet<>();
  private boolean sealed;
  private Edge2 rootEdge;
  private ArrayList<Port> faceList;
  private final IdentityHashMap<Edge2, Port> faceOf = new IdentityHashMap<>();
  private final IdentityHashMap<Edge2, app.graph.model.EdgeList> parts = new IdentityHashMap<>();
  private final IdentityHashMap<Edge2, Edge2> partOf = new IdentityHashMap<>();
  private final ArrayList<Node2> crossings = new ArrayList<>();

  public GraphContext(Graph2 graph) {
    this.graph = graph;
  }

  public Graph2 graph() {
    return graph;
  }

  /** Registers the two edges as running opposite to each other. */
  public void mapEdge(Edge2 e, Edge2 reverse) {
    // Both directions are set; mapping an edge again leaves its old partner still pointing at it.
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
    // Wraps from the last outgoing edge to the first, making the order cyclic.
    return n != null ? n : e.source().firstOutEdge();
  }

  /**
   * The faces of the embedding. Each face runs from an edge on to the edge that follows the
   * opposite of that edge around its target; every edge lies on exactly one face. A node without
   * edges has a face of its own, with no edges.
   */
  public FaceCursor faces() {
    // Faces are cached until something sets faceList to null.
    if (faceList == null) {
      faceList = new ArrayList<>();
      // Old entries are dropped so that edges no longer in the graph map to no face.
      faceOf.clear();
      java.util.HashSet<Edge2> seen = new java.util.HashSet<>();
      for (app.graph.model.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (!seen.contains(ec.edge())) {
          faceList.add(walkFace(ec.edge(), seen));
        }
      }
      for (app.graph.model.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // A node without edges gets an empty face, which the count in isPlanar needs. Example: one
        // lone node gives 1 - 0 + 1 = 2.
        if (nc.node().degree() == 0) {
          faceList.add(new Port());
        }
      }
    }
    return new FaceCursor(faceList);
  }

  private Port walkFace(Edge2 start, java.util.Set<Edge2> seen) {
    Port face = new Port();
    // Every edge needs an opposite here. The walk ends on coming back to an edge already on a
    // face.
    for (Edge2 e = start; seen.add(e); e = next(oppositeEdge(e))) {
      face.edges.addLast(e);
      faceOf.put(e, face);
    }
    return face;
  }

  /** The face that the given edge runs along. */
  public Port getPort(Edge2 e) {
    // Builds the faces again if they were dropped; an edge out of the graph gets null.
    faces();
    return faceOf.get(e);
  }

  /** The outer face: the one that the edge last pushed runs along; null if none is pushed. */
  public Port outerPort() {
    // Follows the edge, not a face, so the outer face survives a rebuild of the faces.
    return rootEdge == null ? null : getPort(rootEdge);
  }

  /** Makes the given face the outer face; null forgets the outer face. */
  public void setOuterFace(Port face) {
    // An empty face, such as that of a lone node, forgets the outer face.
    rootEdge = face == null || face.edges.isEmpty() ? null : face.edges.firstEdge();
  }

  /** Makes the given edge the edge along which the outer face of the embedding runs. */
  public void pushEdge(Edge2 e) {
    rootEdge = e;
  }

  /** Forgets the faces and the outer face. */
  public void clear() {
    faceList = null;
    rootEdge = null;
  }

  /** Finds the faces again from the order of the edges around the nodes. */
  public void refresh() {
    // Unlike clear, keeps the outer face.
    faceList = null;
  }

  /** Whether the faces satisfy Euler's formula for every connected part of the graph. */
  public boolean isPlanar() {
    int faces = 0;
    for (FaceCursor fc = faces(); fc.ok(); fc.next()) {
      faces++;
    }
    int parts = app.graph.algo.GraphComponents.componentNodes(graph).length;
    // Each pair of opposite edges counts once. Example: a triangle has 3 nodes, 6 edges and 2
    // faces: 3 - 3 + 2 = 2.
    return graph.nodeCount() - graph.edgeCount() / 2 + faces == 2 * parts;
  }

  /** Gives a new edge its opposite edge, which is marked as reversed. */
  public void registerEdge(Edge2 e) {
    // The opposite edge is created in the graph here.
    Edge2 reverse = graph.createEdge(e.target(), e.source());
    mapEdge(e, reverse);
    markEdge(reverse);
  }

  /** Whether the edge runs against the direction of the edge it stands for. */
  public boolean isReversed(Edge2 e) {
    return marked.contains(e);
  }

  /**
   * Puts a registered edge and its opposite into the given face: each goes in just before the
   * given face edge that leaves its source. Returns the two faces the face is split into.
   */
  public Port[] splitFace(Port face, Edge2 e, Edge2 first, Edge2 second) {
    // Whichever of first and second does not leave e's source must leave e's target.
    Edge2 atSource = first.source() == e.source() ? first : second;
    insertBefore(e, atSource);
    insertBefore(oppositeEdge(e), atSource == first ? second : first);
    // Fresh seen sets so the two walks do not stop at each other's edges; faceOf now points at the
    // new faces.
    Port[] parts = {walkFace(e, new java.util.HashSet<>()),
        walkFace(oppositeEdge(e), new java.util.HashSet<>())};
    // The cached list is patched only if it exists; otherwise faces() builds it anew.
    if (faceList != null) {
      faceList.remove(face);
      faceList.add(parts[0]);
      faceList.add(parts[1]);
    }
    // Listeners get a copy of the list, so one may remove itself while being told.
    for (GroupingListener l : new ArrayList<>(listeners)) {
      l.mirrorSide(e, new Port[] {face}, parts);
    }
    return parts;
  }

  /** Moves the edge in the cyclic order around its source to just before the other edge. */
  public void insertBefore(Edge2 e, Edge2 before) {
    final java.util.List<Edge2> order = new ArrayList<>();
    for (Edge2 f = e.source().firstOutEdge(); f != null; f = f.nextOutEdge()) {
      if (f != e) {
        order.add(f);
      }
    }
    // If before is not an outgoing edge of the same node, e goes last.
    order.add(order.indexOf(before) < 0 ? order.size() : order.indexOf(before), e);
    e.source().sortOutEdges(java.util.Comparator.comparingInt(order::indexOf));
  }

  /**
   * Takes the given edges, the parts they were split into and their opposite edges out of the
   * graph, joining their faces.
   */
  public void removeEdges(app.graph.model.EdgeList edges) {
    for (app.graph.model.EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      for (app.graph.model.EdgeCursor pc = pathEdges(ec.edge()); pc.ok(); pc.next()) {
        Edge2 e = pc.edge();
        Edge2 reverse = oppositeEdge(e);
        // An edge already out, such as one whose opposite was listed first, is skipped.
        if (!graph.contains(e)) {
          continue;
        }
        for (GroupingListener l : new ArrayList<>(listeners)) {
          // Listeners are told before removal, while both faces can still be looked up.
          l.clearMirror(e, new Port[] {getPort(e), getPort(reverse)}, new Port[0]);
        }
        if (rootEdge == e || rootEdge == reverse) {
          // Moves the outer face edge to another edge at e's target, else at e's source; null when
          // neither end has another edge. The neighbours are read while e and its opposite are
          // still in.
          rootEdge = next(reverse) != reverse ? next(reverse) : next(e) != e ? next(e) : null;
        }
        graph.removeEdge(e);
        graph.removeEdge(reverse);
        faceList = null;
      }
    }
  }

  /** The edges at the two ends of the given edge, which may be out of the graph. */
  public app.graph.model.EdgeCursor edgesAround(Edge2 e) {
    // Both ends' outgoing edges are listed; the edge itself is included while it is in the graph.
    app.graph.model.EdgeList around = new app.graph.model.EdgeList(e.source().outEdges());
    around.addAll(new app.graph.model.EdgeList(e.target().outEdges()));
    return around.cursor();
  }

  /** The outgoing edge before the given one in the cyclic order around its source. */
  public Edge2 prev(Edge2 e) {
    Edge2 p = e.prevOutEdge();
    // Wraps from the first outgoing edge to the last.
    return p != null ? p : e.source().lastOutEdge();
  }

  /**
   * Records that the edge, which is out of the graph, is now drawn as the given path of edges from
   * its source to its target, and its opposite edge as the opposite path.
   */
  public void setPath(Edge2 e, app.graph.model.EdgeList path) {
    app.graph.model.EdgeList back = new app.graph.model.EdgeList();
    for (app.graph.model.EdgeCursor pc = path.cursor(); pc.ok(); pc.next()) {
      partOf.put(pc.edge(), e);
      partOf.put(oppositeEdge(pc.edge()), oppositeEdge(e));
      // Added at the front: a path a, b gives the opposite path b', a', running from the target.
      back.add(0, oppositeEdge(pc.edge()));
    }
    parts.put(e, path);
    parts.put(oppositeEdge(e), back);
    for (GroupingListener l : new ArrayList<>(listeners)) {
      l.splitEdge(e, (Edge2[]) path.toArray(new Edge2[0]));
    }
  }

  /** The edges an edge was split into, from its source on; the edge itself if it was not split. */
  public app.graph.model.EdgeCursor pathEdges(Edge2 e) {
    app.graph.model.EdgeList path = parts.get(e);
    return (path != null ? path : new app.graph.model.EdgeList(e)).cursor();
  }

  /** The edge that the given part was split from; the edge itself if it is no part. */
  public Edge2 mappedEdge(Edge2 part) {
    Edge2 original = partOf.get(part);
    return original != null ? original : part;
  }

  /** Splits the edge and its opposite in two at a new node; returns the new node. */
  public Node2 splitEdge(Edge2 e) {
    Edge2 reverse = oppositeEdge(e);
    Node2 v = graph.createNode();
    addNode(v);
    crossings.add(v);
    Edge2 a = graph.createEdge(e.source(), v);
    Edge2 b = graph.createEdge(v, e.target());
    Edge2 ra = graph.createEdge(v, e.source());
    Edge2 rb = graph.createEdge(e.target(), v);
    mapEdge(a, ra);
    mapEdge(b, rb);
    // The new parts that run as e take e's reversed mark; otherwise those running as its opposite
    // do.
    for (Edge2 part : isReversed(e) ? new Edge2[] {a, b} : new Edge2[] {ra, rb}) {
      markEdge(part);
    }
    // a and rb take the places of e and its opposite in the cyclic orders at their ends.
    insertBefore(a, e);
    insertBefore(rb, reverse);
    // At the new node b comes before ra.
    v.sortOutEdges(java.util.Comparator.comparingInt(f -> f == b ? 0 : 1));
    // If e is itself a part, the path of the edge it came from is updated. Example: x, e, y
    // becomes x, a, b, y.
    Edge2 original = mappedEdge(e);
    Edge2 originalReverse = mappedEdge(reverse);
    app.graph.model.EdgeList path = new app.graph.model.EdgeList(pathEdges(original));
    path.add(path.indexOf(e), a);
    path.add(path.indexOf(e), b);
    path.remove(e);
    parts.put(original, path);
    partOf.put(a, original);
    partOf.put(b, original);
    app.graph.model.EdgeList back = new app.graph.model.EdgeList(pathEdges(originalReverse));
    // Opposite path runs from the target, so rb comes before ra.
    back.add(back.indexOf(reverse), rb);
    back.add(back.indexOf(reverse), ra);
    back.remove(reverse);
    parts.put(originalReverse, back);
    partOf.put(ra, originalReverse);
    partOf.put(rb, originalReverse);
    for (GroupingListener l : new ArrayList<>(listeners)) {
      l.splitEdge(e, new Edge2[] {a, b});
    }
    // Removed only after listeners are told, while e is still in the graph.
    graph.removeEdge(e);
    graph.removeEdge(reverse);
    faceList = null;
    return v;
  }

  /** Marks the edge as one that runs against the direction of the edge it stands for. */
  public void markEdge(Edge2 e) {
    marked.add(e);
  }

  /** Registers a node that the embedding put in, such as a node that splits another. */
  public void addNode(Node2 v) {
    // Shares one set with the reversed edges.
    marked.add(v);
  }

  /** Ends the setup of the embedding: its edges and nodes are all registered. */
  public void seal() {
    sealed = true;
  }


  /**
   * Takes the nodes that split edges out of the graph, with their edges, and forgets the
   * registered edges, nodes and listeners.
   */
  public void dispose() {
    for (Node2 v : crossings) {
      // A node already removed is skipped.
      if (graph.contains(v)) {
        graph.removeNode(v);
      }
    }
    crossings.clear();
    opposite.clear();
    // Parts, their paths and the cached faces are kept.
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
