package app.geom;

import app.graph.model.BendCursor;

/**
 * A cursor over line segments.
 */
public interface EdgeLayoutCursor extends BendCursor {
  /** The segment the cursor points at. */
  EdgeLayout segment();
}
