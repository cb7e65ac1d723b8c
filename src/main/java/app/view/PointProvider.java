package app.view;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import app.io.FormatException;

/**
 * The port at one end of an edge shape: a point given as an offset from the center of the end
 * figure. The edge path starts at this anchor and is clipped where it leaves the figure.
 */
public class PointProvider {
  private double x;
  private double y;
  /** The edge shape that holds the port, once the port was set on one. */
  ShapeBase owner;

  public PointProvider() {
  }

  /**
   * Only the offsets are copied; owner stays null until the copy is set on a shape.
   */
  public PointProvider(PointProvider p) {
    x = p.x;
    y = p.y;
  }

  public PointProvider copy() {
    return new PointProvider(this);
  }

  /** The horizontal offset from the figure's center. */
  public double getX() {
    return x;
  }

  /** The vertical offset from the figure's center. */
  public double getY() {
    return y;
  }

  /**
   * Both offsets change before the owner is told, so the path is invalidated with the new point.
   */
  public void setOffsets(double x, double y) {
    this.x = x;
    this.y = y;
    notifyChanged();
  }

  /** The anchor in world coordinates for the given end figure. */
  public double getAnchorX(Figure f) {
    return f.getCenterX() + x;
  }

  public double getAnchorY(Figure f) {
    return f.getCenterY() + y;
  }

  /**
   * Finds where the segment from (x1,y1), inside the figure, to (x2,y2) leaves the figure.
   * Returns false if the second point lies inside the figure too.
   */
  public boolean clip(Figure f, double x1, double y1, double x2, double y2, Point2D result) {
    // This check comes first, so a segment that never leaves the figure skips the boundary search.
    if (f.containsPoint(x2, y2)) {
      return false;
    }
    return f.findBoundaryPoint(x1, y1, x2, y2, result);
  }

  /** Tells the edge shape that holds the port that the port changed. */
  protected void notifyChanged() {
    if (owner != null) {
      owner.invalidate();
    }
  }

  /** Paints the port at the given end figure: a small square at the anchor. */
  public void paintPort(Graphics2D gfx, Figure f) {
    gfx.setColor(Figure.getHandleColor());
    // The square runs from anchor - 2 to anchor + 3, so it sits about centered on the anchor.
    gfx.fill(new Rectangle2D.Double(getAnchorX(f) - 2, getAnchorY(f) - 2, 5, 5));
  }

  /** Grows the bounds to take in the anchor. */
  public void growBounds(Rectangle2D bounds, Figure f) {
    bounds.add(getAnchorX(f), getAnchorY(f));
  }

  public void writeState(ObjectOutputStream out) throws IOException {
    // This is a format version byte; readState rejects any other value.
    out.writeByte(0);
    out.writeDouble(x);
    out.writeDouble(y);
  }

  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Only version 0 is known, so any other byte means the stream does not hold this layout.
    if (in.readByte() != 0) {
      throw new FormatException();
    }
    x = in.readDouble();
    y = in.readDouble();
  }
}
