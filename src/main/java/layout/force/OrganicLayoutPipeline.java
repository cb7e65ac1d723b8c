package layout.force;

import app.geom.Point3;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.model.Node2;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a force-directed layout through its stages: every round the stages add their forces, the
 * nodes move at most as far as the temperature allows and the stages restrict the new positions;
 * then the temperature cools. The run ends when the temperature falls below what the stages
 * accept, or at the time limit, and the node centers are written to the graph.
 */
public class OrganicLayoutPipeline implements Core, LayoutContext {
  private static final int MAX_ROUNDS = 1000;
  /**
   * From start temperature 40 to threshold 0.5 takes 86 rounds, since 40·0.95^86 < 0.5.
   */
  private static final double COOLING = 0.95;

  private final boolean randomStart;
  private final List<Stage> stages = new ArrayList<>();
  private OrganicParameters parameters;
  private LayoutCallback callback;
  private double idealLength;
  private double minDistance;
  private boolean deterministic;
  private double temperature;
  private double damping;
  private double friction;
  /**
   * Read and changed by other threads while doLayout runs; the setters copy it to a local first so
   * the check and the write use one object.
   */
  private volatile ForceLayout layout;
  private volatile boolean running;
  private long startTime;
  private long endTime;

  /**
   * @param randomStart whether the nodes start at random places instead of their current ones
   */
  public OrganicLayoutPipeline(boolean randomStart) {
    this.randomStart = randomStart;
    reset();
  }

  /** Restores the default parameters and drops the state of the last run; the stages stay. */
  public void reset() {
    // The callback, stages, deterministic flag and start choice survive a reset.
    parameters = new OrganicParameters();
    idealLength = 40;
    minDistance = 10;
    temperature = 0;
    damping = 0;
    friction = 0;
    layout = null;
  }

  public void setCallback(LayoutCallback callback) {
    this.callback = callback;
  }

  public void add(Stage stage) {
    stages.add(stage);
  }

  public List<Stage> getStages() {
    return stages;
  }

  public ForceParameters getParameters() {
    return parameters;
  }

  public double getIdealLength() {
    return idealLength;
  }

  public void setIdealLength(double idealLength) {
    this.idealLength = idealLength;
  }

  public double getMinDistance() {
    return minDistance;
  }

  public void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  public boolean isDeterministic() {
    return deterministic;
  }

  public void setDeterministic(boolean deterministic) {
    this.deterministic = deterministic;
  }

  /** The temperature a run starts with; 0 starts it at the ideal edge length. */
  public void setTemperature(double t) {
    temperature = t;
    ForceLayout l = layout;
    if (l != null) {
      // A running layout takes the new value in its next round.
      l.temperature = t;
    }
  }

  public void setDamping(double d) {
    damping = d;
    ForceLayout l = layout;
    if (l != null) {
      l.damping = d;
    }
  }

  public void setFriction(double f) {
    friction = f;
    ForceLayout l = layout;
    if (l != null) {
      l.friction = f;
    }
  }

  public boolean canLayout(Graph2 graph) {
    return graph != null;
  }

  public void doLayout(Graph2 graph) {
    ForceLayout l = new ForceLayout(graph, this, randomStart);
    // 0 means the ideal edge length, so the first rounds may move a node one edge length.
    l.temperature = temperature > 0 ? temperature : idealLength;
    l.damping = damping;
    l.friction = friction;
    layout = l;
    startTime = System.currentTimeMillis();
    // Set after the layout is published, so a caller that sees running also sees this run's
    // layout.
    running = true;
    try {
      if (callback != null) {
        callback.onPrepare(this, l);
      }
      for (Stage s : stages) {
        s.prepare(l);
      }
      // Stops at 1000 rounds, below the stop temperature or past the time limit; prepare() resets
      // the clock and so extends the run.
      for (int round = 0; round < MAX_ROUNDS && l.temperature > l.stopTemperature
          && elapsedTime() <= parameters.getTimeLimit(); round++) {
        // Queued edits run on this thread between rounds, never while forces are summed.
        l.runUpdates();
        // Stages only add to the forces, so they start from zero each round.
        l.clearForces();
        for (Stage s : stages) {
          s.step(l);
        }
        l.move();
        for (Stage s : stages) {
          s.constrain(l);
        }
        l.temperature *= COOLING;
      }
      // Before writeBack, so the stretch in Measures reaches the graph.
      for (Stage s : stages) {
        s.finish(l);
      }
      l.writeBack();
    } finally {
      // Also after an exception; the layout stays so editor() still shows the last run.
      running = false;
      endTime = System.currentTimeMillis();
    }
  }

  public boolean isRunning() {
    return running;
  }

  /** Milliseconds since the current run started, or the duration of the last run. */
  public long elapsedTime() {
    return (running ? System.currentTimeMillis() : endTime) - startTime;
  }

  /** The state of the current or last run, to change it; null before the first run. */
  public ForceLayout editor() {
    return layout;
  }

  /** Restarts the cooling of the current run and its clock, so it adapts to changes. */
  public void prepare() {
    ForceLayout l = layout;
    if (l != null && running) {
      // Only while running; this is what Recorder queues for each graph change.
      l.temperature = temperature > 0 ? temperature : idealLength;
      startTime = System.currentTimeMillis();
    }
  }

  public boolean hasNodes() {
    ForceLayout l = layout;
    return l != null && l.nodes.length > 0;
  }

  public boolean hasEdges() {
    ForceLayout l = layout;
    return l != null && l.edges.length > 0;
  }

  /** The energy of the last round: the sum of the squared forces on the nodes. */
  public double score() {
    ForceLayout l = layout;
    // The forces of the last round stay until the next round clears them.
    return l == null ? 0 : l.energy();
  }

  public ForceNode getForceNode(Node2 v) {
    ForceLayout l = layout;
    return l == null ? null : l.getNodeLayout(v);
  }

  /** The current center of the node in the run. */
  public Point3 getNodePoint(Node2 v) {
    ForceNode n = getForceNode(v);
    return n == null ? null : new Point3(n.x, n.y);
  }
}
