package layout.force;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Random;

/**
 * The state of one force-directed run on a graph: a {@link ForceNode} per node, the edges with
 * their preferred lengths and the temperature that limits how far a node moves in a round. Its
 * setters and {@link #enqueue(Runnable)} let a running layout be edited.
 */
public class ForceLayout {
  final Graph2 graph;
  final ForceNode[] nodes;
  final Edge2[] edges;
  final Random random;
  final double idealLength;
  final double minDistance;
  final OrganicParameters parameters;
  double temperature;
  /** The run ends once the temperature falls below this. */
  double stopTemperature;
  double damping;
  /** Factor on the temperature as the farthest a node may move in a round. */
  double speed = 1;
  double friction;
  /**
   * Keyed by identity, so equal but distinct nodes stay apart.
   */
  private final IdentityHashMap<Node2, ForceNode> map = new IdentityHashMap<>();
  private final IdentityHashMap<Edge2, Double> edgeLengths = new IdentityHashMap<>();
  /**
   * Filled from other threads through enqueue and drained by the run, hence the lock on it.
   */
  private final ArrayDeque<Runnable> updates = new ArrayDeque<>();

  ForceLayout(Graph2 graph, OrganicLayoutPipeline pipeline, boolean randomStart) {
    this.graph = graph;
    // A fixed seed repeats the same random start and the same tie-breaks between coinciding nodes.
    this.random = pipeline.isDeterministic() ? new Random(42L) : new Random();
    this.idealLength = pipeline.getIdealLength();
    this.minDistance = pipeline.getMinDistance();
    this.parameters = (OrganicParameters) pipeline.getParameters();
    Node2[] vs = graph.getNodeArray();
    nodes = new ForceNode[vs.length];
    // Side of the square for random starts; for 8 nodes and ideal length 40 it is 3 * 40 = 120.
    double side = Math.sqrt(vs.length + 1) * idealLength;
    for (int i = 0; i < vs.length; i++) {
      Node2 v = vs[i];
      double x = randomStart ? random.nextDouble() * side : graph.getCenterX(v);
      double y = randomStart ? random.nextDouble() * side : graph.getCenterY(v);
      nodes[i] = new ForceNode(v, x, y, graph.getWidth(v), graph.getHeight(v));
      map.put(v, nodes[i]);
    }
    edges = graph.edgeArray();
  }

  public Graph2 getGraph() {
    return graph;
  }

  /** The run state of the node, null for a node that is not part of the run. */
  public ForceNode getNodeLayout(Node2 v) {
    return map.get(v);
  }

  /** The preferred length of the edge: the one set for it or the ideal length. */
  double edgeLength(Edge2 e) {
    Double l = edgeLengths.get(e);
    return l != null ? l : idealLength;
  }

  /** Runs the update before the next round. */
  public void enqueue(Runnable update) {
    synchronized (updates) {
      updates.add(update);
    }
  }

  void runUpdates() {
    while (true) {
      Runnable r;
      // Only the poll is locked, so an update may enqueue more; those run in the same call.
      synchronized (updates) {
        r = updates.poll();
      }
      if (r == null) {
        return;
      }
      r.run();
    }
  }

  public void setEdgeLength(Edge2 e, double length) {
    edgeLengths.put(e, length);
  }

  /** Gives the node a square box of the given side. */
  public void setNodeSize(Node2 v, double size) {
    // The setters throw a NullPointerException for a node that is not part of the run.
    ForceNode n = map.get(v);
    n.width = size;
    n.height = size;
  }

  public void setNodePosition(Node2 v, double x, double y) {
    ForceNode n = map.get(v);
    n.x = x;
    n.y = y;
  }

  public void setNodeMass(Node2 v, double mass) {
    map.get(v).setMass(mass);
  }

  public void setNodeCharge(Node2 v, double charge) {
    map.get(v).charge = charge;
  }

  public void setNodeInertia(Node2 v, double inertia) {
    map.get(v).inertia = inertia;
  }

  public void setNodeFriction(Node2 v, double friction) {
    map.get(v).friction = friction;
  }

  void clearForces() {
    for (ForceNode n : nodes) {
      n.fx = 0;
      n.fy = 0;
    }
  }

  /**
   * Moves every node by its velocity: the kept share of the last one plus the force it does not
   * resist, slowed by friction and damping and limited by the temperature.
   * @return the largest distance a node moved
   */
  double move() {
    double max = 0;
    for (ForceNode n : nodes) {
      // Clamped at 0, so friction and damping summing past 1 stop the node instead of reversing
      // it.
      double keep = Math.max(0, 1 - n.friction - friction - damping);
      // Mass 0 takes the whole force, mass 1 none; e.g. inertia 0, mass 0, fx 3, keep 1 gives vx
      // 3.
      n.vx = (n.vx * n.inertia + n.fx * (1 - n.mass)) * keep;
      n.vy = (n.vy * n.inertia + n.fy * (1 - n.mass)) * keep;
      double len = Math.sqrt(n.vx * n.vx + n.vy * n.vy);
      // The cap keeps the direction and shortens the step; lastMove records the capped length.
      double cap = temperature * speed;
      if (len > cap) {
        n.vx *= cap / len;
        n.vy *= cap / len;
        len = cap;
      }
      n.x += n.vx;
      n.y += n.vy;
      n.lastMove = len;
      max = Math.max(max, len);
    }
    return max;
  }

  /** The energy of the current state: the sum of the squared forces. */
  double energy() {
    double sum = 0;
    for (ForceNode n : nodes) {
      sum += n.fx * n.fx + n.fy * n.fy;
    }
    return sum;
  }

  void writeBack() {
    for (ForceNode n : nodes) {
      graph.setCenter(n.node, n.x, n.y);
    }
  }
}
