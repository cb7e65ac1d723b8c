package app.layout.orthogonal.core;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The shapes of the edges of a layout graph: the directions of the segments of each edge from
 * its source to its target, one character a segment: '^' up, '_' down, '<' left, '>' right.
 * It also marks the edges whose shapes were kept from their present routes and the nodes that
 * have their places on the grid.
 */
public class LabelGraph {
  private final Graph2 graph;
  private final HashMap<Edge2, String> shapes = new HashMap<>();
  private final HashSet<Object> marked = new HashSet<>();
  private static final String SIDES = "^>_<";

  public LabelGraph(Graph2 graph) {
    this.graph = graph;
  }

  public Graph2 getGraph() {
    return graph;
  }

  /** The shape of the edge; null while it has none. */
  public String getShape(Edge2 e) {
    return shapes.get(e);
  }

  public void setShape(Edge2 e, String shape) {
    shapes.put(e, shape);
  }

  /** The shape of the same route walked from the target to the source. */
  public static String reverseShape(String shape) {
    StringBuilder sb = new StringBuilder();
    for (int i = shape.length() - 1; i >= 0; i--) {
      char c = shape.charAt(i);
      sb.append(c == '^' ? '_' : c == '_' ? '^' : c == '<' ? '>' : c == '>' ? '<' : c);
    }
    return sb.toString();
  }

  /**
   * The shape of at most two segments that leads from the centre of the source to the centre of
   * the target as they lie now, vertical first or horizontal first.
   */
  public String shapeFor(Edge2 e, boolean verticalFirst) {
    Point3 s = graph.getCenter(e.source());
    Point3 t = graph.getCenter(e.target());
    String v = t.y < s.y ? "^" : t.y > s.y ? "_" : "";
    String h = t.x < s.x ? "<" : t.x > s.x ? ">" : "";
    return verticalFirst ? v + h : h + v;
  }

  /** The shape of the present route of the edge, or null where a segment of it is slanted. */
  public String currentShape(Edge2 e) {
    EdgePath path = graph.getEdgePath(e);
    StringBuilder sb = new StringBuilder();
    Point3 p = graph.getSourcePoint(e);
    for (int i = 0; i <= path.size(); i++) {
      Point3 q = i < path.size() ? path.pointAt(i) : graph.getTargetPoint(e);
      if (p.x != q.x && p.y != q.y) {
        return null;
      }
      if (p.x != q.x || p.y != q.y) {
        sb.append(q.y < p.y ? '^' : q.y > p.y ? '_' : q.x < p.x ? '<' : '>');
      }
      p = q;
    }
    return sb.toString();
  }

  /** Marks the edge as one whose shape was kept from its present route. */
  public void mark(Edge2 e) {
    marked.add(e);
  }

  public boolean isMarked(Edge2 e) {
    return marked.contains(e);
  }

  /** Marks the node as placed on the grid. */
  public void setPlaced(Node2 v) {
    marked.add(v);
  }

  public boolean isPlaced(Node2 v) {
    return marked.contains(v);
  }

  public boolean contains(Node2 v) {
    return graph.contains(v);
  }

  /** The side of its source at which the edge leaves, after its shape or else its nodes. */
  public PlacementMode modeOf(Edge2 e) {
    String shape = getShape(e);
    if (shape == null || shape.isEmpty()) {
      shape = shapeFor(e, true);
    }
    char c = shape.isEmpty() ? '_' : shape.charAt(0);
    return PlacementMode.of(c == '^' ? PlacementMode.TOP : c == '>' ? PlacementMode.RIGHT
        : c == '<' ? PlacementMode.LEFT : PlacementMode.BOTTOM);
  }

  /**
   * For each side of the node, top, right, bottom and left, the numbers of the edges with a shape
   * that leave it there and then turn left, run on straight, or turn right.
   */
  public int[][] getExtents(Node2 v) {
    int[][] extents = new int[4][3];
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
      String shape = getShape(ec.edge());
      if (shape == null || shape.isEmpty()) {
        continue;
      }
      if (ec.edge().source() != v) {
        shape = reverseShape(shape);
      }
      int side = SIDES.indexOf(shape.charAt(0));
      int d = shape.length() < 2 ? 0 : (SIDES.indexOf(shape.charAt(1)) - side + 4) % 4;
      int turn = d == 1 ? 2 : d == 3 ? 0 : 1;
      if (side >= 0) {
        extents[side][turn]++;
      }
    }
    return extents;
  }
}
