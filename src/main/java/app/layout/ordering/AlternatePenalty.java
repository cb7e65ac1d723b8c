package app.layout.ordering;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;

/**
 * The alternate calculator: the fixed edges are pending, so that refining puts them back behind
 * the other edges before the default calculator runs.
 */
class AlternatePenalty implements PenaltyCalculator {
  private Mapper context;

  public void init(Mapper context) {
    this.context = context;
  }

  public EdgeList compute() {
    EdgeList pending = new EdgeList();
    for (EdgeCursor ec = context.getGraph().edges(); ec.ok(); ec.next()) {
      if (context.isFixed(ec.edge())) {
        pending.addLast(ec.edge());
      }
    }
    return pending;
  }
}
