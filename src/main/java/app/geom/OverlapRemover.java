/*
 * Reports meeting pairs with a sweep: objects are sorted by their left edge, and each is tested
 * only against later ones whose left edge does not pass its right edge. Segments are tested as
 * lines, and boxes and Items by their rectangles, so boxes that only touch count as meeting.
 */
package app.geom;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Finds the pairs of overlapping objects among boxes ({@link NodeBox}),
 * segments ({@link EdgeLayout}) and {@link Item}s, and reports each pair once.
 */
public class OverlapRemover {
  /** Receives the overlapping pairs. */
  public interface Handler {
    void onOverlap(Object o1, Object o2);
  }

  private OverlapRemover() {
  }

  /** Calls the handler for every pair of objects whose areas meet. */
  public static void findOverlaps(Collection objects, Handler handler) {
    ArrayList<Object> list = new ArrayList<>(objects);
    list.sort(Comparator.comparingDouble(o -> bounds(o).getMinX()));
    for (int i = 0; i < list.size(); i++) {
      Object a = list.get(i);
      Rectangle2D ba = bounds(a);
      // The loop stops at the first later object that starts right of a's right edge, because
      // sorting means every further one starts there too; each pair is tested once, in sorted
      // order.
      for (int j = i + 1; j < list.size() && bounds(list.get(j)).getMinX() <= ba.getMaxX(); j++) {
        Object b = list.get(j);
        if (meet(a, b)) handler.onOverlap(a, b);
      }
    }
  }

  private static Rectangle2D bounds(Object o) {
    if (o instanceof EdgeLayout) return line((EdgeLayout) o).getBounds2D();
    NodeBox b = o instanceof Item ? ((Item) o).getItem() : (NodeBox) o;
    return new Rectangle2D.Double(b.x, b.y, b.width, b.height);
  }

  private static Line2D line(EdgeLayout s) {
    return new Line2D.Double(s.getStart().x, s.getStart().y, s.getEnd().x, s.getEnd().y);
  }

  private static boolean meet(Object a, Object b) {
    if (a instanceof EdgeLayout && b instanceof EdgeLayout) return line((EdgeLayout) a).intersectsLine(line((EdgeLayout) b));
    if (a instanceof EdgeLayout) return meetsBox(line((EdgeLayout) a), bounds(b));
    if (b instanceof EdgeLayout) return meetsBox(line((EdgeLayout) b), bounds(a));
    Rectangle2D ra = bounds(a), rb = bounds(b);
    return ra.getMinX() <= rb.getMaxX() && rb.getMinX() <= ra.getMaxX()
        && ra.getMinY() <= rb.getMaxY() && rb.getMinY() <= ra.getMaxY();
  }

  private static boolean meetsBox(Line2D l, Rectangle2D r) {
    // A segment lying wholly inside the box crosses no border, so containment of one end point is
    // checked as well.
    return r.intersectsLine(l) || r.contains(l.getP1());
  }
}
