package app.layout.engine;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

/**
 * A spring embedder: every edge is a spring of the given stiffness that keeps the free room
 * between its end nodes between minimum and maximum, and all nodes push each other apart with the
 * given repulsion. Damped runs shrink the moves round by round; symmetric springs move both end
 * nodes, others only the target.
 */
public class ForceSettings {
  /**
   * Every run does all 200 rounds; there is no early stop.
   */
  private static final int ROUNDS = 200;
  private double stiffness = 0.5;
  private boolean damped;
  private boolean symmetric;
  private double repulsion = 1.0;
  private double minimum;
  private double maximum;
  private boolean fromScratch;

  public void setStiffness(double stiffness) {
    this.stiffness = stiffness;
  }

  public void setDamped(boolean damped) {
    this.damped = damped;
  }

  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }

  public void setRepulsion(double repulsion) {
    this.repulsion = repulsion;
  }

  public void setMinimum(double minimum) {
    this.minimum = minimum;
  }

  public void setMaximum(double maximum) {
    this.maximum = maximum;
  }

  /** Makes the next run start from nodes spread on a circle instead of their current places. */
  public void reset() {
    fromScratch = true;
  }

  public void apply(Graph2 graph) {
    Node2[] nodes = graph.getNodeArray();
    int n = nodes.length;
    double[] x = new double[n];
    double[] y = new double[n];
    double[] r = new double[n];
    double room = 0;
    for (int i = 0; i < n; i++) {
      r[i] = Math.max(graph.getWidth(nodes[i]), graph.getHeight(nodes[i])) / 2;
      // The start circle's circumference is the sum of node diameters plus maximum per node. Two
      // nodes of width 20 with maximum 10 give room 60 and a radius of about 9.5.
      room += 2 * r[i] + maximum;
    }
    for (int i = 0; i < n; i++) {
      double a = 2 * Math.PI * i / n;
      x[i] = fromScratch ? Math.cos(a) * room / (2 * Math.PI) : graph.getCenterX(nodes[i]);
      y[i] = fromScratch ? Math.sin(a) * room / (2 * Math.PI) : graph.getCenterY(nodes[i]);
    }
    // Only the next run starts from the circle; later runs start from the current centres.
    fromScratch = false;
    for (int k = 0; k < ROUNDS; k++) {
      // Fresh arrays each round, so all moves of a round come from the positions at its start.
      double[] dx = new double[n];
      double[] dy = new double[n];
      for (int i = 0; i < n; i++) {
        for (int j = i + 1; j < n; j++) {
          double ex = x[i] - x[j];
          double ey = y[i] - y[j];
          double d = Math.max(1e-3, Math.hypot(ex, ey));
          double want = r[i] + r[j] + maximum;
          // With want 30, distance 30, repulsion 1 and 3 nodes, the push is 10.
          double push = repulsion * want * want / d / n;
          dx[i] += ex / d * push;
          dy[i] += ey / d * push;
          dx[j] -= ex / d * push;
          dy[j] -= ey / d * push;
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        int s = e.source().index();
        // Node indices serve as array positions, so they must match the order of getNodeArray.
        int t = e.target().index();
        double ex = x[t] - x[s];
        double ey = y[t] - y[s];
        double d = Math.max(1e-3, Math.hypot(ex, ey));
        double gap = d - r[s] - r[t];
        // Stretch is negative below minimum, positive above maximum and zero between. A gap of 40
        // with maximum 30 gives 10.
        double stretch = gap < minimum ? gap - minimum : gap > maximum ? gap - maximum : 0;
        double pull = stiffness * stretch;
        // Symmetric springs give half the pull to each end; otherwise the target takes all of it.
        if (symmetric) {
          dx[s] += ex / d * pull / 2;
          dy[s] += ey / d * pull / 2;
          pull /= 2;
        }
        dx[t] -= ex / d * pull;
        dy[t] -= ey / d * pull;
      }
      // Damping scales moves from 1 in the first round down to 1/200 in the last.
      double cool = damped ? 1.0 - (double) k / ROUNDS : 1.0;
      for (int i = 0; i < n; i++) {
        x[i] += dx[i] * cool;
        y[i] += dy[i] * cool;
      }
    }
    for (int i = 0; i < n; i++) graph.setCenter(nodes[i], x[i], y[i]);
  }
}
