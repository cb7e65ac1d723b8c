package layout.kandinsky;

import app.graph.model.Edge2;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound on the flow of arcs of a Kandinsky flow network: an arc from the source carries
 * exactly its bound, any other arc at most its bound. Arcs added to one calculator share it.
 */
public class PenaltyCalculator {
  final List<Edge2> edges = new ArrayList<>();
  /**
   * The solver caps each arc at this bound on its own, not the sum over the arcs.
   */
  final int bound;

  public PenaltyCalculator(int bound) {
    this.bound = bound;
  }

  public PenaltyCalculator(Edge2 edge, int bound) {
    this(bound);
    edges.add(edge);
  }

  public void addEdge(Edge2 edge) {
    edges.add(edge);
  }
}
