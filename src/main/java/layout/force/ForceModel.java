package layout.force;

import app.graph.model.Edge2;

/**
 * The forces of an organic layout: every two nodes repel each other, every edge pulls its ends
 * together towards its preferred length, and the compactness pulls all nodes towards their
 * center. Distances are taken between the node boxes, so large nodes keep apart.
 */
public class ForceModel extends Stage {
  private double compactness = 0.5;
  private double springLength = 1;
  private double threshold = 0.5;

  /**
   * Sets the compactness within [0,1]: it sets the pull towards the center and the spring length,
   * from 1.5 times the ideal edge length at 0 to half of it at 1.
   */
  public void setCompactness(double compactness) {
    this.compactness = compactness;
    // Overrides any spring length set before; setSpringLength afterwards overrides this.
    springLength = 1.5 - compactness;
  }

  /** The rest length of the edges as a multiple of the ideal edge length. */
  public double getSpringLength() {
    return springLength;
  }

  public void setSpringLength(double springLength) {
    this.springLength = springLength;
  }

  /** The temperature below which the nodes count as settled and the run ends. */
  public double getThreshold() {
    return threshold;
  }

  /** Whether the node is moved by this model and acts on the others. */
  protected boolean takesPart(ForceNode n) {
    return true;
  }

  @Override
  protected void prepare(ForceLayout layout) {
    // Only raises the stop temperature, so the strictest stage's threshold decides.
    layout.stopTemperature = Math.max(layout.stopTemperature, threshold);
  }

  @Override
  protected void step(ForceLayout layout) {
    ForceNode[] ns = layout.nodes;
    double k = layout.idealLength * springLength;
    double rf = layout.parameters.getRepulsionFactor();
    double af = layout.parameters.getAttractionFactor();
    double cx = 0, cy = 0;
    int count = 0;
    for (int i = 0; i < ns.length; i++) {
      ForceNode a = ns[i];
      if (!takesPart(a)) {
        continue;
      }
      cx += a.x;
      cy += a.y;
      count++;
      for (int j = i + 1; j < ns.length; j++) {
        ForceNode b = ns[j];
        if (!takesPart(b)) {
          continue;
        }
        double dx = b.x - a.x, dy = b.y - a.y;
        double d = Math.sqrt(dx * dx + dy * dy);
        // Coinciding nodes get a random unit direction, otherwise no force could separate them.
        if (d < 1e-6) {
          double angle = layout.random.nextDouble() * 2 * Math.PI;
          dx = Math.cos(angle);
          dy = Math.sin(angle);
          d = 1;
        }
        // At least 1, so overlapping or touching boxes repel strongly without dividing by zero.
        double gap = Math.max(d - a.radius() - b.radius(), 1);
        // Divided by d since dx,dy are not unit length; the size is rf·charges·k²/gap, e.g. k 40
        // and gap 40 give 40.
        double f = rf * a.charge * b.charge * k * k / gap / d;
        a.fx -= f * dx;
        a.fy -= f * dy;
        b.fx += f * dx;
        b.fy += f * dy;
      }
    }
    for (Edge2 e : layout.edges) {
      ForceNode a = layout.getNodeLayout(e.source()), b = layout.getNodeLayout(e.target());
      // Self-loops and edges to nodes outside the run or the model are skipped.
      if (a == null || b == null || a == b || !takesPart(a) || !takesPart(b)) {
        continue;
      }
      double dx = b.x - a.x, dy = b.y - a.y;
      double d = Math.sqrt(dx * dx + dy * dy);
      if (d < 1e-6) {
        continue;
      }
      // Overlapping boxes give gap 0 and no pull.
      double gap = Math.max(d - a.radius() - b.radius(), 0);
      // The size grows with the square of the gap; gap 60, preferred length 40 and spring length 1
      // give 90.
      double f = af * gap * gap / (layout.edgeLength(e) * springLength) / d;
      a.fx += f * dx;
      a.fy += f * dy;
      b.fx -= f * dx;
      b.fy -= f * dy;
    }
    if (count > 0 && compactness > 0) {
      cx /= count;
      cy /= count;
      for (ForceNode n : ns) {
        if (takesPart(n)) {
          // 0.1 times the compactness per unit of distance from the center of the participating
          // nodes.
          n.fx += af * compactness * 0.1 * (cx - n.x);
          n.fy += af * compactness * 0.1 * (cy - n.y);
        }
      }
    }
  }
}
