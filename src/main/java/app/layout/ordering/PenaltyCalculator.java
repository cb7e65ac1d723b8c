package app.layout.ordering;

import app.graph.model.EdgeList;

/** Finds the planar subgraph of a cluster layout and the edges left out of it. */
public interface PenaltyCalculator {
  /**
   * Must come before compute, which works on this mapper's graph and attached embedding.
   */
  void init(Mapper context);

  /**
   * Takes the edges that the planar subgraph leaves out, and their twins, out of the graph, and
   * returns them: the edges the layout stage still has to distribute.
   */
  EdgeList compute();
}
