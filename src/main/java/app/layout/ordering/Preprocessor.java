package app.layout.ordering;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.NodeCursor;

/** Readies the edge lists of a cluster layout for routing. */
class Preprocessor {
  private Preprocessor() {
  }

  /** Drops the edges that are no longer in the graph from the edge lists of every node. */
  static void prepare(Mapper context) {
    Graph2 graph = context.getGraph();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Iterates over a copy, since entries are removed from the live list inside the loop.
      for (Object e : context.getIncident(nc.node()).toArray()) {
        if (!graph.contains((Edge2) e)) {
          context.getIncident(nc.node()).remove(e);
        }
      }
    }
  }
}
