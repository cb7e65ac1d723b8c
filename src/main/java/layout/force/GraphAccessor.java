package layout.force;

import app.graph.layout.ToolContext;

/**
 * For a run on a {@link ToolContext}: after every round of its pipeline writes the node positions to
 * the copy and commits them to the original graph.
 */
public class GraphAccessor extends Stage {
  private final OrganicLayoutPipeline pipeline;

  public GraphAccessor(OrganicLayoutPipeline pipeline) {
    this.pipeline = pipeline;
  }

  @Override
  protected void constrain(ForceLayout layout) {
    // Only during a run; the final positions are written by the pipeline itself. Other graph types
    // are left alone.
    if (pipeline.isRunning() && layout.graph instanceof ToolContext) {
      layout.writeBack();
      ((ToolContext) layout.graph).commit();
    }
  }
}
