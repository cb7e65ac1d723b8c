package app.graph.layout;

/**
 * A layout graph that holds a copy of another graph: a layout runs on the copy, and
 * {@link #commit()} writes the copy's layout to the original.
 */
public interface ToolContext {
  /** The original graph. */
  app.graph.model.Graph2 getGraph();

  /** Writes the current layout of the copy to the original graph. */
  void commit();
}
