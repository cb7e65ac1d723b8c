package app.graph.layout;

/**
 * The settings of the parallel edge stage of an {@link AbstractLayouter}, the stage that routes the
 * edges between the same two nodes beside one another.
 */
public class LayoutDataProviderImpl {
  /**
   * On by default, so edges are placed by index unless switched off.
   */
  private boolean edgeSorting = true;

  /**
   * Whether the edges between two nodes are placed in the order of their index; otherwise they keep
   * the order in which the graph lists them.
   */
  public void setEdgeSorting(boolean edgeSorting) {
    this.edgeSorting = edgeSorting;
  }

  public boolean isEdgeSorting() {
    return edgeSorting;
  }
}
