package app.geom;

/**
 * A number that can be read and set.
 */
public interface MutableScalar extends Scalar {
  /**
   * Sets the number that Scalar.getValue reads.
   */
  void setValue(double value);
}
