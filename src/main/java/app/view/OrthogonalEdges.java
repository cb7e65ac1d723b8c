/*
 * Removes, one at a time, the bends of an edge path that are not corners, checking each against
 * its current neighbours. The source and target points stand in as neighbours at the two ends.
 */
package app.view;

/**
 * Tidies the paths of orthogonal edges.
 */
final class OrthogonalEdges {
  private OrthogonalEdges() {
  }

  /** Removes the bends that lie on a straight line with their neighbours. */
  static void normalize(ShapeBase s) {
    int i = 0;
    while (i < s.bendCount()) {
      double px, py, nx, ny;
      if (i == 0) {
        px = s.getSourcePoint().getX();
        py = s.getSourcePoint().getY();
      } else {
        px = s.getControlPoint(i - 1).getX();
        py = s.getControlPoint(i - 1).getY();
      }
      if (i == s.bendCount() - 1) {
        nx = s.getTargetPoint().getX();
        ny = s.getTargetPoint().getY();
      } else {
        nx = s.getControlPoint(i + 1).getX();
        ny = s.getControlPoint(i + 1).getY();
      }
      Bend b = s.getControlPoint(i);
      // A bend lies straight when both neighbours share its x, or both share its y. For example,
      // the middle of (0,0), (5,0), (10,0) is removed.
      boolean straight = (px == b.getX() && b.getX() == nx) || (py == b.getY() && b.getY() == ny);
      if (straight) {
        s.removePoint(b);
      } else {
        // The index moves on only when nothing was removed, so the bend that slides into place i
        // is checked next.
        i++;
      }
    }
  }
}
