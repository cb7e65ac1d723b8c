/*
 * Holds a width and height fixed at construction; toString joins them with an x, so width 2.0 and
 * height 3.5 print as 2.0x3.5.
 */
package app.geom;

/**
 * An immutable width and height.
 */
public class Dimension2 {
  private final double width;
  private final double height;

  public Dimension2(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double width() {
    return width;
  }

  public double height() {
    return height;
  }

  public String toString() {
    return width + "x" + height;
  }
}
