package app.layout.ordering;

import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.layout.planar.EdgeRouter;
import app.layout.planar.GraphContext;

/**
 * Routes the pending edges back into the embedding, each across as few edges as it can; every
 * edge it crosses is split at a new crossing node, set on the line between the ends of the routed
 * edge. Disabled, it leaves them out: they come back without crossings when the graph is restored.
 */
class Distributor {
  private final Mapper context;
  private boolean enabled = true;
  private EdgeList edges = new EdgeList();

  Distributor(Mapper context) {
    this.context = context;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  void setEdges(EdgeList edges) {
    this.edges = edges;
  }

  void distribute() {
    GraphContext embedding = context.getEmbedding();
    // The pending edges then stay out of the graph.
    if (!enabled || embedding == null) {
      return;
    }
    // Refreshes first, so the router sees the graph as it is now.
    embedding.refresh();
    app.graph.layout.Graph2 layout = (app.graph.layout.Graph2) context.getGraph();
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      new EdgeRouter(embedding).route(new EdgeList(e));
      EdgeList path = new EdgeList(embedding.pathEdges(e));
      Point3 s = layout.getCenter(e.source());
      Point3 t = layout.getCenter(e.target());
      // Part 0 starts at the edge's own source, which stays where it is. Every later part starts
      // at a crossing node.
      for (int i = 1; i < path.size(); i++) {
        // For a path of 3 parts, the two crossings sit at 1/3 and 2/3 of the way from the source
        // center to the target center.
        double f = (double) i / path.size();
        layout.setCenter(((Edge2) path.get(i)).source(), s.x + f * (t.x - s.x), s.y + f * (t.y - s.y));
      }
    }
  }
}
