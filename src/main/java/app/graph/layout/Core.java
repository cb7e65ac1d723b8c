package app.graph.layout;

/**
 * A layout algorithm: it tells whether it can handle a graph and computes the layout of it.
 */
public interface Core {
  /** Data key of the provider that marks the edges a router should route. */
  Object SELECTED_EDGES_KEY = "app.graph.layout.Core.SELECTED_EDGES";

  /** Data key of the provider that marks the nodes a layouter should handle. */
  Object SELECTED_NODES_KEY = "app.graph.layout.Core.SELECTED_NODES";

  /**
   * Ask before doLayout; the stages here pass the question on to their core.
   */
  boolean canLayout(Graph2 graph);

  void doLayout(Graph2 graph);
}
