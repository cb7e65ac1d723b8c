package layout.force;

/**
 * A step of an {@link OrganicLayoutPipeline}. Before the run each stage prepares itself, in every
 * round it adds its forces and then restricts the moved nodes, and after the run it finishes.
 */
public abstract class Stage {

  /** Called once before the first round. */
  protected void prepare(ForceLayout layout) {
  }

  /** Adds this stage's forces to the nodes; called every round before the nodes move. */
  protected void step(ForceLayout layout) {
  }

  /** Restricts the node positions; called every round after the nodes moved. */
  protected void constrain(ForceLayout layout) {
  }

  /** Called once after the last round, before the positions are written to the graph. */
  protected void finish(ForceLayout layout) {
  }
}
