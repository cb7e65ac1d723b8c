package app.layout;

import app.graph.layout.Bounds;

/**
 * The box of a node in a turned or mirrored frame of coordinates.
 */
public class RotatedBounds implements Bounds {
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public RotatedBounds(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }
}
