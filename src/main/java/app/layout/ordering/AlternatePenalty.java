package app.layout.ordering;

import app.graph.model.Edge2;
import app.graph.model.EdgeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The alternate calculator: every edge that keeps the graph planar, from the last edge of the
 * graph to the first, fixed or not; refining then brings the fixed edges it left out back in.
 */
class AlternatePenalty implements PenaltyCalculator {
  private Mapper context;

  public void init(Mapper context) {
    this.context = context;
  }

  public EdgeList compute() {
    List<Edge2> order = new ArrayList<>();
    for (Edge2 e : context.getGraph().edgeArray()) {
      if (!context.isFlipped(e) && !e.isLoop()) {
        // Inserting at the front reverses the graph order, so the last edge is tried first. Twins
        // come in with their edges through put, so they are skipped here.
        order.add(0, e);
      }
    }
    return LabelAssigner.planarize(context, order);
  }
}
