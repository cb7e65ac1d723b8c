package app.graph.layout;

/**
 * Base class of the layout stages: holds the core layouter that the stage wraps.
 */
public abstract class AbstractLayouter2 implements Base {
  /**
   * May be null; the core helpers then answer true and do nothing, so a stage also runs without a
   * core.
   */
  private Core core;

  protected AbstractLayouter2() {
  }

  protected AbstractLayouter2(Core core) {
    this.core = core;
  }

  public Core getCore() {
    return core;
  }

  public void setCore(Core core) {
    this.core = core;
  }

  /** Whether the core layouter can lay out the graph; true without a core. */
  public boolean canLayoutCore(Graph2 graph) {
    return core == null || core.canLayout(graph);
  }

  /** Runs the core layouter on the graph, if there is one. */
  public void doLayoutCore(Graph2 graph) {
    if (core != null) core.doLayout(graph);
  }
}
