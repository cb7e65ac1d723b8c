package layout.force;

import app.graph.model.Node2;

/**
 * The state of one node during a force-directed run: center, size, the force of the current round
 * and the velocity it keeps from the last one.
 */
public class ForceNode {
  final Node2 node;
  double x, y, width, height;
  double fx, fy, vx, vy;
  /** Share of the force the node resists, within [0,1]; 1 keeps it in place. */
  double mass;
  /** Factor on the repulsion the node takes part in. */
  double charge = 1;
  /** Share of the last velocity carried into the next round. */
  double inertia;
  /** Share of the velocity lost every round. */
  double friction;
  /** The distance the node moved in the last round. */
  double lastMove;

  ForceNode(Node2 node, double x, double y, double width, double height) {
    this.node = node;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /** Half the diagonal of the node's box. */
  double radius() {
    // For a 30 by 40 box this is 25.
    return 0.5 * Math.sqrt(width * width + height * height);
  }

  public void setMass(double mass) {
    // Clamped so the factor 1 - mass in move() stays within [0,1].
    this.mass = Math.max(0, Math.min(1, mass));
  }

  /** The distance the node moved in the last round. */
  public double getLastMove() {
    return lastMove;
  }
}
