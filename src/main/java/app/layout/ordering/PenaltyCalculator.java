package app.layout.ordering;

import app.graph.model.EdgeList;

/** Finds the edges of a cluster layout that the layout stage still has to distribute. */
public interface PenaltyCalculator {
  void init(Mapper context);

  /** The pending edges, in the order of the graph. */
  EdgeList compute();
}
