package app.graph.layout;

import app.geom.Point3;
import app.graph.model.DoublyLinkedList;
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
public abstract class Graph2 extends app.graph.model.Graph2 implements SourceLayout {
  private static final NodeLabel[] NO_NODE_LABELS = new NodeLabel[0];
  private static final EdgeLabel[] NO_EDGE_LABELS = new EdgeLabel[0];
  private final IdentityHashMap<Node2, NodeLayout> boxes = new IdentityHashMap<>();
  private final IdentityHashMap<Edge2, EdgePath> paths = new IdentityHashMap<>();

  /** The box of the node; changes to it change the layout. */
  public NodeLayout getNodeLayout(Node2 v) {
    // Reading also stores a default box, so even a getter adds an entry; keys match by identity.
    return boxes.computeIfAbsent(v, k -> new NodeLayout());
  }

  /** Gives the node the default box again. */
  public void resetNodeLayout(Node2 v) {
    // The next access gives the node a new 30x30 box at 0,0.
    boxes.remove(v);
  }

  public double getX(Node2 v) {
    return getNodeLayout(v).getX();
  }

  public double getY(Node2 v) {
    return getNodeLayout(v).getY();
  }

  public double getWidth(Node2 v) {
    return getNodeLayout(v).getWidth();
  }

  public double getHeight(Node2 v) {
    return getNodeLayout(v).getHeight();
  }

  public double getCenterX(Node2 v) {
    // x 10 and width 30 give a centre x of 25.
    return getX(v) + getWidth(v) / 2;
  }

  public double getCenterY(Node2 v) {
    return getY(v) + getHeight(v) / 2;
  }

  public Point3 getCenter(Node2 v) {
    return new Point3(getCenterX(v), getCenterY(v));
  }

  public void setSize(Node2 v, double width, double height) {
    getNodeLayout(v).setSize(width, height);
  }

  /** Moves the upper left corner of the node to x,y. */
  public void setLocation(Node2 v, double x, double y) {
    getNodeLayout(v).setLocation(x, y);
  }

  public void setCenter(Node2 v, double x, double y) {
    // Uses the present size, so set the size before the centre.
    setLocation(v, x - getWidth(v) / 2, y - getHeight(v) / 2);
  }

  /** The labels of the node; a layout graph without labels has none. */
  public NodeLabel[] nodeLabels(Node2 v) {
    return NO_NODE_LABELS;
  }

  /** The labels of the edge; a layout graph without labels has none. */
  public EdgeLabel[] edgeLabels(Edge2 e) {
    return NO_EDGE_LABELS;
  }

  /** The path of the edge; changes to it change the layout. */
  public EdgePath getEdgePath(Edge2 e) {
    return paths.computeIfAbsent(e, k -> new EdgePath());
  }

  /** The source port in absolute coordinates. */
  public Point3 getSourcePoint(Edge2 e) {
    Point3 p = getEdgePath(e).start();
    // Centre (25,25) and start (5,0) give the absolute point (30,25).
    return new Point3(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
  }

  /** The target port in absolute coordinates. */
  public Point3 getTargetPoint(Edge2 e) {
    Point3 p = getEdgePath(e).end();
    return new Point3(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
  }

  /** Sets the source port from absolute coordinates. */
  public void setSourcePoint(Edge2 e, Point3 p) {
    // Stored relative to the present centre, so a node moved afterwards takes the port along.
    getEdgePath(e).setStart(new Point3(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
  }

  /** Sets the target port from absolute coordinates. */
  public void setTargetPoint(Edge2 e, Point3 p) {
    getEdgePath(e).setEnd(new Point3(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
  }

  /** Sets the source port relative to the centre of the source node. */
  public void setSourcePointRelative(Edge2 e, Point3 p) {
    getEdgePath(e).setStart(p);
  }

  /** Sets the target port relative to the centre of the target node. */
  public void setTargetPointRelative(Edge2 e, Point3 p) {
    getEdgePath(e).setEnd(p);
  }

  /** Replaces the bends of the edge by the given points. */
  public void setBends(Edge2 e, List points) {
    EdgePath path = getEdgePath(e);
    path.clear();
    for (Object o : points) {
      // Every element must be a Point3; each is copied, so later changes to the list do not touch
      // the path.
      Point3 p = (Point3) o;
      path.addPoint(p.x, p.y);
    }
  }

  /** A new list of the bends of the edge. */
  public DoublyLinkedList getBends(Edge2 e) {
    EdgePath path = getEdgePath(e);
    DoublyLinkedList list = new DoublyLinkedList();
    for (int i = 0; i < path.size(); i++) list.add(path.pointAt(i));
    return list;
  }

  /** A new list of the points of the edge: source port, bends and target port. */
  public DoublyLinkedList getPoints(Edge2 e) {
    DoublyLinkedList list = getBends(e);
    list.add(0, getSourcePoint(e));
    list.add(getTargetPoint(e));
    return list;
  }

  /** Sets the points of the edge: the first is the source port, the last the target port. */
  public void setPoints(Edge2 e, List points) {
    // Works on a copy, so the caller's list stays whole; it needs at least two points.
    List bends = new java.util.ArrayList(points);
    setSourcePoint(e, (Point3) bends.remove(0));
    setTargetPoint(e, (Point3) bends.remove(bends.size() - 1));
    setBends(e, bends);
  }

  /** The box around all nodes and bends, empty for an empty graph. */
  public Rectangle2D getBounds() {
    Rectangle2D r = null;
    for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
      Rectangle2D b = new Rectangle2D.Double(getX(nc.node()), getY(nc.node()),
          getWidth(nc.node()), getHeight(nc.node()));
      if (r == null) r = b; else r.add(b);
    }
    // An empty graph gives an empty box at 0,0, and then bends are not looked at.
    if (r == null) return new Rectangle2D.Double();
    for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
      EdgePath path = getEdgePath(ec.edge());
      // Only bends widen the box; ports lie within their node's box or outside it unnoticed.
      for (int i = 0; i < path.size(); i++) r.add(path.pointAt(i).x, path.pointAt(i).y);
    }
    return r;
  }
}
