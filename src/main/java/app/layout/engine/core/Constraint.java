package app.layout.engine.core;

/**
 * The progress of a run of the force engine, handed to the modifiers and forces each round.
 */
public class Constraint {
  /**
   * The engine sets this before each round, as the round index over the round count.
   */
  double factor;

  /** How far the run has come, from 0 at the first round to 1 at the last. */
  public double getFactor() {
    return factor;
  }
}
