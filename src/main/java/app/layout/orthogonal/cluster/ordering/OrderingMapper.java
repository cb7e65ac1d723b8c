package app.layout.orthogonal.cluster.ordering;

import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.layout.ordering.Mapper;
import orthogonal.cluster.tree.ClusterNode;
import orthogonal.cluster.tree.ClusterTraversal;
import orthogonal.cluster.tree.ClusterTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The mapper of the cluster orthogonal layout. It lists each edge it is given at the node the edge
 * leaves; an edge split through a dummy node keeps its two halves; the nodes put in to split
 * cluster nodes are registered. {@link #dispose()} takes the twins out of
 * the graph again.
 */
public class OrderingMapper extends Mapper {
  /**
   * Holds both dummy edges and split nodes, so isRemovable and isSplitNode read the same set.
   */
  private final HashSet<Object> added = new HashSet<>();
  private final HashMap<Edge2, EdgeList> paths = new HashMap<>();
  private final HashSet<Edge2> bends = new HashSet<>();
  private final HashMap<Node2, EdgeList> borders = new HashMap<>();

  public OrderingMapper(Graph2 graph, ClusterTree tree) {
    super(graph, tree);
  }

  /** Keeps the first chain each node is given: the border a split cluster node had. */
  public void setEdgeList(Node2 v, EdgeList edges) {
    // Only the first chain is kept, and it is copied so later changes to the live chain leave the
    // border as it was.
    borders.putIfAbsent(v, new EdgeList(edges.cursor()));
    super.setEdgeList(v, edges);
  }

  /** The border the cluster node had when it was split; empty for other nodes. */
  public EdgeList borderOf(Node2 v) {
    // The empty default is not stored.
    return borders.getOrDefault(v, new EdgeList());
  }

  /** Lists the edge at the node it leaves. */
  public void addEdge(Edge2 e) {
    getIncident(e.source()).addLast(e);
  }

  /** Marks the edge as one whose route is dropped when the routes are put together. */
  public void addDummy(Edge2 e) {
    added.add(e);
  }

  public boolean isRemovable(Edge2 e) {
    return added.contains(e);
  }

  /** The two halves of an edge split through a dummy node. */
  public void setPathFor(Edge2 e, EdgeList path) {
    paths.put(e, path);
  }

  /** The halves of the edge, or null where it was not split. */
  public EdgeList pathOf(Edge2 e) {
    return paths.get(e);
  }

  /** Registers a node put in to split a cluster node. */
  public void registerNode(Node2 v) {
    added.add(v);
  }

  public boolean isSplitNode(Node2 v) {
    return added.contains(v);
  }

  /** Whether the node is the dummy node of a split edge. */
  public boolean isCrossingNode(Node2 v) {
    for (EdgeList path : paths.values()) {
      // The dummy node is the target of the first half. Linear in the number of split edges.
      if (path.firstEdge().target() == v) {
        return true;
      }
    }
    return false;
  }

  /** The border edges that run against the cluster they belong to. */
  public OrderingMapper bends() {
    return this;
  }

  public void markBend(Edge2 e) {
    bends.add(e);
  }

  /**
   * Puts each split cluster node back in place of the nodes it was split into: the edges at those
   * nodes go back to it and keep their routes, and the split nodes leave the graph with the edges
   * of the border between them.
   */
  public void restoreClusters() {
    app.graph.layout.Graph2 layout = (app.graph.layout.Graph2) graph;
    ArrayList<Node2> clusters = new ArrayList<>();
    ClusterTraversal.traverse(item -> {
      // Every cluster node that is neither a leaf nor the root.
      if (!item.isLeaf() && !item.isRoot()) {
        clusters.add(((ClusterNode) item).getNode());
      }
    }, getTree());
    for (Node2 v : clusters) {
      HashSet<Object> border = new HashSet<>(borderOf(v));
      HashSet<Node2> parts = new HashSet<>();
      for (Object e : border) {
        parts.add(((Edge2) e).source());
        parts.add(((Edge2) e).target());
      }
      // Parts already gone are ignored. When none is left, or the cluster node is back already,
      // nothing more is done, so a second call changes nothing.
      parts.removeIf(x -> !graph.contains(x));
      if (parts.isEmpty() || graph.contains(v)) {
        continue;
      }
      graph.insertNode(v);
      for (Node2 x : parts) {
        // Works on a copy, since reconnecting changes the node's edges during the loop.
        for (Object o : new EdgeList(x.edges()).toArray()) {
          Edge2 e = (Edge2) o;
          if (!border.contains(e) && !flipped.contains(e)) {
            // An edge between two parts is moved once at each of its ends and becomes a self-loop
            // at v.
            reconnect(layout, e, e.source() == x ? v : e.source(), e.target() == x ? v : e.target());
          }
        }
      }
      // Runs only after all outside edges have moved to v.
      for (Node2 x : parts) {
        graph.removeNode(x);
      }
    }
  }

  /** Moves the ends of the edge and keeps its route where it was. */
  private void reconnect(app.graph.layout.Graph2 layout, Edge2 e, Node2 source, Node2 target) {
    // Reads the end points before reconnecting and sets them again after, so the route keeps its
    // ends.
    Point3 s = layout.getSourcePoint(e);
    Point3 t = layout.getTargetPoint(e);
    graph.reconnectEdgeEnds(e, source, target);
    layout.setSourcePoint(e, s);
    layout.setTargetPoint(e, t);
  }

  /** Takes the twins out of the graph and forgets them. */
  public void dispose() {
    // Twins already out of the graph are only forgotten.
    for (Edge2 e : flipped) {
      if (graph.contains(e)) {
        graph.removeEdge(e);
      }
    }
    flipped.clear();
    twins.clear();
  }
}
