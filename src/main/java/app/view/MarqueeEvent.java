package app.view;

/**
 * The pointer hovers at a place of a view that a marquee handler takes care of.
 */
public class MarqueeEvent {
  private final GridContext view;
  private final double x;
  private final double y;
  private final HitResult hit;

  /**
   * All fields are final and there are no setters, so an event keeps what it was built with.
   */
  public MarqueeEvent(GridContext view, double x, double y, HitResult hit) {
    this.view = view;
    this.x = x;
    this.y = y;
    this.hit = hit;
  }

  public GridContext getView() {
    return view;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public HitResult getHit() {
    return hit;
  }
}
