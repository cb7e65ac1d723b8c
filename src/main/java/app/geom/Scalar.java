package app.geom;

/**
 * A number that can be read.
 */
public interface Scalar {
  /**
   * The current number; MutableScalar adds a setter.
   */
  double getValue();
}
