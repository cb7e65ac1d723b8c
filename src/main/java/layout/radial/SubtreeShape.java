package layout.radial;

import app.geom.LayoutRange;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shapes of laid out subtrees.
 */
public final class SubtreeShape {
  private SubtreeShape() {
  }

  /**
   * The nodes, edge paths and outline of a laid out subtree, which move together. The borders
   * are its outline seen from each side (0 top, 1 right, 2 bottom, 3 left): the top and bottom
   * borders give y along x, the left and right borders x along y, in plain coordinates. The
   * connector is the point where the edge into the subtree ends; the connector points are the
   * bends that edge takes near the subtree.
   */
  public static class LayoutBox {
    private final Graph2 graph;
    private final List<Node2> nodes = new ArrayList<>();
    private final List<EdgePath> paths = new ArrayList<>();
    private final List<LayoutBox> members = new ArrayList<>();
    private final List<double[]> connectorPoints = new ArrayList<>();
    private final Rectangle2D.Double bounds;
    private final LayoutRange[] borders = new LayoutRange[4];
    private double connectorX;
    private double connectorY;

    /** A box holding the node alone, its connector at the node's centre. */
    public LayoutBox(Graph2 graph, Node2 node) {
      this.graph = graph;
      nodes.add(node);
      double x = graph.getX(node);
      double y = graph.getY(node);
      double w = graph.getWidth(node);
      double h = graph.getHeight(node);
      bounds = new Rectangle2D.Double(x, y, w, h);
      // Each border spans the node's extent on its axis: the top border runs from x to x + w at
      // value y.
      borders[0] = border(x, x + w, y, 0);
      borders[1] = border(y, y + h, x + w, 1);
      borders[2] = border(x, x + w, y + h, 2);
      borders[3] = border(y, y + h, x, 3);
      connectorX = x + w / 2;
      connectorY = y + h / 2;
    }

    /** Outside its extent a top or left border is at +infinity, a bottom or right one at -infinity. */
    private static LayoutRange border(double from, double to, double value, int side) {
      // The infinity sentinel outside the extent lets merge and shifted skip positions this box
      // does not cover.
      LayoutRange r = new LayoutRange(outside(side));
      r.set(from, to, value);
      return r;
    }

    private static double outside(int side) {
      // Double.MAX_VALUE stands for infinity; merge and shifted recognise it by its absolute
      // value.
      return side == 0 || side == 3 ? Double.MAX_VALUE : -Double.MAX_VALUE;
    }

    public LayoutRange getBorder(int side) {
      return borders[side];
    }

    public Rectangle2D getBounds() {
      return bounds;
    }

    public double getMinX() {
      return bounds.getMinX();
    }

    public double getMinY() {
      return bounds.getMinY();
    }

    public double getMaxX() {
      return bounds.getMaxX();
    }

    public double getMaxY() {
      return bounds.getMaxY();
    }

    public double getConnectorX() {
      return connectorX;
    }

    public double getConnectorY() {
      return connectorY;
    }

    /**
     * Sets the connector to x1, y1; x2, y2 is where the edge comes from, which the bends of the
     * edge reach on their own, so it is not kept.
     */
    public void setConnector(double x1, double y1, double x2, double y2) {
      // x2 and y2 are not used.
      connectorX = x1;
      connectorY = y1;
    }

    /** Adds a bend of the edge into the subtree; they are added from the subtree outward. */
    public void addConnectorPoint(double x, double y) {
      connectorPoints.add(new double[] {x, y});
    }

    /** Ends the connector points, turning them to run in the direction of the edge. */
    public void finishConnector() {
      // The points were added from the subtree outward; reversing makes them run from the edge's
      // source toward the subtree.
      Collections.reverse(connectorPoints);
    }

    /** Ends the path of the edge into the subtree with the connector points, and moves it with the box. */
    public void addPath(EdgePath path) {
      // The points go after those the path already has, so finishConnector must have run first.
      for (double[] p : connectorPoints) path.addPoint(p[0], p[1]);
      paths.add(path);
    }

    /** Moves the path of the edge with the box. */
    public void addEdge(Graph2 graph, Edge2 edge) {
      paths.add(graph.getEdgePath(edge));
    }

    /** Takes the other box in: it moves with this one, and the outline and bounds take it in. */
    public void merge(LayoutBox other) {
      members.add(other);
      bounds.add(other.bounds);
      for (int side = 0; side < 4; side++) {
        LayoutRange from = other.borders[side];
        // Each entry covers from its position to the next entry's; the last entry only closes the
        // one before it, so the loop stops there.
        for (LayoutRange.Entry e = from.first(); from.next(e) != null; e = from.next(e)) {
          double v = from.value(e);
          // Stretches where the other border is at infinity are skipped so they cannot overwrite
          // this border.
          if (Math.abs(v) == Double.MAX_VALUE) continue;
          // Top and left borders keep the smaller value, the outline point nearest that side;
          // bottom and right keep the larger.
          if (side == 0 || side == 3) borders[side].setMin(from.position(e), from.position(from.next(e)), v);
          else borders[side].setMax(from.position(e), from.position(from.next(e)), v);
        }
      }
    }

    /** Moves the box, its nodes, paths and taken in boxes, each once. */
    public void move(double dx, double dy) {
      // One identity map for boxes, nodes and paths, so anything held by several boxes moves only
      // once.
      Map<Object, Boolean> seen = new IdentityHashMap<>();
      ArrayList<LayoutBox> all = new ArrayList<>();
      all.add(this);
      seen.put(this, true);
      // Breadth first over members; the list grows while it is walked.
      for (int i = 0; i < all.size(); i++) {
        for (LayoutBox b : all.get(i).members) {
          if (seen.put(b, true) == null) all.add(b);
        }
      }
      for (LayoutBox b : all) {
        for (Node2 v : b.nodes) {
          if (seen.put(v, true) == null) graph.setLocation(v, graph.getX(v) + dx, graph.getY(v) + dy);
        }
        for (EdgePath path : b.paths) {
          if (seen.put(path, true) != null) continue;
          for (int i = 0; i < path.size(); i++) {
            path.setPoint(i, path.pointAt(i).x + dx, path.pointAt(i).y + dy);
          }
        }
        // Bounds, connector and borders belong to each box itself, so they move for every box in
        // the set.
        b.bounds.x += dx;
        b.bounds.y += dy;
        b.connectorX += dx;
        b.connectorY += dy;
        for (double[] p : b.connectorPoints) {
          p[0] += dx;
          p[1] += dy;
        }
        for (int side = 0; side < 4; side++) {
          // Top and bottom run along x and hold y, so their positions move by dx and values by dy;
          // left and right the other way round. Moving by (5, 2) turns a top entry from 0 to 10 at
          // y 3 into 5 to 15 at 5.
          b.borders[side] = side % 2 == 0 ? shifted(b.borders[side], dx, dy, side) : shifted(b.borders[side], dy, dx, side);
        }
      }
    }

    /** A copy of the border moved by d along its axis and by dv in its values. */
    private static LayoutRange shifted(LayoutRange r, double d, double dv, int side) {
      // A fresh range, with its stretches at infinity left as the sentinel rather than shifted.
      LayoutRange c = new LayoutRange(outside(side));
      for (LayoutRange.Entry e = r.first(); r.next(e) != null; e = r.next(e)) {
        double v = r.value(e);
        if (Math.abs(v) != Double.MAX_VALUE) c.set(r.position(e) + d, r.position(r.next(e)) + d, v + dv);
      }
      return c;
    }
  }
}
