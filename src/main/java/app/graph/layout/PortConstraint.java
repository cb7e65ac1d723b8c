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

  /**
   * Each side is one bit, so a set of sides is their bitwise or. For example NORTH | EAST is 5.
   */
  public static final int NORTH = 1;
  public static final int SOUTH = 2;
  public static final int EAST = 4;
  public static final int WEST = 8;

  private final int sides;
  private final boolean strong;
  private final boolean absolute;
  private final double x;
  private final double y;
  private final double distance;

  /**
   * A port anywhere on the allowed sides. It is not strong and not absolute, and its offset and
   * distance are 0.
   */
  private PortConstraint(int sides, boolean strong) {
    this(sides, strong, false, 0, 0, 0);
  }

  private PortConstraint(int sides, boolean strong, boolean absolute, double x, double y,
      double distance) {
    this.sides = sides;
    this.strong = strong;
    this.absolute = absolute;
    this.x = x;
    this.y = y;
    this.distance = distance;
  }

  /**
   * Any set of sides. Unlike the ports at an offset, this one is never strong.
   */
  public static PortConstraint ofSides(int sides) {
    return new PortConstraint(sides, false);
  }

  /** A port leaving its node in the given direction (one side bit), anywhere on that side. */
  public static PortConstraint create(int direction) {
    return new PortConstraint(direction, false);
  }

  /** A port at the offset (x, y) from the centre of its node, leaving in the given direction. */
  public static PortConstraint create(double x, double y, int direction) {
    // A port at a given offset is always strong and absolute.
    return new PortConstraint(direction, true, true, x, y, 0);
  }

  /** As {@link #create(double, double, int)}, with the length of the first straight piece. */
  public static PortConstraint create(double x, double y, int direction, double distance) {
    return new PortConstraint(direction, true, true, x, y, distance);
  }

  /** The one direction the edge leaves in: the first of north, south, east, west that is allowed, 0 for none. */
  public int getDirection() {
    // Bits above WEST are dropped first. So 255 gives 1 (NORTH), and EAST | WEST, which is 12,
    // gives 4 (EAST).
    return Integer.lowestOneBit(sides & (NORTH | SOUTH | EAST | WEST));
  }

  /** The offset of the port from the centre of its node; 0 unless {@link #isAbsolute()}. */
  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** The length of the straight piece at the port. */
  public double getDistance() {
    return distance;
  }

  /** Whether the port lies at a given offset, rather than anywhere on its side. */
  public boolean isAbsolute() {
    return absolute;
  }

  /**
   * The bits as given, including any above WEST, such as the 255 of any side.
   */
  public int sides() {
    return sides;
  }

  /** Whether the port must stay exactly where it is, rather than only on one of the sides. */
  public boolean isStrong() {
    return strong;
  }
}
