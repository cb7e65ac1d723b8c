/*
 * Keeps a bend as a movable point with selection and visibility flags. Moving it through moveTo or
 * translate invalidates the owning shape so the shape rebuilds its path. Changing the flags does
 * not invalidate it.
 */
package app.view;

/**
 * A bend of an edge shape: a point in world coordinates that the path passes through.
 */
public class Bend {
  private final ShapeBase owner;
  private double x;
  private double y;
  private boolean selected;
  private boolean visible = true;

  public Bend(ShapeBase owner, double x, double y) {
    this.owner = owner;
    this.x = x;
    this.y = y;
  }

  public ShapeBase getOwner() {
    return owner;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public void moveTo(double x, double y) {
    this.x = x;
    this.y = y;
    // Without this the owner would keep drawing its old path after the bend moves.
    owner.invalidate();
  }

  public void translate(double dx, double dy) {
    moveTo(x + dx, y + dy);
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * An inclusive test on the point alone, ignoring visibility: a bend at (10,5) lies in the box
   * 0,0,10,5. A negative width or height contains no point.
   */
  public boolean intersects(double rx, double ry, double rw, double rh) {
    return x >= rx && x <= rx + rw && y >= ry && y <= ry + rh;
  }
}
