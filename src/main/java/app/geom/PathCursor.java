package app.geom;

import app.graph.model.BendCursor;

/**
 * A cursor over the points of a path.
 */
public interface PathCursor extends BendCursor {
  /** The point the cursor points at. */
  Point3 point();
}
