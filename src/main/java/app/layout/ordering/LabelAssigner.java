package app.layout.ordering;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;

/** The default calculator: every edge of the graph that is not fixed is pending. */
class LabelAssigner implements PenaltyCalculator {
  private Mapper context;

  public void init(Mapper context) {
    this.context = context;
  }

  public EdgeList compute() {
    EdgeList pending = new EdgeList();
    for (EdgeCursor ec = context.getGraph().edges(); ec.ok(); ec.next()) {
      if (!context.isFixed(ec.edge())) {
        pending.addLast(ec.edge());
      }
    }
    return pending;
  }
}
