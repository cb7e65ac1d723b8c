package layout.force;

/**
 * The cage of an organic layout: keeps the node centers within a rectangle or an ellipse, and at
 * the end stretches the layout to a width-to-height ratio.
 */
public class Measures extends Stage {
  private static final byte NONE = 0, RECTANGLE = 1, ELLIPSE = 2;
  private byte shape = NONE;
  private double x, y, width, height;
  private double aspectRatio;

  public void clearCage() {
    shape = NONE;
    // Also drops the aspect ratio.
    aspectRatio = 0;
  }

  public void setRectangle(double x, double y, double w, double h) {
    set(RECTANGLE, x, y, w, h);
  }

  /** Keeps the nodes within the circle around x,y. */
  public void setCircle(double x, double y, double radius) {
    set(ELLIPSE, x - radius, y - radius, 2 * radius, 2 * radius);
  }

  /** Keeps the nodes within the ellipse that fills the given rectangle. */
  public void setEllipse(double x, double y, double w, double h) {
    set(ELLIPSE, x, y, w, h);
  }

  /** Stretches the final layout to the given ratio of width to height; 0 for none. */
  public void setAspectRatio(double ratio) {
    aspectRatio = ratio;
  }

  private void set(byte shape, double x, double y, double w, double h) {
    this.shape = shape;
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  @Override
  protected void constrain(ForceLayout layout) {
    if (shape == NONE) {
      return;
    }
    double cx = x + width / 2, cy = y + height / 2;
    for (ForceNode n : layout.nodes) {
      if (shape == RECTANGLE) {
        // Only the centers are clamped, so boxes can stick out by half their size.
        n.x = GroupPlacementStrategy.clamp(n.x, x, x + width);
        n.y = GroupPlacementStrategy.clamp(n.y, y, y + height);
      } else {
        // Coordinates scaled so the ellipse is the unit circle; r above 1 means outside.
        double rx = (n.x - cx) / (width / 2), ry = (n.y - cy) / (height / 2);
        double r = Math.sqrt(rx * rx + ry * ry);
        if (r > 1) {
          // Dividing the offset by r puts the center on the border along the line to the center;
          // radius 10 and a node 20 off give r 2 and 10 off.
          n.x = cx + (n.x - cx) / r;
          n.y = cy + (n.y - cy) / r;
        }
      }
    }
  }

  @Override
  protected void finish(ForceLayout layout) {
    if (aspectRatio <= 0 || layout.nodes.length < 2) {
      return;
    }
    // -MAX_VALUE, since Double.MIN_VALUE is the smallest positive value.
    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (ForceNode n : layout.nodes) {
      minX = Math.min(minX, n.x - n.width / 2);
      maxX = Math.max(maxX, n.x + n.width / 2);
      minY = Math.min(minY, n.y - n.height / 2);
      maxY = Math.max(maxY, n.y + n.height / 2);
    }
    // Ratio 2 on a 100 by 100 layout gives sx 2 and sy 1.
    double w = maxX - minX, h = maxY - minY;
    // Only stretches, so no two nodes come closer: the narrow side grows to the ratio.
    double sx = Math.max(1, aspectRatio * h / w), sy = Math.max(1, w / (aspectRatio * h));
    double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
    for (ForceNode n : layout.nodes) {
      n.x = cx + (n.x - cx) * sx;
      n.y = cy + (n.y - cy) * sy;
    }
  }
}
