package app.layout.engine.core;

/**
 * Pulls nodes towards a ring around the origin: a node nearer to the origin than radius - spread
 * or farther than radius + spread is moved towards the band, the more the stronger the pull.
 * The weight of a move is its distance from the band in spreads, at most 1.
 */
public class PullBase {
  private double radius;
  private double spread;
  /**
   * The pull animator sets this each round.
   */
  double strength = 1.0;

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public void setSpread(double spread) {
    this.spread = spread;
  }

  /** Adds the pull on the node to the move and returns it. */
  public Placed place(NodeContext source, Constraint factor, Placement weight) {
    double x = source.state.x;
    double y = source.state.y;
    double d = Math.sqrt(x * x + y * y);
    // off is negative inside the band and positive outside it. Radius 100, spread 10 and d 80 give
    // off -10 and a push outward.
    double off = d < radius - spread ? d - (radius - spread) : d > radius + spread ? d - (radius + spread) : 0;
    if (off != 0) {
      // a node at the origin is pulled out along the x-axis
      double ux = d == 0 ? 1 : x / d;
      double uy = d == 0 ? 0 : y / d;
      weight.dx -= ux * off * strength;
      weight.dy -= uy * off * strength;
    }
    // how far outside the band the node is, in spreads, counted up to one
    weight.weight = spread > 0 ? Math.min(1, Math.abs(off) / spread) : off != 0 ? 1 : 0;
    return weight;
  }
}
