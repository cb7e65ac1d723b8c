package app.layout.ordering;

import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.NodeCursor;
import app.layout.planar.GraphContext;
import app.util.DegreeTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The default calculator: all fixed edges, those out of the graph too, and then, in the order of
 * the graph, every other edge that keeps the graph planar.
 */
class LabelAssigner implements PenaltyCalculator {
  private Mapper context;

  public void init(Mapper context) {
    this.context = context;
  }

  public EdgeList compute() {
    Graph2 graph = context.getGraph();
    // Fixed edges taken out earlier come back first, so the planar subgraph always holds them.
    for (Object e : context.fixedEdges()) {
      if (!graph.contains((Edge2) e)) {
        graph.insertEdge((Edge2) e);
      }
    }
    List<Edge2> order = new ArrayList<>();
    for (Edge2 e : graph.edgeArray()) {
      // Fixed edges are already in, twins follow their edges through put, and loops are hidden in
      // planarize.
      if (!context.isFixed(e) && !context.isFlipped(e) && !e.isLoop()) {
        order.add(e);
      }
    }
    return planarize(context, order);
  }

  /**
   * Unless the embedding of the attached context, whose edges around each node keep the order of
   * the mapper's lists, is planar with all the given edges, puts them in one by one, each with
   * its twin, and takes those out again that make it non-planar. Self-loops play no part. Returns
   * the edges taken out.
   */
  static EdgeList planarize(Mapper context, List<Edge2> order) {
    Graph2 graph = context.getGraph();
    GraphContext embedding = context.getEmbedding();
    // Self-loops are hidden during the planarity tests and restored before returning, so they
    // never end up pending.
    DegreeTracker loops = new DegreeTracker(graph);
    for (Edge2 e : graph.edgeArray()) {
      if (e.isLoop()) {
        loops.hide(e);
      }
    }
    // First everything goes in at once; if that is planar, nothing is pending.
    for (Edge2 e : order) {
      put(context, e, true);
    }
    // Makes the rotation at every node follow the mapper's lists before the embedding is read.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      context.orderEdges(nc.node());
    }
    EdgeList pending = new EdgeList();
    embedding.refresh();
    if (!embedding.isPlanar()) {
      // Takes all of them out, then puts them back greedily in the given order, so earlier edges
      // win over later ones.
      for (Edge2 e : order) {
        put(context, e, false);
      }
      for (Edge2 e : order) {
        put(context, e, true);
        // One refresh and planarity test per edge.
        embedding.refresh();
        if (!embedding.isPlanar()) {
          put(context, e, false);
          pending.addLast(e);
        }
      }
    }
    loops.restore();
    return pending;
  }

  /** Puts the edge and its twin in the graph, in their places around their nodes, or takes them out. */
  private static void put(Mapper context, Edge2 e, boolean in) {
    Graph2 graph = context.getGraph();
    // findTwin creates a twin for an edge of the graph that has none.
    for (Edge2 f : new Edge2[] {e, context.findTwin(e)}) {
      if (graph.contains(f) != in) {
        if (in) {
          graph.insertEdge(f);
          // The new edge goes to its place in the source's list order.
          context.orderEdges(f.source());
        } else {
          graph.removeEdge(f);
        }
      }
    }
  }
}
