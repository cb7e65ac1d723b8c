package app.layout.orthogonal.core;

import app.geom.Point3;
import app.graph.layout.Core;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.GraphKeys;
import app.graph.layout.LabelLayout;
import app.graph.layout.stage.Stage;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.layout.base.RoutingSetup;
import app.layout.planar.GraphContext;
import app.layout.grouping.GroupNodeLayouter;
import layout.organic.OrganicLayouter2;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the stages of an orthogonal layout on a graph. In {@link #apply(Graph2)}: the core
 * layouter lays out the graph first (organic pipelines only; the others start from an organic
 * layout); the {@link Phase}s change the graph
 * in the order they were added; each {@link Stage} works on the embedding they leave; the
 * {@link RoutingSetup} prepares the shapes of the edges and the
 * {@link LabelingStage} gives the others theirs; the {@link RoutingStage} places the nodes on the
 * grid and routes the edges; then the refinement straightens edges, simplification drops
 * needless bends, the edge labels are placed, the phases are restored in reverse order, and the edges that run
 * through a node or slant are routed around the nodes.
 */
public class LayoutPipeline {
  private final List<Object> stages = new ArrayList<>();
  private int gridSize = 25;
  private Core coreLayouter;
  private boolean organic;
  private boolean refined = true;
  private boolean labeled;
  private boolean simplify = true;
  private boolean pruning = true;
  private boolean finished;

  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  /** The layouter that gives the first positions of an organic pipeline. */
  public void setCoreLayouter(Core coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /** Whether the core layouter runs first. */
  public void setOrganic(boolean organic) {
    this.organic = organic;
  }

  /** Whether an edge whose nodes overlap along an axis is made one straight segment there. */
  public void setRefined(boolean refined) {
    this.refined = refined;
  }

  /** Whether the edge labels are placed along the edges. */
  public void setLabeled(boolean labeled) {
    this.labeled = labeled;
  }

  /** Whether bends in a straight line or on one point are dropped from the routes. */
  public void setSimplify(boolean simplify) {
    this.simplify = simplify;
  }

  /** Whether every grid line is only as wide as its widest node. */
  public void setPruning(boolean pruning) {
    this.pruning = pruning;
  }

  /**
   * Adds a stage: a {@link Phase}, a {@link Stage}, a {@link RoutingSetup}, a
   * {@link LabelingStage} or a {@link RoutingStage}; null is skipped.
   */
  public void addStage(Object stage) {
    if (stage != null) {
      stages.add(stage);
    }
  }

  /** Completes the pipeline: a pipeline without a routing stage gets the plain grid one. */
  public void finish() {
    for (Object stage : stages) {
      if (stage instanceof RoutingStage) {
        // A routing stage already present is kept, so a second finish adds no second one.
        finished = true;
        return;
      }
    }
    stages.add(new RoutingStage());
    finished = true;
  }

  public void apply(Graph2 graph) {
    if (!finished) {
      finish();
    }
    // An organic pipeline without a core layouter also takes the fallback below.
    if (organic && coreLayouter != null) {
      coreLayouter.doLayout(graph);
    } else {
      // Without a core layouter the library's organic layouter gives the first positions, group
      // by group, with the members of each group inside it.
      OrganicLayouter2 placer = new OrganicLayouter2();
      placer.setRandomized(true);
      placer.setDeterministic(true);
      new GroupNodeLayouter(placer).doLayout(graph);
    }
    // A graph without edges has nothing for the stages before the routing stage to work on.
    List<Object> edgeStages = graph.edgeCount() > 0 ? stages : new ArrayList<>();
    GraphContext context = new GraphContext(graph);
    List<Phase> phases = new ArrayList<>();
    for (Object stage : edgeStages) {
      if (stage instanceof Phase) {
        Phase phase = (Phase) stage;
        // Each phase works on the context the earlier phases left. Its level counts only phases,
        // from 0.
        phase.setContext(context);
        phase.setLevel(phases.size());
        phase.buildSplitGraph();
        if (phase.getResultGraph() != null) {
          context = phase.getResultGraph();
        }
        phases.add(phase);
      }
    }
    for (Object stage : edgeStages) {
      if (stage instanceof Stage) {
        ((Stage) stage).setFilter(context);
        ((Stage) stage).layout();
      }
    }
    LabelGraph labelGraph = new LabelGraph(graph);
    for (Object stage : edgeStages) {
      if (stage instanceof RoutingSetup) {
        ((RoutingSetup) stage).prepare(labelGraph);
      }
    }
    for (Object stage : edgeStages) {
      if (stage instanceof LabelingStage) {
        ((LabelingStage) stage).setLabelGraph(labelGraph);
        ((LabelingStage) stage).placeLabels();
      }
    }
    RoutingStage routing = null;
    // This loop reads all stages, not just the edge stages, so a graph without edges still gets
    // its nodes placed. Only the first routing stage runs.
    for (Object stage : stages) {
      if (stage instanceof RoutingStage) {
        routing = (RoutingStage) stage;
        routing.route(labelGraph, gridSize, pruning);
        break;
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (refined) {
        straighten(graph, ec.edge());
      }
      if (simplify) {
        simplify(graph, graph.getEdgePath(ec.edge()));
      }
    }
    if (labeled) {
      placeLabels(graph);
    }
    for (int i = phases.size() - 1; i >= 0; i--) {
      // Phases are undone in reverse order, each on the graph as the later ones gave it back.
      phases.get(i).restoreGraph();
    }
    // finish makes sure a routing stage exists, so routing is set here. It runs after the phases
    // are undone, so the restored edges are checked too.
    routing.rerouteBlocked();
  }

  /** Makes a one-bend edge straight where its nodes overlap across its first segment. */
  private static void straighten(Graph2 graph, Edge2 e) {
    EdgePath path = graph.getEdgePath(e);
    // Only an edge with exactly one bend between two distinct nodes is handled.
    if (path.size() != 1 || e.source() == e.target()) {
      return;
    }
    Point3 s = graph.getSourcePoint(e);
    Point3 b = path.pointAt(0);
    // The first segment is vertical when source point and bend share x; the straight edge then
    // stays vertical, inside the overlap of both nodes along x.
    boolean vertical = s.x == b.x;
    double lo = Math.max(low(graph, e, vertical, true), low(graph, e, vertical, false));
    double hi = Math.min(high(graph, e, vertical, true), high(graph, e, vertical, false));
    // An empty or merely touching overlap keeps the bend. Example: nodes over x 0..40 and 20..80
    // give lo 20 and hi 40, and the edge runs at x 30.
    if (lo >= hi) {
      return;
    }
    double m = (lo + hi) / 2;
    Point3 sc = graph.getCenter(e.source());
    Point3 tc = graph.getCenter(e.target());
    path.clear();
    if (vertical) {
      double dy = Math.signum(tc.y - sc.y);
      // Start and end are offsets from the node centres: m less the centre across, half the node
      // towards the other node along.
      path.setStart(new Point3(m - sc.x, dy * graph.getHeight(e.source()) / 2));
      path.setEnd(new Point3(m - tc.x, -dy * graph.getHeight(e.target()) / 2));
    } else {
      double dx = Math.signum(tc.x - sc.x);
      path.setStart(new Point3(dx * graph.getWidth(e.source()) / 2, m - sc.y));
      path.setEnd(new Point3(-dx * graph.getWidth(e.target()) / 2, m - tc.y));
    }
  }

  private static double low(Graph2 g, Edge2 e, boolean x, boolean source) {
    app.graph.model.Node2 v = source ? e.source() : e.target();
    return x ? g.getX(v) : g.getY(v);
  }

  private static double high(Graph2 g, Edge2 e, boolean x, boolean source) {
    app.graph.model.Node2 v = source ? e.source() : e.target();
    return x ? g.getX(v) + g.getWidth(v) : g.getY(v) + g.getHeight(v);
  }

  /** Drops the bends that lie on one line with their neighbours or on the point before. */
  private static void simplify(Graph2 graph, EdgePath path) {
    List<Point3> points = new ArrayList<>();
    for (int i = 0; i < path.size(); i++) {
      points.add(path.pointAt(i));
    }
    boolean changed = false;
    // Walking backwards keeps the indexes below i valid after a removal. Only bends with both
    // neighbours can go, so the first and last bend always stay.
    for (int i = points.size() - 1; i >= 0; i--) {
      Point3 p = points.get(i);
      Point3 a = i > 0 ? points.get(i - 1) : null;
      Point3 b = i + 1 < points.size() ? points.get(i + 1) : null;
      if (a != null && b != null && ((a.x == p.x && p.x == b.x) || (a.y == p.y && p.y == b.y)
          || (a.x == p.x && a.y == p.y))) {
        points.remove(i);
        changed = true;
      }
    }
    if (changed) {
      path.clear();
      for (Point3 p : points) {
        path.addPoint(p.x, p.y);
      }
    }
  }

  /** Centres the labels of each edge on the middle of its longest segment. */
  private static void placeLabels(Graph2 graph) {
    BoolDataProvider labels = graph.getDataProvider(GraphKeys.EDGE_LABEL_LAYOUT_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      Object value = labels.get(e);
      if (!(value instanceof LabelLayout[])) {
        continue;
      }
      List<Point3> points = new ArrayList<>();
      // The source and target points close the first and last segment, so points always has at
      // least two entries.
      points.add(graph.getSourcePoint(e));
      EdgePath path = graph.getEdgePath(e);
      for (int i = 0; i < path.size(); i++) {
        points.add(path.pointAt(i));
      }
      points.add(graph.getTargetPoint(e));
      Point3 a = points.get(0);
      Point3 b = points.get(1);
      for (int i = 1; i < points.size(); i++) {
        Point3 p = points.get(i - 1);
        Point3 q = points.get(i);
        if (Point3.distance(p, q) > Point3.distance(a, b)) {
          a = p;
          b = q;
        }
      }
      for (LabelLayout label : (LabelLayout[]) value) {
        // The location is the label's corner. A 20 by 10 label on a segment from (0,0) to (100,0)
        // lands at (40,-5), centred on (50,0).
        label.setLocation((a.x + b.x - label.getWidth()) / 2, (a.y + b.y - label.getHeight()) / 2);
      }
    }
  }
}
