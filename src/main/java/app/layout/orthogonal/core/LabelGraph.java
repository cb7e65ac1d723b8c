package app.layout.orthogonal.core;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;

import java.util.HashMap;

/**
 * The shapes of the edges of a layout graph: the directions of the segments of each edge from
 * its source to its target, one character a segment: '^' up, '_' down, '<' left, '>' right.
 */
public class LabelGraph {
  private final Graph2 graph;
  private final HashMap<Edge2, String> shapes = new HashMap<>();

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
}
