package app.layout.ordering;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;

/** Gives each pending edge its place in the list of the edges that leave its source. */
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

  /** Appends every pending edge not yet listed at its source to the list there. */
  void distribute() {
    if (!enabled) {
      return;
    }
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      EdgeList out = context.subEdges(e.source());
      if (!out.contains(e)) {
        out.addLast(e);
      }
    }
  }
}
