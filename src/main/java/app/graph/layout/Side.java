package app.graph.layout;

/**
 * Runs a layout for an animated view: the layout is found on a copy of the graph and put on the
 * graph in one go, so the view sees only the start and the end of the run.
 */
public class Side implements Core {
  private Core layout;

  public void setLayout(Core layout) {
    this.layout = layout;
  }

  /**
   * Both methods read the layout set last, so setLayout must come before them.
   */
  public boolean canLayout(Graph2 graph) {
    return layout.canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    new LayoutOperation(layout).doLayout(graph);
  }
}
