package app.layout.orthogonal.cluster.ordering;

import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.Arrays;
import java.util.Comparator;

/** Readies the mapper of a cluster orthogonal layout for its stages. */
public class OrderingSetup {
  private OrderingSetup() {
  }

  /**
   * Lists every edge of the graph that is not yet listed at its source, such as the halves of
   * split edges, and gives every edge its twin, listed at the node the twin leaves.
   */
  public static void prepare(OrderingMapper mapper) {
    // The edge array is taken once, so twins created in the loop are not visited.
    for (Edge2 e : mapper.getGraph().edgeArray()) {
      // Skips edges that are already listed, so none is listed twice at its source.
      if (!mapper.getIncident(e.source()).contains(e)) {
        mapper.addEdge(e);
      }
      mapper.addEdge(mapper.findTwin(e));
    }
  }

  /**
   * Takes the original edges that left the graph out of the edge lists, together with any twins,
   * which also leave the graph; then orders the edges that leave each node by the direction in
   * which their other ends lie.
   */
  public static void prepareEdges(OrderingMapper mapper, EdgeList originals) {
    Graph2 graph = mapper.getGraph();
    for (EdgeCursor ec = originals.cursor(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // Only edges that have left the graph are dropped.
      if (graph.contains(e)) {
        continue;
      }
      mapper.getIncident(e.source()).remove(e);
      // For an edge out of the graph this returns an existing twin or null, never a new one.
      Edge2 twin = mapper.findTwin(e);
      if (twin != null) {
        mapper.getIncident(twin.source()).remove(twin);
        if (graph.contains(twin)) {
          graph.removeEdge(twin);
        }
      }
    }
    // Without coordinates, the lists keep their order.
    if (!(graph instanceof app.graph.layout.Graph2)) {
      return;
    }
    app.graph.layout.Graph2 layout = (app.graph.layout.Graph2) graph;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      Point3 c = layout.getCenter(v);
      EdgeList edges = mapper.getIncident(v);
      Object[] sorted = edges.toArray();
      Arrays.sort(sorted, Comparator.comparingDouble((Object o) -> {
        Point3 p = layout.getCenter(((Edge2) o).target());
        // Angle in (-π, π] of the target center seen from this node: 0 to the right, π/2 toward
        // larger y, π to the left. Arrays.sort on objects is stable, so edges pointing the same
        // way keep their order.
        return Math.atan2(p.y - c.y, p.x - c.x);
      }));
      // Refills the same list object, so references to it stay valid.
      edges.clear();
      for (Object e : sorted) {
        edges.addLast(e);
      }
    }
  }
}
