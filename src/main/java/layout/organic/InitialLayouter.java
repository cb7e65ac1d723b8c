package layout.organic;

import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.layout.grouping.EdgeReinsertingLayouter;
import app.layout.grouping.GraphTester;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;

/**
 * The first placement of an organic layout. Each connected component grows outwards from its root
 * (the node of highest degree) in rings: the unplaced neighbours of a node go on a circle around it
 * at the edge length, facing away from where the node was reached from. A few rounds then push
 * apart nodes closer than the minimum distance and pull in edges longer than the edge length plus
 * the maximum distance. Components are put side by side. Nodes outside the subset of
 * {@link OrganicLayouter#SPHERE_OF_ACTION_NODES_KEY} keep their places and the others grow from
 * them.
 */
public class InitialLayouter implements Core {
  private boolean enabled;
  private boolean fixedRoot;
  private boolean deterministic;
  private boolean randomized;
  private int edgeLength;
  private int minDistance;
  private int maxDistance;
  private int iterations;
  private EdgeReinsertingLayouter edgeReinserter;

  public InitialLayouter() {
    reset();
  }

  /** Restores the defaults. */
  public void reset() {
    enabled = true;
    fixedRoot = false;
    edgeLength = 40;
    minDistance = 10;
    maxDistance = 30;
    iterations = 15;
    edgeReinserter = null;
  }

  /** Whether the root of the first component keeps its place. */
  public void setFixedRoot(boolean fixedRoot) {
    this.fixedRoot = fixedRoot;
  }

  /** The stage that, in a grouped graph, ties every node to its group node during the placement. */
  public void setEdgeReinserter(EdgeReinsertingLayouter edgeReinserter) {
    this.edgeReinserter = edgeReinserter;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setEdgeLength(int edgeLength) {
    this.edgeLength = edgeLength;
  }

  public void setDeterministic(boolean deterministic) {
    this.deterministic = deterministic;
  }

  /** Whether the angles of the rings are varied at random. */
  public void setRandomized(boolean randomized) {
    this.randomized = randomized;
  }

  public void setMinDistance(int minDistance) {
    this.minDistance = minDistance;
  }

  public void setMaxDistance(int maxDistance) {
    this.maxDistance = maxDistance;
  }

  public void setIterations(int iterations) {
    this.iterations = iterations;
  }

  public boolean canLayout(Graph2 graph) {
    return graph != null;
  }

  public void doLayout(Graph2 graph) {
    // A disabled layouter or an empty graph leaves every node where it is.
    if (!enabled || graph.isEmpty()) {
      return;
    }
    Core placer = new Core() {
      public boolean canLayout(Graph2 g) {
        return true;
      }

      public void doLayout(Graph2 g) {
        place(g);
      }
    };
    if (edgeReinserter != null && GraphTester.isGrouped(graph)) {
      edgeReinserter.setCore(placer);
      edgeReinserter.doLayout(graph);
    } else {
      placer.doLayout(graph);
    }
  }

  private void place(Graph2 graph) {
    // A fixed seed makes deterministic runs repeat.
    Random random = deterministic ? new Random(42L) : new Random();
    BoolDataProvider subset = graph.getDataProvider(OrganicLayouter.SPHERE_OF_ACTION_NODES_KEY);
    Node2[] nodes = graph.getNodeArray();
    IdentityHashMap<Node2, Node2> from = new IdentityHashMap<>();
    List<Node2> movable = new ArrayList<>();
    double nextX = 0;
    boolean first = true;
    for (Node2 start : nodes) {
      // from marks nodes placed in earlier components, so each component is handled once.
      if (from.containsKey(start)) {
        continue;
      }
      // the component of start, in breadth-first order
      List<Node2> component = new ArrayList<>();
      ArrayDeque<Node2> queue = new ArrayDeque<>();
      IdentityHashMap<Node2, Boolean> seen = new IdentityHashMap<>();
      queue.add(start);
      seen.put(start, true);
      while (!queue.isEmpty()) {
        Node2 v = queue.poll();
        component.add(v);
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node2 w = ec.edge().opposite(v);
          // put returns null only on the first visit.
          if (seen.put(w, true) == null) {
            queue.add(w);
          }
        }
      }
      // the fixed nodes are the roots; without any, the node of highest degree
      queue.clear();
      for (Node2 v : component) {
        if (subset != null && !subset.getBool(v)) {
          queue.add(v);
          // A fixed node is its own parent, so it spreads its children over a full circle. It
          // never enters movable, so relax never moves it.
          from.put(v, v);
        }
      }
      boolean anchored = !queue.isEmpty();
      if (!anchored) {
        Node2 root = component.get(0);
        for (Node2 v : component) {
          if (v.degree() > root.degree()) {
            root = v;
          }
        }
        // With fixedRoot, the first free component's root keeps its place and stays out of
        // movable.
        if (!(first && fixedRoot)) {
          graph.setCenter(root, 0, 0);
          movable.add(root);
        }
        queue.add(root);
        from.put(root, root);
      }
      while (!queue.isEmpty()) {
        Node2 v = queue.poll();
        List<Node2> children = new ArrayList<>();
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node2 w = ec.edge().opposite(v);
          // from also marks placed nodes, so a node becomes the child of the first node that
          // reaches it.
          if (!from.containsKey(w)) {
            from.put(w, v);
            children.add(w);
            queue.add(w);
          }
        }
        Node2 parent = from.get(v);
        // A root spreads its children over the full circle, and any other node over the half
        // circle facing away from its parent.
        double span = parent == v ? 2 * Math.PI : Math.PI;
        double base = parent == v ? 0
            : Math.atan2(graph.getCenterY(v) - graph.getCenterY(parent), graph.getCenterX(v) - graph.getCenterX(parent)) - span / 2;
        if (randomized) {
          // The random shift is at most one child's slot.
          base += random.nextDouble() * span / Math.max(1, children.size());
        }
        for (int i = 0; i < children.size(); i++) {
          Node2 w = children.get(i);
          // The half slot centres each child in its slot: two children over π from -π/2 sit at
          // -π/4 and π/4. Around a root, four children sit at 0, π/2, π and 3π/2.
          double angle = base + span * (i + (parent == v ? 0 : 0.5)) / children.size();
          // Adding both radii makes the edge length the gap between the nodes' bounding circles.
          double r = edgeLength + radius(graph, v) + radius(graph, w);
          graph.setCenter(w, graph.getCenterX(v) + r * Math.cos(angle), graph.getCenterY(v) + r * Math.sin(angle));
          movable.add(w);
        }
      }
      // Components with fixed nodes keep their coordinates, take no part in the row and leave
      // nextX unchanged.
      if (!anchored) {
        if (!(first && fixedRoot)) {
          double minX = Double.MAX_VALUE;
          for (Node2 v : component) {
            minX = Math.min(minX, graph.getX(v));
          }
          for (Node2 v : component) {
            // Moves the component so its leftmost node starts at nextX.
            graph.setLocation(v, graph.getX(v) - minX + nextX, graph.getY(v));
          }
        }
        for (Node2 v : component) {
          // The next component starts one edge length right of this one, including a first
          // component whose root stayed in place.
          nextX = Math.max(nextX, graph.getX(v) + graph.getWidth(v) + edgeLength);
        }
        first = false;
      }
    }
    // Relax sees all nodes, but only those in movable change place.
    relax(graph, movable);
  }

  /** Pushes apart nodes that are too close and pulls in edges that are too long. */
  private void relax(Graph2 graph, List<Node2> movable) {
    IdentityHashMap<Node2, Boolean> moves = new IdentityHashMap<>();
    for (Node2 v : movable) {
      moves.put(v, true);
    }
    Node2[] nodes = graph.getNodeArray();
    for (int it = 0; it < iterations; it++) {
      for (int i = 0; i < nodes.length; i++) {
        for (int j = i + 1; j < nodes.length; j++) {
          Node2 a = nodes[i], b = nodes[j];
          double dx = graph.getCenterX(b) - graph.getCenterX(a), dy = graph.getCenterY(b) - graph.getCenterY(a);
          // The clamp avoids division by zero. Coincident nodes have dx = dy = 0 and so get no
          // push.
          double d = Math.max(Math.sqrt(dx * dx + dy * dy), 1e-3);
          double lack = minDistance + radius(graph, a) + radius(graph, b) - d;
          if (lack > 0) {
            // The negative sign moves a away from b. Shared between two movable nodes, each moves
            // lack / 2, which closes the whole lack.
            shift(graph, moves, a, b, -lack * dx / d, -lack * dy / d);
          }
        }
      }
      for (Node2 a : nodes) {
        // Outgoing edges only, so each edge is checked once.
        for (EdgeCursor ec = a.outEdges(); ec.ok(); ec.next()) {
          Node2 b = ec.edge().target();
          double dx = graph.getCenterX(b) - graph.getCenterX(a), dy = graph.getCenterY(b) - graph.getCenterY(a);
          double d = Math.max(Math.sqrt(dx * dx + dy * dy), 1e-3);
          double excess = d - (edgeLength + maxDistance + radius(graph, a) + radius(graph, b));
          if (excess > 0) {
            // Each pass closes half the excess: two movable nodes each move a quarter of it, a
            // lone movable one half.
            shift(graph, moves, a, b, excess * dx / d / 2, excess * dy / d / 2);
          }
        }
      }
    }
  }

  /** Moves a by dx,dy and b the other way; a node that may not move leaves the whole way to the other. */
  private static void shift(Graph2 graph, IdentityHashMap<Node2, Boolean> moves, Node2 a, Node2 b, double dx, double dy) {
    boolean ma = moves.containsKey(a), mb = moves.containsKey(b);
    // Both movable take half each, one movable takes the whole move, and two fixed nodes stay.
    double fa = ma ? (mb ? 0.5 : 1) : 0, fb = mb ? (ma ? 0.5 : 1) : 0;
    graph.setCenter(a, graph.getCenterX(a) + dx * fa, graph.getCenterY(a) + dy * fa);
    graph.setCenter(b, graph.getCenterX(b) - dx * fb, graph.getCenterY(b) - dy * fb);
  }

  private static double radius(Graph2 graph, Node2 v) {
    return 0.5 * Math.max(graph.getWidth(v), graph.getHeight(v));
  }
}
