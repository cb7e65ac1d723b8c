package layout.force;

import app.graph.layout.ToolContext;
import app.graph.model.EventSink;
import app.graph.model.GraphEvent;

/**
 * Listens to the original graph of a {@link ToolContext} while a layout runs on it: every change
 * there restarts the cooling of the run, so the layout takes up the change.
 */
public class Recorder implements EventSink {
  private final OrganicLayoutPipeline pipeline;
  private final ToolContext context;

  public Recorder(OrganicLayoutPipeline pipeline, ToolContext context) {
    this.pipeline = pipeline;
    this.context = context;
  }

  public void dispatchEvent(GraphEvent event) {
    ForceLayout layout = pipeline.editor();
    // Only changes of the context's original graph count; prepare is queued, so it runs at the
    // start of the next round.
    if (layout != null && event.getGraph() == context.getGraph()) {
      layout.enqueue(pipeline::prepare);
    }
  }
}
