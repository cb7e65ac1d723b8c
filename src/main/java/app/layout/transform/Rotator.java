package app.layout.transform;

import app.geom.Point3;
import app.graph.layout.Core;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

/**
 * Transforms a laid out graph as a whole: mirrors it on the x- or y-axis, rotates it about the
 * origin or scales it, nodes and edge paths alike.
 */
public class Rotator implements Core {
  public static final int MIRROR_X_AXIS = 0;
  public static final int MIRROR_Y_AXIS = 1;
  public static final int ROTATE = 2;
  public static final int SCALE = 3;

  private int operation = MIRROR_X_AXIS;
  private double rotationAngle;
  private double scaleFactor = 1.0;
  private boolean scaleNodeSize;
  private boolean actOnSelectionOnly;

  public int getOperation() {
    return operation;
  }

  public void setOperation(int operation) {
    this.operation = operation;
  }

  /** The angle of the rotation in degrees. */
  public double getRotationAngle() {
    return rotationAngle;
  }

  public void setRotationAngle(double angle) {
    rotationAngle = angle;
  }

  public double getScaleFactor() {
    return scaleFactor;
  }

  public void setScaleFactor(double factor) {
    scaleFactor = factor;
  }

  public boolean isScaleNodeSize() {
    return scaleNodeSize;
  }

  public void setScaleNodeSize(boolean scale) {
    scaleNodeSize = scale;
  }

  /** Whether only the nodes marked by the {@link Core#SELECTED_NODES_KEY} provider and the edges between them move. */
  public void setActOnSelectionOnly(boolean selectionOnly) {
    actOnSelectionOnly = selectionOnly;
  }

  public boolean canLayout(Graph2 graph) {
    return true;
  }

  public void doLayout(Graph2 graph) {
    BoolDataProvider selected = actOnSelectionOnly ? graph.getDataProvider(SELECTED_NODES_KEY) : null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      // Unselected nodes keep both their place and their size.
      if (selected != null && !selected.getBool(v)) continue;
      Point3 c = map(graph.getCenter(v));
      // Sizes change only under SCALE with scaleNodeSize; mirroring and rotation keep them.
      if (operation == SCALE && scaleNodeSize) {
        graph.setSize(v, graph.getWidth(v) * scaleFactor, graph.getHeight(v) * scaleFactor);
      }
      graph.setCenter(v, c.x, c.y);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // An edge moves only when both ends are selected; an edge with one selected end keeps its
      // bends.
      if (selected != null && !(selected.getBool(e.source()) && selected.getBool(e.target()))) continue;
      EdgePath path = graph.getEdgePath(e);
      // Bends are absolute points, so they transform like node centres.
      for (int i = 0; i < path.size(); i++) {
        Point3 p = map(path.pointAt(i));
        path.setPoint(i, p.x, p.y);
      }
      // the ends are offsets from the node centres: they turn and mirror, but keep their length
      if (operation != SCALE) {
        path.setStart(map(path.start()));
        path.setEnd(map(path.end()));
      }
    }
  }

  private Point3 map(Point3 p) {
    switch (operation) {
      case MIRROR_X_AXIS:
        return new Point3(p.x, -p.y);
      case MIRROR_Y_AXIS:
        return new Point3(-p.x, p.y);
      case ROTATE:
        // The angle is converted from degrees; a positive angle turns from x toward y.
        return rotate(p, Math.toRadians(rotationAngle));
      default:
        // SCALE and any unknown operation value both scale by scaleFactor.
        return new Point3(p.x * scaleFactor, p.y * scaleFactor);
    }
  }

  private static Point3 rotate(Point3 p, double a) {
    double cos = Math.cos(a);
    double sin = Math.sin(a);
    // For example, (1, 0) turned by 90 degrees gives (0, 1), up to rounding.
    return new Point3(p.x * cos - p.y * sin, p.x * sin + p.y * cos);
  }

  /** Moves all nodes and bends of the graph by dx, dy. */
  public static void translate(Graph2 graph, double dx, double dy) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      // Nodes and bends shift by the same amount; end offsets are relative to node centres, so
      // they stay.
      graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgePath path = graph.getEdgePath(ec.edge());
      for (int i = 0; i < path.size(); i++) {
        path.setPoint(i, path.pointAt(i).x + dx, path.pointAt(i).y + dy);
      }
    }
  }

  /**
   * The rotation angle in whole degrees, 0 to 179, under which the node centres of the graph fit
   * into a view of the given size at the largest scale.
   */
  public static double findBestFitRotationAngle(Graph2 graph, double width, double height) {
    double best = 0;
    double bestScale = -1;
    // Beyond 179 degrees the extents repeat those of a half turn less, so those angles need no
    // test.
    for (int angle = 0; angle < 180; angle++) {
      // -MAX_VALUE is the lowest double; Double.MIN_VALUE is positive and would be wrong here.
      double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();
        Point3 c = rotate(graph.getCenter(v), Math.toRadians(angle));
        double w = graph.getWidth(v) / 2, h = graph.getHeight(v) / 2;
        minX = Math.min(minX, c.x - w);
        maxX = Math.max(maxX, c.x + w);
        minY = Math.min(minY, c.y - h);
        maxY = Math.max(maxY, c.y + h);
      }
      // Extents below 1 count as 1, so a single node or a straight line cannot divide by zero.
      double scale = Math.min(width / Math.max(1, maxX - minX), height / Math.max(1, maxY - minY));
      // Only a strictly larger scale wins, so ties keep the smaller angle; an empty graph yields
      // 0.
      if (scale > bestScale) {
        bestScale = scale;
        best = angle;
      }
    }
    return best;
  }
}
