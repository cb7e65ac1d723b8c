package app.graph.layout;

/**
 * The box of a node in a layout graph, which may be moved and resized.
 */
public class NodeLayout implements Bounds {
  private double x;
  private double y;
  private double width = 30;
  private double height = 30;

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

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * The upper left corner stays, so the centre moves: from 30 to 60 wide at x 0 shifts it from 15
   * to 30.
   */
  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
