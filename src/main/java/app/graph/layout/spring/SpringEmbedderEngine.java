/*
 * Places the nodes of a graph by a force simulation. place gives each node a start position in
 * arrays indexed by node index, which doLayout then refines over initialRounds plus finalRounds
 * rounds. Each round sums a push between every pair of nodes and a pull along every edge, then
 * moves all nodes at once by at most the round's temperature. Only the final centres are written
 * to the graph.
 */
package app.graph.layout.spring;

import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

import java.util.ArrayDeque;
import java.util.Random;

/**
 * A spring embedder: edges pull their end nodes to the preferred edge length, all nodes push each
 * other apart. With smart placement each node starts beside the nodes placed before it in a
 * breadth-first walk; otherwise at a random place. The initial rounds move the nodes at a
 * temperature falling from the initial temperature (in percent of the preferred edge length),
 * the final rounds fine-tune at a low one. Deterministic runs use a fixed random seed; with node
 * sizes the preferred length counts from the node borders instead of the centres.
 */
public class SpringEmbedderEngine implements Core {
  private int preferredEdgeLength = 60;
  private int initialRounds = 20;
  private int finalRounds = 30;
  private int initialTemperature = 15;
  private boolean smartPlacement = true;
  private boolean useNodeSizes;
  private boolean deterministicMode = true;

  public int getPreferredEdgeLength() {
    return preferredEdgeLength;
  }

  public void setPreferredEdgeLength(int length) {
    preferredEdgeLength = length;
  }

  public int getInitialRounds() {
    return initialRounds;
  }

  public void setInitialRounds(int rounds) {
    initialRounds = rounds;
  }

  public int getFinalRounds() {
    return finalRounds;
  }

  public void setFinalRounds(int rounds) {
    finalRounds = rounds;
  }

  public int getInitialTemperature() {
    return initialTemperature;
  }

  public void setInitialTemperature(int temperature) {
    initialTemperature = temperature;
  }

  public void setSmartPlacement(boolean smart) {
    smartPlacement = smart;
  }

  public boolean isUseNodeSizes() {
    return useNodeSizes;
  }

  public void setUseNodeSizes(boolean use) {
    useNodeSizes = use;
  }

  public boolean isDeterministicMode() {
    return deterministicMode;
  }

  public void setDeterministicMode(boolean deterministic) {
    deterministicMode = deterministic;
  }

  public boolean canLayout(Graph2 graph) {
    return true;
  }

  public void doLayout(Graph2 graph) {
    Node2[] nodes = graph.getNodeArray();
    int n = nodes.length;
    if (n == 0) return;
    // A fixed seed makes the start positions and the nudges for coincident nodes repeat from run
    // to run.
    Random random = deterministicMode ? new Random(0) : new Random();
    double len = preferredEdgeLength;
    double[] x = new double[n];
    double[] y = new double[n];
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      // Half the diagonal of the node box, added to the preferred length so that larger nodes are
      // kept further apart.
      r[i] = useNodeSizes ? Math.hypot(graph.getWidth(nodes[i]), graph.getHeight(nodes[i])) / 2 : 0;
    }
    place(graph, nodes, x, y, random);
    int rounds = initialRounds + finalRounds;
    for (int k = 0; k < rounds; k++) {
      // With len 60, initialTemperature 15 and 20 initial rounds, the cap is 9.6 at k 0, 5.1 at k
      // 10, and 0.6 in every final round; Math.max keeps zero initial rounds from dividing by
      // zero.
      double t = k < initialRounds
          ? len * initialTemperature / 100.0 * (1 - (double) k / Math.max(1, initialRounds)) + len / 100.0
          : len / 100.0;
      // Forces are gathered fresh each round from the positions at its start, so the order of
      // nodes does not change the result of a round.
      double[] dx = new double[n];
      double[] dy = new double[n];
      for (int i = 0; i < n; i++) {
        for (int j = i + 1; j < n; j++) {
          double ex = x[i] - x[j];
          double ey = y[i] - y[j];
          double d = Math.hypot(ex, ey);
          // Coincident nodes get a random direction, which keeps the division by d finite.
          if (d < 1e-6) {
            ex = random.nextDouble() - 0.5;
            ey = random.nextDouble() - 0.5;
            d = Math.hypot(ex, ey);
          }
          double want = len + r[i] + r[j];
          // The push falls as want²/d and the pull below grows as d²/want, so for two nodes joined
          // by one edge they balance at exactly want.
          double push = want * want / d;
          dx[i] += ex / d * push;
          dy[i] += ey / d * push;
          dx[j] -= ex / d * push;
          dy[j] -= ey / d * push;
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        int s = e.source().index();
        int u = e.target().index();
        double ex = x[u] - x[s];
        double ey = y[u] - y[s];
        double d = Math.hypot(ex, ey);
        // Loops and edges whose ends coincide give no pull.
        if (d < 1e-6 || s == u) continue;
        double want = len + r[s] + r[u];
        double pull = d * d / want;
        dx[s] += ex / d * pull;
        dy[s] += ey / d * pull;
        dx[u] -= ex / d * pull;
        dy[u] -= ey / d * pull;
      }
      for (int i = 0; i < n; i++) {
        double d = Math.hypot(dx[i], dy[i]);
        if (d == 0) continue;
        // A node moves along its force, by no more than the temperature, however strong the force.
        double step = Math.min(d, t);
        x[i] += dx[i] / d * step;
        y[i] += dy[i] / d * step;
      }
    }
    // x, y and r are read both by position in nodes and by index(), so the two must agree.
    for (int i = 0; i < n; i++) graph.setCenter(nodes[i], x[i], y[i]);
  }

  private void place(Graph2 graph, Node2[] nodes, double[] x, double[] y, Random random) {
    int n = nodes.length;
    double len = preferredEdgeLength;
    if (!smartPlacement) {
      // A square of side len·√n gives about len² of area per node; for n 4 the side is 120.
      double side = len * Math.sqrt(n);
      for (int i = 0; i < n; i++) {
        x[i] = random.nextDouble() * side;
        y[i] = random.nextDouble() * side;
      }
      return;
    }
    boolean[] placed = new boolean[n];
    ArrayDeque<Node2> queue = new ArrayDeque<>();
    double nextComponentX = 0;
    // Each unplaced node starts a breadth-first walk over one connected part of the graph.
    for (Node2 start : nodes) {
      if (placed[start.index()]) continue;
      placed[start.index()] = true;
      x[start.index()] = nextComponentX;
      y[start.index()] = 0;
      queue.add(start);
      double right = nextComponentX;
      while (!queue.isEmpty()) {
        Node2 v = queue.poll();
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node2 w = ec.edge().opposite(v);
          if (placed[w.index()]) continue;
          // w is marked before its own position is set, so the barycentre below skips it; v is
          // always placed, so count is at least 1.
          placed[w.index()] = true;
          // beside the placed neighbours' barycentre, one preferred length away in a random direction
          double bx = 0, by = 0;
          int count = 0;
          for (EdgeCursor wc = w.edges(); wc.ok(); wc.next()) {
            Node2 o = wc.edge().opposite(w);
            if (placed[o.index()] && o != w) {
              bx += x[o.index()];
              by += y[o.index()];
              count++;
            }
          }
          double a = random.nextDouble() * 2 * Math.PI;
          x[w.index()] = bx / count + Math.cos(a) * len;
          y[w.index()] = by / count + Math.sin(a) * len;
          right = Math.max(right, x[w.index()]);
          queue.add(w);
        }
      }
      // The next part starts two preferred lengths right of the rightmost node placed so far; with
      // right 150 and len 60 it starts at x 270.
      nextComponentX = right + 2 * len;
    }
  }
}
