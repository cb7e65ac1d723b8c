package app.layout.engine.core;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

import java.util.ArrayList;

/**
 * Runs the force engine on a graph: nodes push each other apart, edges pull their ends together,
 * the animated pulls draw nodes to their rings; moves shrink round by round until the layout
 * settles or the budget of the ordering is spent. The node centres are written back at the end.
 */
public class ToolContext {
  private final boolean verbose;
  private LayoutSettings settings = new LayoutSettings();
  private Ordering ordering = new Ordering();
  private boolean circular;
  private final ArrayList<Modifier> modifiers = new ArrayList<>();
  private final ArrayList<Animator> animators = new ArrayList<>();
  private Modifier stepper;
  private double start;
  private double end;
  private Graph2 graph;

  /** Verbose runs report their rounds on the standard error stream. */
  public ToolContext(boolean verbose) {
    this.verbose = verbose;
  }

  public void setSettings(LayoutSettings settings) {
    this.settings = settings;
  }

  /** Keeps the centroid of the nodes at the origin, the centre of the rings. */
  public void setCircular(boolean circular) {
    this.circular = circular;
  }

  public Ordering getOrdering() {
    return ordering;
  }

  public void setOrdering(Ordering ordering) {
    this.ordering = ordering;
  }

  /** Adds a modifier that runs once on the state before the rounds. */
  public void addModifier(Modifier modifier) {
    modifiers.add(modifier);
  }

  public void addAnimator(Animator animator) {
    animators.add(animator);
  }

  /** Sets the modifier that runs after every round. */
  public void setStepper(Modifier stepper) {
    this.stepper = stepper;
  }

  /** The free room between two nodes at the start of the run. */
  public void setStart(double start) {
    this.start = start;
  }

  /** The free room between two nodes at the end of the run. */
  public void setEnd(double end) {
    this.end = end;
  }

  public void setGraph(Graph2 graph) {
    this.graph = graph;
  }

  /** Runs the engine on the graph until the given animator has done its change. */
  public void runAnimator(Animator main) {
    // The state is built fresh for each run; an earlier run carries over only through the node
    // centres in the graph.
    LayoutState state = new LayoutState(graph);
    Constraint constraint = new Constraint();
    // Modifiers run once with factor 0, before any round.
    for (Modifier m : modifiers) m.apply(constraint, state);
    Node2[] nodes = graph.getNodeArray();
    // n is at least 1 so that an empty graph does not divide by zero.
    int n = Math.max(1, nodes.length);
    // The round count is the budget per node cut by the main animator's share, and at least 1.
    // Budget 1000, 10 nodes and duration 0.5 give 50 rounds.
    int rounds = (int) Math.max(1, Math.min(Integer.MAX_VALUE, ordering.getBudget() / n * Math.min(1, main.duration)));
    // the largest move of a round starts at twice the mean room of a node and cools down
    double temperature = 0;
    // Two nodes of radius 10 with start 5 and spacing 1.5 allow first-round moves of up to 2 * 25
    // * 1.5 = 75.
    for (Node2 v : nodes) temperature += 2 * (2 * state.nodeState(v).radius + start) * settings.spacing / n;
    for (int k = 0; k < rounds; k++) {
      constraint.factor = (double) k / rounds;
      // The free room goes linearly from start to end over the rounds.
      double room = start + (end - start) * constraint.factor;
      double sizeShare = 0;
      for (Animator a : animators) {
        double v = a.valueAt(constraint.factor);
        // A size share reaches half the size when the animator reaches its end value. The last
        // size animator wins, and one with an end value of 0 is skipped.
        if (a.kind == Animator.PULL) ((PullBase) a.getTarget()).strength = v;
        else if (a.to != 0) sizeShare = ((SizeModifier) a.getTarget()).size / 2 * v / a.to;
      }
      double[] dx = new double[nodes.length];
      double[] dy = new double[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
        LayoutState.NodeState s = state.nodeState(nodes[i]);
        for (int j = i + 1; j < nodes.length; j++) {
          LayoutState.NodeState t = state.nodeState(nodes[j]);
          // A node smaller than the animated share counts as that large.
          double want = Math.max(s.radius, sizeShare) + Math.max(t.radius, sizeShare) + room;
          double ex = s.x - t.x;
          double ey = s.y - t.y;
          double d = Math.sqrt(ex * ex + ey * ey);
          if (d < 1e-6) {
            // nodes on one spot are split along a direction given by their indices
            ex = Math.cos(i + j);
            ey = Math.sin(i + j);
            d = 1e-3;
          }
          // Pairs farther apart than distance times want do not push each other.
          if (d < want * settings.distance) {
            // Want 30 at distance 30 gives a push of 15.
            double push = want * want / d / 2;
            dx[i] += ex / d * push;
            dy[i] += ey / d * push;
            dx[j] -= ex / d * push;
            dy[j] -= ey / d * push;
          }
        }
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        LayoutState.NodeState s = state.nodeState(e.source());
        LayoutState.NodeState t = state.nodeState(e.target());
        double length = (s.radius + t.radius + room) * settings.spacing;
        double ex = t.x - s.x;
        double ey = t.y - s.y;
        double d = Math.sqrt(ex * ex + ey * ey);
        // Ends on one spot pull nothing, and a length of 0 or less is skipped rather than divided
        // by.
        if (d == 0 || length <= 0) continue;
        // The pull grows with the square of the distance: d 60 with length 30 gives 60.
        double pull = d * d / length / 2;
        // Node indices serve as array positions, so they must match the order of getNodeArray.
        int si = e.source().index();
        int ti = e.target().index();
        dx[si] += ex / d * pull;
        dy[si] += ey / d * pull;
        dx[ti] -= ex / d * pull;
        dy[ti] -= ey / d * pull;
      }
      for (Animator a : animators) {
        if (a.kind != Animator.PULL) continue;
        for (int i = 0; i < nodes.length; i++) {
          Placement p = new Placement();
          ((PullBase) a.getTarget()).place(new NodeContext(nodes[i], state.nodeState(nodes[i])), constraint, p);
          dx[i] += p.dx;
          dy[i] += p.dy;
          // A node's weight sums its pull weights over all rounds and all pull animators.
          state.weight(nodes[i]).weight += p.weight;
        }
      }
      double moved = 0;
      for (int i = 0; i < nodes.length; i++) {
        LayoutState.NodeState s = state.nodeState(nodes[i]);
        double d = Math.hypot(dx[i], dy[i]);
        if (d == 0) continue;
        // No node moves farther than the temperature in one round; its direction is kept.
        double step = Math.min(d, temperature);
        s.x += dx[i] / d * step;
        s.y += dy[i] / d * step;
        moved = Math.max(moved, step);
      }
      // Recentring after the moves keeps the centroid at the origin, where the rings are centred.
      if (circular && nodes.length > 0) {
        double cx = 0, cy = 0;
        for (Node2 v : nodes) {
          cx += state.nodeState(v).x;
          cy += state.nodeState(v).y;
        }
        for (Node2 v : nodes) {
          state.nodeState(v).x -= cx / nodes.length;
          state.nodeState(v).y -= cy / nodes.length;
        }
      }
      state.count++;
      // The stepper sees the state after the moves and recentring, with the round already counted.
      if (stepper != null) stepper.apply(constraint, state);
      temperature *= 1 - ordering.coolingRate;
      if (verbose) System.err.println("round " + k + ": largest move " + moved);
      // The run stops early once the largest move falls below minDelta times (room + 2 * spacing),
      // with that factor at least 1. Room 10, spacing 1.5 and minDelta 0.03 give 0.39.
      if (moved < ordering.minDelta * Math.max(1, room + 2 * settings.spacing)) break;
    }
    // The node centres are written back only here, after the last round.
    for (Node2 v : nodes) graph.setCenter(v, state.nodeState(v).x, state.nodeState(v).y);
  }
}
