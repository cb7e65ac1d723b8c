package app.layout.ordering;

import app.graph.model.ListNode;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.layout.planar.GraphContext;
import app.layout.planar.GroupingListener;
import app.layout.planar.Port;
import orthogonal.cluster.tree.ClusterTree;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * The graph of a cluster layout with its cluster tree, and what the stages keep about it: for each
 * node the ordered list of the edges that leave it and, for a cluster node, the chain of edges of
 * its border; for each edge its twin, which runs the other way; the fixed edges and the finished
 * nodes. Attached to an embedding, it also follows how the embedding splits edges.
 */
public class Mapper implements GroupingListener {
  protected final Graph2 graph;
  private final ClusterTree tree;
  /**
   * Chains and edge lists are created on first read and stored, so additions to the returned list
   * persist.
   */
  private final HashMap<Node2, EdgeList> chains = new HashMap<>();
  private final HashMap<Node2, EdgeList> incident = new HashMap<>();
  protected final HashMap<Edge2, Edge2> twins = new HashMap<>();
  protected final HashSet<Edge2> flipped = new HashSet<>();
  /**
   * Holds both fixed edges and finished nodes. Insertion order is kept, and marking again keeps
   * the first position.
   */
  private final LinkedHashSet<Object> marked = new LinkedHashSet<>();
  private final HashMap<Edge2, EdgeList> parts = new HashMap<>();
  private final HashMap<Edge2, Edge2> origins = new HashMap<>();
  private GraphContext embedding;

  public Mapper(Graph2 graph, ClusterTree tree) {
    this.graph = graph;
    this.tree = tree;
  }

  public Graph2 getGraph() {
    return graph;
  }

  public ClusterTree getTree() {
    return tree;
  }

  public void beginUpdate() {
    graph.beginUpdate();
  }

  public void endUpdate() {
    graph.endUpdate();
  }

  /** The chain of edges of the node: the border of a cluster node; empty for other nodes. */
  public EdgeList getEdgeList(Node2 v) {
    return chains.computeIfAbsent(v, k -> new EdgeList());
  }

  public void setEdgeList(Node2 v, EdgeList edges) {
    chains.put(v, edges);
  }

  /** The edge after the given one in the chain that holds it, the first after the last; else null. */
  public Edge2 nextInChain(Edge2 e) {
    // Linear search over all chains; the first chain found that holds the edge wins.
    for (EdgeList chain : chains.values()) {
      ListNode n = chain.findNode(e);
      if (n != null) {
        return (Edge2) chain.valueOf(chain.nextCircular(n));
      }
    }
    return null;
  }

  /**
   * The twin of the edge: the edge that runs opposite to it. An edge of the graph without one gets
   * one; for an edge out of the graph, null if it has none.
   */
  public Edge2 findTwin(Edge2 e) {
    Edge2 twin = twins.get(e);
    // Only edges of the graph get a twin created. Both directions are recorded, so the twin of a
    // twin is the edge again and no second twin is made.
    if (twin == null && graph.contains(e)) {
      // The twin is added to the graph but not to any edge list; callers list it.
      twin = graph.createEdge(e.target(), e.source());
      twins.put(e, twin);
      twins.put(twin, e);
      // Only the created edge is marked, so isFlipped tells the two apart.
      flipped.add(twin);
    }
    return twin;
  }

  /** Whether the edge is a twin that the mapper put in. */
  public boolean isFlipped(Edge2 e) {
    return flipped.contains(e);
  }

  /** The edges that leave the node, in their order around it. */
  public EdgeList getIncident(Node2 v) {
    return incident.computeIfAbsent(v, k -> new EdgeList());
  }

  public void setIncident(Node2 v, EdgeList edges) {
    incident.put(v, edges);
  }

  /** Inserts the edge after the given one in the list of edges that leave the node. */
  public void insertEdge(Node2 v, Edge2 after, Edge2 e) {
    EdgeList edges = getIncident(v);
    ListNode n = edges.findNode(after);
    // An unknown predecessor appends the edge at the end.
    if (n == null) {
      edges.addLast(e);
    } else {
      edges.insertAfter(e, n);
    }
  }

  /** Marks the edge as fixed: the stages leave its route as it is. */
  public void markEdge(Edge2 e) {
    marked.add(e);
  }

  public boolean isFixed(Edge2 e) {
    return marked.contains(e);
  }

  /** The fixed edges, in the order they were marked, those out of the graph too. */
  public EdgeList fixedEdges() {
    EdgeList fixed = new EdgeList();
    for (Object o : marked) {
      if (o instanceof Edge2) {
        fixed.addLast(o);
      }
    }
    return fixed;
  }

  /** Puts the edges that leave the node in the graph in their order in its list. */
  public void orderEdges(Node2 v) {
    // Sorts by position in the node's list. Every comparison searches the list.
    v.sortOutEdges(Comparator.comparingInt(getIncident(v)::indexOf));
  }

  /** Marks the node as one whose edges are in their final order. */
  public void markDone(Node2 v) {
    marked.add(v);
  }

  /** Follows the edges the embedding splits from now on. */
  public void attach(GraphContext context) {
    embedding = context;
    if (context != null) {
      context.addListener(this);
    }
  }

  /** The embedding attached last, or null. */
  public GraphContext getEmbedding() {
    return embedding;
  }

  /** The parts the embedding split the edge of the graph into, from its source on, or null. */
  public EdgeList edgesOf(Edge2 e) {
    return parts.get(e);
  }

  /** The edge of the graph that this part of the embedding belongs to, or null. */
  public Edge2 originOf(Edge2 e) {
    return origins.get(e);
  }

  /** Keeps, for the edge of the graph that the split edge is part of, its parts as they are now. */
  public void splitEdge(Edge2 original, Edge2[] split) {
    // Maps the first part back to the embedding edge and uses the opposite one when it is
    // reversed. This keys the parts by the direction that runs from the source.
    Edge2 e = embedding.mappedEdge(split[0]);
    if (embedding.isReversed(e)) {
      e = embedding.oppositeEdge(e);
    }
    EdgeList path = new EdgeList(embedding.pathEdges(e));
    // A later split of the same edge replaces the stored parts.
    parts.put(e, path);
    for (Object part : path) {
      origins.put((Edge2) part, e);
    }
  }

  public void mergeEdge(Edge2[] split, Edge2 merged) {
    for (Edge2 part : split) {
      origins.remove(part);
    }
    // A merged edge no longer has parts, and its former parts have no origin.
    parts.remove(merged);
  }

  public void mirrorSide(Edge2 edge, Port[] oldFaces, Port[] newFaces) {
  }

  public void clearMirror(Edge2 edge, Port[] oldFaces, Port[] newFaces) {
  }
}
