package app.graph.layout.stage;

import app.layout.planar.GraphContext;

/**
 * A stage of an orthogonal layout pipeline that works on the embedding of the graph after the
 * phases have changed it, before the edges get their shapes.
 */
public interface Stage {
  /** The embedding the stage works through. */
  void setFilter(GraphContext filter);

  /**
   * Runs after setFilter, over that embedding.
   */
  void layout();
}
