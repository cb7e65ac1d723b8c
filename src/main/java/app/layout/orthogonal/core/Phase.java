package app.layout.orthogonal.core;

import app.layout.planar.GraphContext;

/**
 * A phase of a {@link LayoutPipeline} that changes the graph before the nodes are placed and
 * undoes its change once the edges are routed. The pipeline hands each phase the context of the
 * one before it, then builds the phases in the order they were added and restores them in the
 * reverse order.
 */
public interface Phase {
  /** The context the phase works on: the graph as the phases before it left it. */
  void setContext(GraphContext context);

  /** The position of the phase in the pipeline, counting from 0. */
  void setLevel(int level);

  /** Changes the graph for the following stages. */
  void buildSplitGraph();

  /** The context the following phases work on; null to keep the one given. */
  GraphContext getResultGraph();

  /** Undoes the change, after the edges are routed. */
  void restoreGraph();
}
