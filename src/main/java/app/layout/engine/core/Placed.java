package app.layout.engine.core;

/**
 * A move that a force asks of a node in one round.
 */
public class Placed {
  /**
   * Forces add to dx and dy, so the moves of several forces sum.
   */
  double dx;
  double dy;
}
