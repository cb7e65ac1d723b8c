package app.view;

/**
 * Groups the changes made to a graph between begin and end into one update, which its views
 * and its undo history take as one step.
 */
public class UpdateGuard {
  private final RealizedGraph graph;

  public UpdateGuard(RealizedGraph graph) {
    this.graph = graph;
  }

  /**
   * Each begin must be matched by one end, best from a finally block, so a thrown change still
   * closes the update.
   */
  public void begin() {
    graph.beginUpdate();
  }

  public void end() {
    graph.endUpdate();
  }
}
