package app.graph.model;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends BendCursor {
  /** The edge the cursor points at. */
  Edge2 edge();

  /** Moves to the following edge, wrapping from the last to the first. */
  void cyclicNext();

  /** Moves to the preceding edge, wrapping from the first to the last. */
  void cyclicPrev();
}
