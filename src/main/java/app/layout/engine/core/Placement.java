package app.layout.engine.core;

/**
 * A move that a force asks of a node in one round, with its strength.
 */
public class Placement extends Placed {
  /**
   * The engine adds this each round to the node's running total in LayoutState.
   */
  double weight;

  /** How strongly the force asked for the move, from 0 to 1. */
  public double getWeight() {
    return weight;
  }
}
