package graph.routing;

import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.EdgeList;
import app.graph.model.Node2;
import app.util.DefaultMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Cuts the free space between the nodes into sights twice. Horizontal sights: vertical lines
 * through every left and right node border cut the drawing into slabs, and each gap between the
 * nodes of a slab is one sight. Vertical sights: the same with horizontal lines through the top and
 * bottom borders. The drawing is the box around all nodes, widened by a margin of twice the grid
 * step (snapped outwards to the grid when a grid size is set).
 */
class SightBuilder {
  private final Graph2 graph;
  private int gridSize;
  private double gridStep = 10;
  private boolean spacing;
  private final DoublyLinkedList horizontal = new DoublyLinkedList();
  private final DoublyLinkedList vertical = new DoublyLinkedList();
  /**
   * Holds nodes and sights alike as keys, which is why nodeCells and cellMap return the same map.
   */
  private final Map<Object, CellSights> cells = new HashMap<>();
  private final Map<Object, DoublyLinkedList> lists = new HashMap<>();

  /** The edges of the list are not obstacles; only nodes bound the sights. */
  SightBuilder(Graph2 graph, EdgeList edges) {
    this.graph = graph;
  }

  void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  void setGridStep(double gridStep) {
    this.gridStep = gridStep;
  }

  /** Whether the drawing is widened by the margin around the nodes. */
  void setSpacing(boolean spacing) {
    this.spacing = spacing;
  }

  void build() {
    Node2[] nodes = graph.getNodeArray();
    // With no nodes nothing is built, and every provider answers null.
    if (nodes.length == 0) return;
    // The maxima start at -Double.MAX_VALUE, not Double.MIN_VALUE, because Double.MIN_VALUE is the
    // smallest positive value.
    double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
    for (Node2 v : nodes) {
      cells.put(v, new CellSights());
      x0 = Math.min(x0, graph.getX(v));
      y0 = Math.min(y0, graph.getY(v));
      x1 = Math.max(x1, graph.getX(v) + graph.getWidth(v));
      y1 = Math.max(y1, graph.getY(v) + graph.getHeight(v));
    }
    // With a grid step of 10 the margin is 20 on each side. Without spacing the box hugs the
    // nodes.
    double m = spacing ? 2 * gridStep : 0;
    // Lower borders snap down and upper borders snap up, so the box never shrinks. With grid size
    // 25, a left border of -30 becomes -50 and a right border of 130 becomes 150.
    double[] box = {snap(x0 - m, false), snap(y0 - m, false), snap(x1 + m, true), snap(y1 + m, true)};
    cut(nodes, true, box);
    cut(nodes, false, box);
    link(horizontal);
    link(vertical);
    // Groups the horizontal sights by the x at which their slab starts, sorted by that x.
    TreeMap<Double, DoublyLinkedList> slabs = new TreeMap<>();
    for (Object o : horizontal) {
      slabs.computeIfAbsent(((RouteEdge) o).start.x, k -> new DoublyLinkedList()).add(o);
    }
    for (Object o : vertical) {
      RouteEdge v = (RouteEdge) o;
      DoublyLinkedList crossing = new DoublyLinkedList();
      // The slab that starts at or left of the vertical sight may still reach into it. Without a
      // lower key, the search starts at the sight's own start.
      Double first = slabs.floorKey(v.start.x);
      for (DoublyLinkedList slab : slabs.subMap(first != null ? first : v.start.x, true, v.end.x, false).values()) {
        for (Object p : slab) {
          RouteEdge h = (RouteEdge) p;
          // The comparisons are strict, so horizontal sights that only touch the vertical one are
          // not listed.
          if (h.end.x > v.start.x && h.start.y < v.end.y && h.end.y > v.start.y) crossing.add(h);
        }
      }
      lists.put(v, crossing);
    }
  }

  private double snap(double c, boolean up) {
    if (gridSize <= 0) return c;
    return (up ? Math.ceil(c / gridSize) : Math.floor(c / gridSize)) * gridSize;
  }

  /** Cuts along x (horizontal sights) or along y (vertical sights). */
  private void cut(Node2[] nodes, boolean alongX, double[] box) {
    int a = alongX ? 0 : 1;
    TreeSet<Double> borders = new TreeSet<>();
    // The box borders are added so that the outer slabs reach the box. The set drops duplicate
    // borders, so no slab has zero width.
    borders.add(box[a]);
    borders.add(box[a + 2]);
    for (Node2 v : nodes) {
      borders.add(lo(v, a));
      borders.add(hi(v, a));
    }
    Double[] cuts = borders.toArray(new Double[0]);
    int b = 1 - a;
    for (int i = 0; i + 1 < cuts.length; i++) {
      double s0 = cuts[i], s1 = cuts[i + 1];
      ArrayList<Node2> in = new ArrayList<>();
      for (Node2 v : nodes) {
        // The test is strict, so a node that only touches the slab does not bound its sights.
        if (lo(v, a) < s1 && hi(v, a) > s0) in.add(v);
      }
      in.sort((p, q) -> Double.compare(lo(p, b), lo(q, b)));
      double free = box[b];
      Node2 before = null;
      for (Node2 v : in) {
        // Only a gap of positive length becomes a sight; nodes that touch leave none between them.
        if (lo(v, b) > free) add(alongX, s0, s1, free, lo(v, b), before, v);
        // A node lying within the reach of an earlier one moves neither the free coordinate nor
        // the node before the next gap.
        if (hi(v, b) >= free) {
          free = hi(v, b);
          before = v;
        }
      }
      // The last gap runs to the box and has no node after it.
      if (box[b + 2] > free) add(alongX, s0, s1, free, box[b + 2], before, null);
    }
  }

  private void add(boolean alongX, double s0, double s1, double c0, double c1, Node2 atA, Node2 atB) {
    RouteEdge seg = alongX ? new RouteEdge(true, s0, c0, s1, c1) : new RouteEdge(false, c0, s0, c1, s1);
    CellSights own = new CellSights();
    cells.put(seg, own);
    (alongX ? horizontal : vertical).add(seg);
    // Each link is stored on both sides: the sight records the node, and the node records the
    // sight on its opposite side.
    if (atA != null) {
      (alongX ? own.top : own.right).add(atA);
      // Never null, since build registers every node before cutting.
      CellSights c = cells.get(atA);
      (alongX ? c.bottom : c.left).add(seg);
    }
    if (atB != null) {
      (alongX ? own.bottom : own.left).add(atB);
      CellSights c = cells.get(atB);
      (alongX ? c.top : c.right).add(seg);
    }
  }

  /** Links the sights of adjacent slabs whose cross ranges overlap. */
  private void link(DoublyLinkedList sights) {
    Map<Double, DoublyLinkedList> byStart = new HashMap<>();
    for (Object o : sights) {
      // One sight follows another only when it starts at exactly the other's end coordinate. Both
      // values come from the same cut values, so comparing the doubles for equality works.
      byStart.computeIfAbsent(((RouteEdge) o).getStart(), k -> new DoublyLinkedList()).add(o);
    }
    for (Object p : sights) {
      RouteEdge s = (RouteEdge) p;
      DoublyLinkedList after = byStart.get(s.getEnd());
      if (after == null) continue;
      for (Object q : after) {
        RouteEdge t = (RouteEdge) q;
        // The cross ranges must overlap by more than a point; sights that only touch are not
        // linked.
        if (s.getSideA() < t.getSideB() && t.getSideA() < s.getSideB()) {
          s.nextSegments.add(t);
          t.previousSegments.add(s);
        }
      }
    }
  }

  private double lo(Node2 v, int axis) {
    return axis == 0 ? graph.getX(v) : graph.getY(v);
  }

  private double hi(Node2 v, int axis) {
    return axis == 0 ? graph.getX(v) + graph.getWidth(v) : graph.getY(v) + graph.getHeight(v);
  }

  DoublyLinkedList horizontalSight() {
    return horizontal;
  }

  DoublyLinkedList verticalSight() {
    return vertical;
  }

  /** For each sight, the nodes that bound it. */
  BoolDataProvider nodeCells() {
    return provider(cells);
  }

  /** For each node, the sights next to its sides. */
  BoolDataProvider cellMap() {
    return provider(cells);
  }

  /** For each vertical sight, the horizontal sights that overlap it. */
  BoolDataProvider sightLists() {
    return provider(lists);
  }

  private static BoolDataProvider provider(Map<Object, ?> map) {
    return new DefaultMap() {
      public Object get(Object key) {
        // Reads the live map, so entries added after the call are seen. Unknown keys give null.
        return map.get(key);
      }
    };
  }
}
