package app.graph.layout;

/**
 * Restricts the sides of its node at which an edge end may attach. The sides are bits:
 * {@link #NORTH}, {@link #SOUTH}, {@link #EAST}, {@link #WEST}; 255 allows any side.
 */
public class PortConstraint {
  /** Data key of the provider giving the constraint of the source end of each edge. */
  public static final Object SOURCE_CONSTRAINT_KEY = "app.graph.layout.PortConstraint.SOURCE";
  /** Data key of the provider giving the constraint of the target end of each edge. */
  public static final Object TARGET_CONSTRAINT_KEY = "app.graph.layout.PortConstraint.TARGET";

  public static final int NORTH = 1;
  public static final int SOUTH = 2;
  public static final int EAST = 4;
  public static final int WEST = 8;

  private final int sides;
  private final boolean strong;

  private PortConstraint(int sides, boolean strong) {
    this.sides = sides;
    this.strong = strong;
  }

  public static PortConstraint ofSides(int sides) {
    return new PortConstraint(sides, false);
  }

  public int sides() {
    return sides;
  }

  /** Whether the port must stay exactly where it is, rather than only on one of the sides. */
  public boolean isStrong() {
    return strong;
  }
}
