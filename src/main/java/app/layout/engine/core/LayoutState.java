package app.layout.engine.core;

import app.graph.layout.Graph2;
import app.graph.model.Node2;

import java.util.HashMap;

/**
 * The state of a run of the force engine: the position and room of every node, the pull each
 * node felt so far, and the number of rounds done.
 */
public class LayoutState {
  private final Graph2 graph;
  /**
   * Keyed by node; weight and nodeState give null for a node that was not in the graph when the
   * state was made.
   */
  final HashMap<Node2, NodeState> states = new HashMap<>();
  final HashMap<Node2, Placement> weights = new HashMap<>();
  int count;

  LayoutState(Graph2 graph) {
    this.graph = graph;
    for (Node2 v : graph.getNodeArray()) {
      NodeState s = new NodeState();
      s.x = graph.getCenterX(v);
      s.y = graph.getCenterY(v);
      // The room is half the larger side, so a 40 x 20 node gets radius 20.
      s.radius = Math.max(graph.getWidth(v), graph.getHeight(v)) / 2;
      states.put(v, s);
      weights.put(v, new Placement());
    }
  }

  public Graph2 getGraph() {
    return graph;
  }

  /** The number of rounds done. */
  public int getCount() {
    return count;
  }

  /** The pull the node felt, summed over the rounds done. */
  public Placement weight(Object node) {
    return weights.get(node);
  }

  public NodeState nodeState(Object node) {
    return states.get(node);
  }

  /** Where a node is and how much room it needs around its centre. */
  public static class NodeState {
    double x;
    double y;
    double radius;

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    /** Moves the node centre to x, y; z is not used in the plane. */
    public void translate(double x, double y, double z) {
      this.x = x;
      this.y = y;
    }

    public void setRadius(double radius) {
      this.radius = radius;
    }

    /**
     * Size is a diameter: setSize(30) gives radius 15.
     */
    public void setSize(double size) {
      radius = size / 2;
    }
  }
}
