package app.layout.orthogonal.core;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.EdgeList;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.layout.grouping.GraphTester;
import app.layout.grouping.InsetsBoundsCalculator;
import app.util.DefaultMap;
import graph.routing.ChannelEdgeRouter;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * The stage of a {@link LayoutPipeline} that gives the nodes their grid places and routes the
 * edges after the shapes of the {@link LabelGraph}. The nodes keep the order they have along
 * each axis: nodes on one line stay on one grid line, so the shapes stay true. Every node gets a
 * cell of its own; neighbouring grid lines lie {@link #spacing} grid units apart beyond the
 * nodes on them, and every edge runs in horizontal and vertical segments. Group nodes are set
 * around their members, and the edges whose routes run through a node go around the nodes.
 */
public class RoutingStage {
  protected Graph2 graph;
  protected LabelGraph labelGraph;
  protected int gridSize = 25;
  /** The free space between the nodes of neighbouring grid lines, in grid units. */
  protected int spacing = 2;
  /** Whether the edges that need a bend get two, halfway between their nodes. */
  protected boolean twoBends;

  /**
   * Places the nodes and routes the edges of the graph of the label graph. Pruned, every grid
   * line is as wide as its widest node; else as wide as the widest node of all.
   */
  public void route(LabelGraph labelGraph, int gridSize, boolean pruned) {
    this.labelGraph = labelGraph;
    this.graph = labelGraph.getGraph();
    this.gridSize = gridSize;
    placeNodes(pruned);
    routeEdges();
  }

  protected void placeNodes(boolean pruned) {
    // Group nodes take no grid place: they are set around their members afterwards.
    GraphTester groups = new GraphTester(graph);
    java.util.List<Node2> placed = new java.util.ArrayList<>();
    for (Node2 v : graph.getNodeArray()) {
      // Only nodes without children get a grid place; a group node without members is placed like
      // any other.
      if (groups.getChildren(v).isEmpty()) {
        placed.add(v);
      }
    }
    Node2[] nodes = placed.toArray(new Node2[0]);
    int n = nodes.length;
    int[] col = new int[n];
    int[] row = new int[n];
    int cols = ranks(nodes, col, true);
    int rows = ranks(nodes, row, false);
    // Nodes that lay on one point get new columns of their own.
    HashSet<Long> taken = new HashSet<>();
    for (int i = 0; i < n; i++) {
      // The key is unique because every row is below n. A node on a taken point moves to a fresh
      // column beyond all others, out of its x order.
      if (!taken.add((long) col[i] * n + row[i])) {
        col[i] = cols++;
        taken.add((long) col[i] * n + row[i]);
      }
    }
    // Sized after the loop above, which may have added columns.
    double[] width = new double[cols];
    double[] height = new double[rows];
    double maxW = 0;
    double maxH = 0;
    for (int i = 0; i < n; i++) {
      width[col[i]] = Math.max(width[col[i]], graph.getWidth(nodes[i]));
      height[row[i]] = Math.max(height[row[i]], graph.getHeight(nodes[i]));
      maxW = Math.max(maxW, graph.getWidth(nodes[i]));
      maxH = Math.max(maxH, graph.getHeight(nodes[i]));
    }
    if (!pruned) {
      Arrays.fill(width, maxW);
      Arrays.fill(height, maxH);
    }
    double[] cx = lines(width);
    double[] cy = lines(height);
    for (int i = 0; i < n; i++) {
      graph.setCenter(nodes[i], cx[col[i]], cy[row[i]]);
      labelGraph.setPlaced(nodes[i]);
    }
    // Groups are fitted once every member is placed, as their boxes come from the member
    // positions.
    fitGroups(groups, groups.getRoot());
  }

  /** The box of a group's members, enlarged by the group's insets (15 on every side by default). */
  private static final InsetsBoundsCalculator GROUP_BOUNDS = new InsetsBoundsCalculator() {
    public Rectangle2D calculateBounds(Graph2 graph, Node2 group, NodeList2 members) {
      return createEnlargedBounds(graph, group, members, getNodeBounds(graph, members));
    }
  };

  /** Sets each group node around its members. */
  private void fitGroups(GraphTester groups, Node2 group) {
    NodeList2 members = groups.getChildren(group);
    for (NodeCursor nc = members.cursor(); nc.ok(); nc.next()) {
      // Inner groups are fitted first, so an outer group's box takes them in.
      fitGroups(groups, nc.node());
    }
    // Neither a null root nor a group without members is resized.
    if (group != null && !members.isEmpty()) {
      Rectangle2D box = GROUP_BOUNDS.calculateBounds(graph, group, members);
      graph.setSize(group, box.getWidth(), box.getHeight());
      graph.setLocation(group, box.getX(), box.getY());
    }
  }

  /**
   * Lets the library's channel router route the edges that run through a node or slant, around
   * the nodes; group nodes are left out for that time, so edges may cross their borders. The
   * pipeline calls it once the phases have given the graph back its own edges.
   */
  public void rerouteBlocked() {
    GraphTester groups = new GraphTester(graph);
    NodeList2 hidden = new NodeList2();
    EdgeList hiddenEdges = new EdgeList();
    for (Node2 v : graph.getNodeArray()) {
      if (!groups.getChildren(v).isEmpty()) {
        // The edges are saved before their node is removed. The nodes go back before the edges,
        // since an edge needs both its ends.
        hiddenEdges.addFromCursor(v.edges());
        hidden.add(v);
      }
    }
    for (NodeCursor nc = hidden.cursor(); nc.ok(); nc.next()) {
      graph.removeNode(nc.node());
    }
    HashSet<Edge2> blocked = new HashSet<>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (isBlocked(ec.edge())) {
        blocked.add(ec.edge());
      }
    }
    if (!blocked.isEmpty()) {
      // Marks only the blocked edges for the router.
      graph.setDataProvider(ChannelEdgeRouter.AFFECTED_EDGES_KEY, new DefaultMap() {
        public boolean getBool(Object e) {
          return blocked.contains(e);
        }
      });
      new ChannelEdgeRouter().doLayout(graph);
      graph.removeDataProvider(ChannelEdgeRouter.AFFECTED_EDGES_KEY);
    }
    for (NodeCursor nc = hidden.cursor(); nc.ok(); nc.next()) {
      graph.insertNode(nc.node());
    }
    for (EdgeCursor ec = hiddenEdges.cursor(); ec.ok(); ec.next()) {
      if (!graph.contains(ec.edge())) {
        graph.insertEdge(ec.edge());
      }
    }
  }

  /** Whether a segment of the edge slants or runs through the inside of a node. */
  private boolean isBlocked(Edge2 e) {
    DoublyLinkedList points = graph.getPoints(e);
    for (int i = 1; i < points.size(); i++) {
      Point3 a = (Point3) points.get(i - 1);
      Point3 b = (Point3) points.get(i);
      if (a.x != b.x && a.y != b.y) {
        return true;
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();
        // The inside is shrunk by 0.5 on each side, so a segment that only touches a border, as at
        // a port, does not count.
        Rectangle2D inside = new Rectangle2D.Double(graph.getX(v) + 0.5, graph.getY(v) + 0.5,
            graph.getWidth(v) - 1, graph.getHeight(v) - 1);
        if (inside.intersectsLine(a.x, a.y, b.x, b.y)) {
          return true;
        }
      }
    }
    return false;
  }

  /** The centres of grid lines of the given widths, on grid points. */
  private double[] lines(double[] widths) {
    double[] c = new double[widths.length];
    for (int i = 1; i < c.length; i++) {
      // Example: widths 30 and 50, spacing 2, grid 25: least = 0 + 15 + 25 + 50 = 90, rounded up
      // to 100. The first line lies at 0, so every centre is a multiple of gridSize.
      double least = c[i - 1] + widths[i - 1] / 2 + widths[i] / 2 + spacing * gridSize;
      c[i] = Math.ceil(least / gridSize) * gridSize;
    }
    return c;
  }

  /** Gives each node the rank of its centre along one axis; returns the number of ranks. */
  private int ranks(Node2[] nodes, int[] rank, boolean x) {
    TreeMap<Long, Integer> values = new TreeMap<>();
    for (Node2 v : nodes) {
      // Centres are rounded, so those that round alike share a rank. The TreeMap is sorted, so
      // ranks follow coordinate order.
      values.put(Math.round(x ? graph.getCenterX(v) : graph.getCenterY(v)), 0);
    }
    int r = 0;
    for (Long key : values.keySet()) {
      values.put(key, r++);
    }
    for (int i = 0; i < nodes.length; i++) {
      rank[i] = values.get(Math.round(x ? graph.getCenterX(nodes[i]) : graph.getCenterY(nodes[i])));
    }
    return r;
  }

  protected void routeEdges() {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      String shape = labelGraph.getShape(e);
      // An edge without a shape is routed vertical first.
      char first = shape == null || shape.isEmpty() ? '_' : shape.charAt(0);
      routeEdge(e, first == '^' || first == '_', twoBends);
    }
  }

  /**
   * Routes the edge from the side of its source to the side of its target: straight where the
   * nodes share a grid line, else with one bend, or two bends halfway between the nodes.
   */
  protected void routeEdge(Edge2 e, boolean verticalFirst, boolean twoBends) {
    Node2 s = e.source();
    Node2 t = e.target();
    EdgePath path = graph.getEdgePath(e);
    path.clear();
    double sx = graph.getCenterX(s);
    double sy = graph.getCenterY(s);
    double tx = graph.getCenterX(t);
    double ty = graph.getCenterY(t);
    double hs = graph.getHeight(s) / 2;
    double ws = graph.getWidth(s) / 2;
    double ht = graph.getHeight(t) / 2;
    double wt = graph.getWidth(t) / 2;
    // A self-loop leaves the middle of the right side, runs one grid unit out around the top right
    // corner and enters the middle of the top.
    if (s == t) {
      path.setStart(new Point3(ws, 0));
      path.setEnd(new Point3(0, -hs));
      path.addPoint(sx + ws + gridSize, sy);
      path.addPoint(sx + ws + gridSize, sy - hs - gridSize);
      path.addPoint(sx, sy - hs - gridSize);
      return;
    }
    double dx = Math.signum(tx - sx);
    double dy = Math.signum(ty - sy);
    // Nodes on one grid line get a straight edge. Start and end are offsets from the centres;
    // bends are absolute points.
    if (dx == 0 || dy == 0) {
      path.setStart(new Point3(dx * ws, dy * hs));
      path.setEnd(new Point3(-dx * wt, -dy * ht));
    } else if (verticalFirst) {
      path.setStart(new Point3(0, dy * hs));
      if (twoBends) {
        path.setEnd(new Point3(0, -dy * ht));
        // my lies midway between the two borders: sy 0, hs 10, ty 100 and ht 20 give 45.
        double my = (sy + dy * hs + ty - dy * ht) / 2;
        path.addPoint(sx, my);
        path.addPoint(tx, my);
      } else {
        path.setEnd(new Point3(-dx * wt, 0));
        // The single bend lies at the target's height, so the edge enters the target from its
        // side.
        path.addPoint(sx, ty);
      }
    } else {
      path.setStart(new Point3(dx * ws, 0));
      if (twoBends) {
        path.setEnd(new Point3(-dx * wt, 0));
        double mx = (sx + dx * ws + tx - dx * wt) / 2;
        path.addPoint(mx, sy);
        path.addPoint(mx, ty);
      } else {
        path.setEnd(new Point3(0, -dy * ht));
        path.addPoint(tx, sy);
      }
    }
  }
}
