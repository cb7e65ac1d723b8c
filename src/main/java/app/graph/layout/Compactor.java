package app.graph.layout;

import app.geom.Point3;
import app.graph.model.EdgeCursor;
import java.util.ArrayList;

/**
 * Tidies the edge paths of a drawing: drops bends that repeat the point before them and bends
 * that lie on the straight line between their neighbours. Nodes are not moved.
 */
public class Compactor implements Core {
  public boolean canLayout(Graph2 graph) {
    return true;
  }

  public void doLayout(Graph2 graph) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      ArrayList<Point3> points = new ArrayList<>(graph.getPoints(ec.edge()));
      ArrayList<Point3> bends = new ArrayList<>();
      // points holds source port, bends and target port, so it has at least two entries and the
      // loop sees only the bends.
      Point3 prev = points.get(0);
      for (int i = 1; i < points.size() - 1; i++) {
        Point3 p = points.get(i);
        Point3 next = points.get(i + 1);
        // Zero means collinear: (0,0),(5,0),(10,0) gives 5*0-0*10 = 0, so (5,0) is dropped.
        double cross = (p.x - prev.x) * (next.y - p.y) - (p.y - prev.y) * (next.x - p.x);
        if (!p.equals(prev) && Math.abs(cross) > 1.0E-6) {
          bends.add(p);
          prev = p;
        }
      }
      graph.setBends(ec.edge(), bends);
    }
  }
}
