package app.layout.planar;

/**
 * A group of changes to a planar embedding: the graph hears them as one update, and the faces are
 * found again when the group is finished.
 */
public class Partition {
  private final GraphContext context;

  public Partition(GraphContext context) {
    this.context = context;
  }

  public void start() {
    context.graph().beginUpdate();
  }

  /**
   * The faces are found again only after endUpdate, once every change of the group is in.
   */
  public void finish() {
    context.graph().endUpdate();
    context.refresh();
  }
}
