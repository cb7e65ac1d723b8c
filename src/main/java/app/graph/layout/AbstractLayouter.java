package app.graph.layout;

import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the layouters: {@link #doLayout(Graph2)} runs the enabled stages around the core
 * layout of the subclass, {@link #doLayoutCore(Graph2)}. From the outside in, the stages are the
 * label layouter; the component layouter, which lays out each connected component on its own and
 * places the components apart; the layout stage set by {@link #setLayoutStage(Base)}, which wraps
 * the rest; the parallel edge stage, which hides all but one of the edges
 * between two nodes and routes the others beside it; the self-loop stage, which takes the
 * self-loops out and routes them afterwards; and the orientation stage, which lets the core lay
 * out from top to bottom and turns the result to the layout orientation.
 */
public abstract class AbstractLayouter implements Core {
  private boolean orientationLayouterEnabled = true;
  private boolean selfLoopLayouterEnabled = true;
  private boolean parallelEdgeLayouterEnabled = true;
  private boolean componentLayouterEnabled = true;
  private boolean labelLayouterEnabled;
  private Base labelLayouter;
  private final ComponentLayouter componentLayouter = new ComponentLayouter();
  private Base layoutStage;
  private byte layoutOrientation;
  private boolean preserveIds;
  private boolean symmetric;
  private boolean randomized;
  private app.layout.grouping.GroupingPolicy grouping;
  private boolean directed;
  private final LayoutDataProviderImpl parallelEdgeLayouter = new LayoutDataProviderImpl();

  public abstract boolean canLayoutCore(Graph2 graph);

  public abstract void doLayoutCore(Graph2 graph);

  public boolean canLayout(Graph2 graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(Graph2 graph) {
    // The innermost core: the self-loop, parallel edge and orientation stages around doLayoutCore.
    Core stages = new Core() {
      public boolean canLayout(Graph2 g) {
        return canLayoutCore(g);
      }

      public void doLayout(Graph2 g) {
        runStages(g);
      }
    };
    Core core = stages;
    // The stage's core is set again on every call, so changing the subclass stages takes effect.
    if (layoutStage != null) {
      layoutStage.setCore(stages);
      core = layoutStage;
    }
    if (componentLayouterEnabled) {
      componentLayouter.setCore(core);
      core = componentLayouter;
    }
    // The label layouter's previous core is restored in finally, so it works the same when used
    // elsewhere.
    if (labelLayouterEnabled && labelLayouter != null) {
      Core previous = labelLayouter.getCore();
      labelLayouter.setCore(core);
      try {
        labelLayouter.doLayout(graph);
      } finally {
        labelLayouter.setCore(previous);
      }
    } else {
      core.doLayout(graph);
    }
  }

  private void runStages(Graph2 graph) {
    List<Edge2> loops = new ArrayList<>();
    // Self-loops go out first, so the parallel edge stage never sees them.
    if (selfLoopLayouterEnabled) {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (ec.edge().isLoop()) loops.add(ec.edge());
      }
      for (Edge2 e : loops) graph.removeEdge(e);
    }
    List<Edge2[]> parallels = new ArrayList<>();
    if (parallelEdgeLayouterEnabled) {
      java.util.HashMap<List<Node2>, Edge2> first = new java.util.HashMap<>();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        // Undirected keys are ordered by node index, so a→b and b→a share a key. Directed keys
        // keep the direction.
        boolean up = directed || e.source().index() < e.target().index();
        List<Node2> ends = java.util.Arrays.asList(up ? e.source() : e.target(), up ? e.target() : e.source());
        // The first edge of each pair of ends stays in the graph as the representative; later ones
        // are hidden.
        Edge2 rep = first.putIfAbsent(ends, e);
        if (rep != null) parallels.add(new Edge2[] {rep, e});
      }
      if (parallelEdgeLayouter.isEdgeSorting()) {
        // Sorting by the hidden edge's index fixes the order of reinsertion and so each edge's
        // side and offset.
        parallels.sort(java.util.Comparator.comparingInt(pair -> pair[1].index()));
      }
      for (Edge2[] pair : parallels) graph.removeEdge(pair[1]);
    }
    boolean turn = orientationLayouterEnabled && layoutOrientation != 0;
    if (turn) orient(graph, false);
    try {
      doLayoutCore(graph);
    } finally {
      // Turned back before reinsertion, so offsets and loops are placed in the final orientation.
      if (turn) orient(graph, true);
      java.util.HashMap<Edge2, Integer> count = new java.util.HashMap<>();
      java.util.HashMap<Edge2, Integer> total = new java.util.HashMap<>();
      for (Edge2[] pair : parallels) total.merge(pair[0], 1, Integer::sum);
      for (Edge2[] pair : parallels) {
        graph.insertEdge(pair[1]);
        int k = count.merge(pair[0], 1, Integer::sum);
        // 10 apart, or closer where that many would not fit beside the ends of pair[0] on its nodes.
        double room = Math.min(room(graph, pair[0], true), room(graph, pair[0], false));
        // Edges alternate sides, so one side holds up to (total + 1) / 2. Room 12 with 3 edges
        // gives a step of min(10, 6) = 6.
        double step = Math.min(10.0, room / ((total.get(pair[0]) + 1) / 2));
        // Odd k go to the positive side and even k to the negative, at step × ((k + 1) / 2). Step
        // 6 gives +6, -6, +12.
        GraphLayoutUtils.createParallelEdge(graph, pair[0], pair[1], (k % 2 == 1 ? 1 : -1) * step * ((k + 1) / 2));
      }
      for (Edge2 e : loops) {
        graph.insertEdge(e);
        routeLoop(graph, e);
      }
    }
  }

  /**
   * Maps the layout between the layout orientation and top to bottom: 1 left to right (x and y
   * swapped), 2 bottom to top (y mirrored), 3 right to left (swapped, then x mirrored).
   */
  private void orient(Graph2 graph, boolean back) {
    boolean swap = layoutOrientation == 1 || layoutOrientation == 3;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      Point3 c = turn(graph.getCenter(v), back);
      // Width and height swap together with the axes.
      if (swap) graph.setSize(v, graph.getHeight(v), graph.getWidth(v));
      graph.setCenter(v, c.x, c.y);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgePath path = graph.getEdgePath(ec.edge());
      for (int i = 0; i < path.size(); i++) {
        Point3 p = turn(path.pointAt(i), back);
        path.setPoint(i, p.x, p.y);
      }
      path.setStart(turn(path.start(), back));
      path.setEnd(turn(path.end(), back));
    }
  }

  private Point3 turn(Point3 p, boolean back) {
    double x = p.x;
    double y = p.y;
    // Forward mirrors, then swaps; back swaps, then mirrors, undoing it. For 3, (x, y) becomes (y,
    // -x) and comes back to (x, y).
    if (!back) {
      if (layoutOrientation == 3) x = -x;
      if (layoutOrientation == 2) y = -y;
    }
    if (layoutOrientation == 1 || layoutOrientation == 3) {
      double t = x;
      x = y;
      y = t;
    }
    if (back) {
      if (layoutOrientation == 3) x = -x;
      if (layoutOrientation == 2) y = -y;
    }
    return new Point3(x, y);
  }

  /**
   * How far the end of the edge at its source or target may move across its end segment and stay
   * on the node; unbounded where that segment slants.
   */
  private static double room(Graph2 graph, Edge2 e, boolean atSource) {
    // Needs at least two points at each end of the path.
    List<?> points = graph.getPoints(e);
    Point3 p = (Point3) points.get(atSource ? 0 : points.size() - 1);
    Point3 q = (Point3) points.get(atSource ? 1 : points.size() - 2);
    Node2 v = atSource ? e.source() : e.target();
    // A horizontal end segment may move up to the node's top or bottom; a vertical one to its left
    // or right.
    return p.y == q.y ? Math.min(p.y - graph.getY(v), graph.getY(v) + graph.getHeight(v) - p.y)
        : p.x == q.x ? Math.min(p.x - graph.getX(v), graph.getX(v) + graph.getWidth(v) - p.x)
        : Double.MAX_VALUE;
  }

  /** Routes a self-loop around the upper right corner of its node. */
  private static void routeLoop(Graph2 graph, Edge2 e) {
    Node2 v = e.source();
    double w = graph.getWidth(v) / 2;
    double h = graph.getHeight(v) / 2;
    EdgePath path = graph.getEdgePath(e);
    path.clear();
    // Ports are relative to the node center and bends absolute: out of the middle of the right
    // side, in at the middle of the top, 10 clear of the node.
    path.setStart(new Point3(w, 0));
    path.setEnd(new Point3(0, -h));
    path.addPoint(graph.getCenterX(v) + w + 10, graph.getCenterY(v));
    path.addPoint(graph.getCenterX(v) + w + 10, graph.getCenterY(v) - h - 10);
    path.addPoint(graph.getCenterX(v), graph.getCenterY(v) - h - 10);
  }

  /** Restores the initial settings: every stage on, top to bottom, undirected. */
  public void initialize() {
    // The label stage comes back on only if a label layouter is already set.
    setStagesEnabled(true);
    layoutOrientation = 0;
    directed = false;
  }

  /** Whether the layout keeps the ids of the nodes it copies. */
  public void setPreserveIds(boolean preserveIds) {
    this.preserveIds = preserveIds;
  }

  /** Whether the layout gives symmetric structures a symmetric drawing. */
  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }

  /** Whether the layout may use chance to break ties. */
  public void setRandomized(boolean randomized) {
    this.randomized = randomized;
  }

  /** How the layout treats group nodes; with a policy, a group and its members form one component. */
  public void setGrouping(app.layout.grouping.GroupingPolicy grouping) {
    this.grouping = grouping;
    // With a grouping policy the component stage keeps a group and its members together.
    componentLayouter.setGroupingEnabled(grouping != null);
  }

  /** Whether only the edges that run the same way between two nodes count as parallel. */
  public void setDirected(boolean directed) {
    this.directed = directed;
  }

  /** The settings of the parallel edge stage. */
  public LayoutDataProviderImpl getParallelEdgeLayouter() {
    return parallelEdgeLayouter;
  }

  /** 0 top to bottom, 1 left to right, 2 bottom to top, 3 right to left. */
  public void setLayoutOrientation(byte orientation) {
    layoutOrientation = orientation;
  }

  /** Turns all the stages on or off at once. */
  public void setStagesEnabled(boolean enabled) {
    orientationLayouterEnabled = enabled;
    selfLoopLayouterEnabled = enabled;
    parallelEdgeLayouterEnabled = enabled;
    componentLayouterEnabled = enabled;
    // Takes the label layouter set at this moment. One set later stays off until enabled again.
    labelLayouterEnabled = enabled && labelLayouter != null;
  }

  public void setOrientationLayouterEnabled(boolean enabled) {
    orientationLayouterEnabled = enabled;
  }

  public void setSelfLoopLayouterEnabled(boolean enabled) {
    selfLoopLayouterEnabled = enabled;
  }

  public void setParallelEdgeLayouterEnabled(boolean enabled) {
    parallelEdgeLayouterEnabled = enabled;
  }

  public void setComponentLayouterEnabled(boolean enabled) {
    componentLayouterEnabled = enabled;
  }

  public boolean isComponentLayouterEnabled() {
    return componentLayouterEnabled;
  }

  public void setLabelLayouterEnabled(boolean enabled) {
    labelLayouterEnabled = enabled;
  }

  /** The component stage. */
  public ComponentLayouter getComponentLayouter() {
    return componentLayouter;
  }

  /** Sets a stage that wraps the core layout inside the component stage; null for none. */
  public void setLayoutStage(Base stage) {
    layoutStage = stage;
  }

  public Base getLabelLayouter() {
    return labelLayouter;
  }

  public void setLabelLayouter(Base labelLayouter) {
    this.labelLayouter = labelLayouter;
  }
}
