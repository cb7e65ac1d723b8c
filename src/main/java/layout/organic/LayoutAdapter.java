package layout.organic;

import app.geom.Point3;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.ToolContext;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import layout.force.ForceModel;
import layout.force.ForceNode;
import layout.force.GraphAccessor;
import layout.force.OrganicLayoutPipeline;
import layout.force.Recorder;
import layout.force.Scheduler;
import layout.force.Scoring;
import layout.force.SimpleAccessor;
import layout.force.Stage;

/**
 * Runs a force pipeline as a Core layout. reverse, evaluate and commit act only while the
 * pipeline runs and doLayout is in progress.
 */
public class LayoutAdapter implements Core {

  private OrganicLayoutPipeline pipeline;
  private Scheduler scheduler;
  private boolean recording;
  private OutputRestriction restriction = OutputRestriction.NONE;
  private Graph2 currentGraph;
  private Scoring.Reverser reverser;
  private Scoring.Measurer measurer;

  public LayoutAdapter() {
    pipeline = new OrganicLayoutPipeline(false);
    scheduler = new Scheduler();
    pipeline.add(scheduler);
    pipeline.add(new ForceModel());
  }

  public boolean isRecording() {
    return recording;
  }
  public void setRecording(boolean recording) {
    // Takes effect on the next doLayout.
    this.recording = recording;
  }

  public boolean canLayout(Graph2 graph) {
    return pipeline.canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    // Bound only for the duration of doLayout and cleared in finally.
    currentGraph = graph;
    Recorder recorder = null;
    Stage accessor;
    if(graph instanceof ToolContext) {
      ToolContext context = (ToolContext) graph;
      app.graph.model.Graph2 g = context.getGraph();
      // Recording needs both the flag and an underlying graph; otherwise the run goes
      // unrecorded.
      if (recording && g != null) {
        recorder = new Recorder(pipeline, context);
        g.addEventSink(recorder);
      }
      // ToolContext graphs get a GraphAccessor bound to this pipeline; any other graph gets a
      // SimpleAccessor. Either is on the pipeline for this run only.
      accessor = new GraphAccessor(pipeline);
    } else {
      accessor = new SimpleAccessor();
    }
    pipeline.add(accessor);
    try {
      // The restriction configures the pipeline first, then the graph, so both are in place before
      // the run starts.
      restriction.apply(pipeline);
      restriction.applyToGraph(pipeline, graph);
      pipeline.doLayout(graph);
      restriction.resetGraph(pipeline, graph);
    }
    finally {
      // Removal sits in finally so neither the accessor nor the recorder stays attached once
      // doLayout returns or throws.
      pipeline.getStages().remove(accessor);
      if(recorder != null) {
        ((ToolContext) graph).getGraph().removeEventSink(recorder);
        recorder=null;
      }
      currentGraph = null;
      reverser = null;
      measurer = null;
    }
  }

  public void reverse() {
    if(!pipeline.isRunning() || currentGraph == null) {
      return;
    }
    // Created once per doLayout and cached, so later calls in the same run reuse it with the
    // pipeline and graph it was built with.
    if (reverser == null) {
      reverser = new Scoring.Reverser(pipeline, currentGraph);
    }
    reverser.reverse();
  }

  public double evaluate(double dx, double dy) {
    if(!pipeline.isRunning() || currentGraph == null) {
      // Without a running layout the score is 0.0.
      return 0.0;
    }
    if (measurer == null) {
      measurer = new Scoring.Measurer(pipeline, currentGraph);
    }
    return measurer.evaluate(dx, dy);
  }


  public void reset() {
    pipeline.reset();
  }

  public long getElapsedTime() {
    return pipeline.elapsedTime();
  }

  public void enqueue(Runnable update) {
    pipeline.editor().enqueue(update);
  }

  public void prepare() {
    pipeline.prepare();
  }

  public boolean hasNodes() {
    return pipeline.hasNodes();
  }

  public boolean hasEdges() {
    return pipeline.hasEdges();
  }

  public boolean isRunning() {
    return pipeline.isRunning();
  }

  public double getScore() {
    return pipeline.score();
  }

  public void setTemperature(double t) {
    pipeline.setTemperature(t);
  }

  public void setDamping(double d) {
    pipeline.setDamping(d);
  }

  public void setFriction(double f) {
    pipeline.setFriction(f);
  }

  public void setEdgeLength(Edge2 edge, double length) {
    pipeline.editor().setEdgeLength(edge, length);
  }

  public void setNodeSize(Node2 node, double size) {
    pipeline.editor().setNodeSize(node, size);
  }

  public void setNodePosition(Node2 node, double x, double y) {
    pipeline.editor().setNodePosition(node, x, y);
  }

  public void setNodeMass(Node2 node, double mass) {
    pipeline.editor().setNodeMass(node, mass);
  }

  public void setNodeCharge(Node2 node, double charge) {
    pipeline.editor().setNodeCharge(node, charge);
  }

  public double getNodeLastMove(Node2 node) {
    ForceNode fn = pipeline.getForceNode(node);
    if (fn == null) {
      // Nodes without a force node read as 0.0.
      return 0.0;
    }
    return fn.getLastMove();
  }

  public void setNodeInertia(Node2 node, double inertia) {
    pipeline.editor().setNodeInertia(node, inertia);
  }

  public void setNodeFriction(Node2 node, double friction) {
    pipeline.editor().setNodeFriction(node, friction);
  }

  public Point3 getNodePoint(Node2 node) {
    return pipeline.getNodePoint(node);
  }

  public double getNodeX(Node2 node) {
    return pipeline.getNodePoint(node).getX();
  }

  public double getNodeY(Node2 node) {
    return pipeline.getNodePoint(node).getY();
  }

  public void setDelay(long delay) {
    scheduler.setDelay(delay);
  }

  public void setSpeed(double speed) {
    scheduler.setSpeed(speed);
  }

  public long getDelay() {
    return scheduler.getDelay();
  }

  public double getTime() {
    return scheduler.getTime();
  }


  /**
   * The commit is queued on the pipeline's editor, not run at once. Throws IllegalStateException
   * if the bound graph is not a ToolContext.
   */
  public void commit() {
    if(!isRunning() || currentGraph == null) {
      return;
    }
    if(!(currentGraph instanceof ToolContext)) {
      throw new IllegalStateException("The given graph is not an instance of CopiedGraphLayout");
    }
    final ToolContext context = (ToolContext) currentGraph;
    pipeline.editor().enqueue(new Runnable() {
      @Override
      public void run() {
        context.commit();
      }
    });
  }


  public void setRestriction(OutputRestriction restriction) {
    // Takes effect on the next doLayout.
    this.restriction = restriction;
  }

  public OutputRestriction getRestriction() {
    return restriction;
  }

}
