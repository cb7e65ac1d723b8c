package app.graph;

/**
 * A scale factor: the share of a movement that is passed on.
 */
public class Scaling {
  private final double factor;

  public Scaling(double factor) {
    this.factor = factor;
  }

  /**
   * E.g. factor 0.5 turns a move of 10 into 5.
   */
  public double scale(double value) {
    return value * factor;
  }
}
