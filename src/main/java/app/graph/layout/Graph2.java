package app.graph.layout;

import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.awt.geom.Rectangle2D;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A graph with a layout: every node has a size and a location (its upper left corner), every
 * edge a path. Nodes start at 0,0 with size 30x30, edges straight between the node centres.
 */
public abstract class Graph2 extends app.graph.model.Graph2 {
  private final IdentityHashMap<Node2, double[]> boxes = new IdentityHashMap<>();
  private final IdentityHashMap<Edge2, EdgePath> paths = new IdentityHashMap<>();

  private double[] box(Node2 v) {
    return boxes.computeIfAbsent(v, k -> new double[] {0, 0, 30, 30});
  }

  public double getX(Node2 v) {
    return box(v)[0];
  }

  public double getY(Node2 v) {
    return box(v)[1];
  }

  public double getWidth(Node2 v) {
    return box(v)[2];
  }

  public double getHeight(Node2 v) {
    return box(v)[3];
  }

  public double getCenterX(Node2 v) {
    double[] b = box(v);
    return b[0] + b[2] / 2;
  }

  public double getCenterY(Node2 v) {
    double[] b = box(v);
    return b[1] + b[3] / 2;
  }

  public void setSize(Node2 v, double width, double height) {
    double[] b = box(v);
    b[2] = width;
    b[3] = height;
  }

  /** Moves the upper left corner of the node to x,y. */
  public void setLocation(Node2 v, double x, double y) {
    double[] b = box(v);
    b[0] = x;
    b[1] = y;
  }

  public void setCenter(Node2 v, double x, double y) {
    double[] b = box(v);
    b[0] = x - b[2] / 2;
    b[1] = y - b[3] / 2;
  }

  /** The path of the edge; changes to it change the layout. */
  public EdgePath getEdgePath(Edge2 e) {
    return paths.computeIfAbsent(e, k -> new EdgePath());
  }

  /** The source port in absolute coordinates. */
  public Point3 getSourcePoint(Edge2 e) {
    Point3 p = getEdgePath(e).start();
    return new Point3(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
  }

  /** The target port in absolute coordinates. */
  public Point3 getTargetPoint(Edge2 e) {
    Point3 p = getEdgePath(e).end();
    return new Point3(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
  }

  /** Sets the source port from absolute coordinates. */
  public void setSourcePoint(Edge2 e, Point3 p) {
    getEdgePath(e).setStart(new Point3(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
  }

  /** Sets the target port from absolute coordinates. */
  public void setTargetPoint(Edge2 e, Point3 p) {
    getEdgePath(e).setEnd(new Point3(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
  }

  /** Replaces the bends of the edge by the given points. */
  public void setBends(Edge2 e, List points) {
    EdgePath path = getEdgePath(e);
    path.clear();
    for (Object o : points) {
      Point3 p = (Point3) o;
      path.addPoint(p.x, p.y);
    }
  }

  /** The box around all nodes and bends, empty for an empty graph. */
  public Rectangle2D getBounds() {
    Rectangle2D r = null;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Rectangle2D b = new Rectangle2D.Double(getX(nc.node()), getY(nc.node()),
          getWidth(nc.node()), getHeight(nc.node()));
      if (r == null) r = b; else r.add(b);
    }
    if (r == null) return new Rectangle2D.Double();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgePath path = getEdgePath(ec.edge());
      for (int i = 0; i < path.size(); i++) r.add(path.pointAt(i).x, path.pointAt(i).y);
    }
    return r;
  }
}
