package app.layout.engine.core;

/**
 * A move that a force asks of a node in one round, with its strength.
 */
public class Placement extends Placed {
  double weight;

  /** The length of the move the force asked for. */
  public double getWeight() {
    return weight;
  }
}
