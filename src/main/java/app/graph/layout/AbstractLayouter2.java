package app.graph.layout;

/**
 * Base class of the layout stages: holds the core layouter that the stage wraps.
 */
public abstract class AbstractLayouter2 implements Base {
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
}
