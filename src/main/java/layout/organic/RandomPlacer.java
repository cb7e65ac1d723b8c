package layout.organic;

import app.graph.layout.Graph2;
import app.graph.model.Node2;
import app.util.RandomSource;

/**
 * The final separation of an organic layout of a graph without groups: every two nodes whose boxes
 * come closer than the spacing are pushed apart, each by half, along the axis where they overlap
 * least, until no such pair is left. Nodes on the same spot part in a random direction.
 */
class RandomPlacer {
  private static final int MAX_PASSES = 1000;
  private final RandomSource random;
  private final double spacing;

  RandomPlacer(RandomSource random, double spacing) {
    this.random = random;
    this.spacing = spacing;
  }

  void doLayout(Graph2 graph) {
    Node2[] nodes = graph.getNodeArray();
    boolean moved = true;
    // A pass moves every pair that still comes too close; the loop ends after a pass with no move,
    // or after MAX_PASSES passes even if some pairs still overlap.
    for (int pass = 0; moved && pass < MAX_PASSES; pass++) {
      moved = false;
      for (int i = 0; i < nodes.length; i++) {
        for (int j = i + 1; j < nodes.length; j++) {
          Node2 a = nodes[i], b = nodes[j];
          double dx = graph.getCenterX(b) - graph.getCenterX(a);
          double dy = graph.getCenterY(b) - graph.getCenterY(a);
          // How far the two boxes plus the spacing reach into each other along x: widths 20 and
          // 30, spacing 10 and dx 20 give 25 + 10 - 20 = 15.
          double px = (graph.getWidth(a) + graph.getWidth(b)) / 2 + spacing - Math.abs(dx);
          double py = (graph.getHeight(a) + graph.getHeight(b)) / 2 + spacing - Math.abs(dy);
          // A pair clear on either axis, within the tolerance, needs no push.
          if (px <= 1e-6 || py <= 1e-6) {
            continue;
          }
          // Coincident centres give no direction to push along, so a random unit vector stands in
          // for dx and dy.
          if (dx == 0 && dy == 0) {
            double angle = random.nextDouble() * 2 * Math.PI;
            dx = Math.cos(angle);
            dy = Math.sin(angle);
          }
          // a little more than half each, so rounding never leaves a pair just touching
          double mx = 0, my = 0;
          // Push along x when x overlaps less and the centres differ in x, or whenever the centres
          // share y.
          if ((px < py && dx != 0) || dy == 0) {
            mx = Math.signum(dx) * (px / 2 + 1e-3);
          } else {
            my = Math.signum(dy) * (py / 2 + 1e-3);
          }
          graph.setLocation(a, graph.getX(a) - mx, graph.getY(a) - my);
          graph.setLocation(b, graph.getX(b) + mx, graph.getY(b) + my);
          moved = true;
        }
      }
    }
  }
}
