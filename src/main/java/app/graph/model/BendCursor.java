package app.graph.model;

/**
 * A cursor over a sequence of elements: it points at one element at a time
 * and can be moved forwards and backwards.
 */
public interface BendCursor {
  /** Whether the cursor points at an element. */
  boolean ok();

  /** Moves to the following element. */
  void next();

  /** Moves to the preceding element. */
  void prev();

  /** Moves to the first element. */
  void reset();

  /** Moves to the last element. */
  void toLast();

  /** The number of elements in the sequence. */
  int size();

  /** The element the cursor points at. */
  Object current();
}
