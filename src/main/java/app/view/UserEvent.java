package app.view;

/**
 * Tells that the selection state or user data of an element of a graph changed.
 */
public class UserEvent {
  private final RealizedGraph graph;
  /**
   * A node or an edge, held as passed in and not checked against the graph.
   */
  private final Object item;

  public UserEvent(RealizedGraph graph, Object item) {
    this.graph = graph;
    this.item = item;
  }

  public RealizedGraph getGraph() {
    return graph;
  }

  /** The node or edge that changed. */
  public Object getItem() {
    return item;
  }
}
