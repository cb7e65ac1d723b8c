package app.layout.orthogonal.core;

/**
 * The sides of its nodes at which an edge may leave and enter: a set of the side flags
 * {@link #LEFT}, {@link #TOP}, {@link #RIGHT} and {@link #BOTTOM}.
 */
public class PlacementMode {
  public static final int LEFT = 1;
  public static final int TOP = 2;
  public static final int RIGHT = 4;
  public static final int BOTTOM = 8;

  /** Every side is allowed. */
  public static final PlacementMode DEFAULT = new PlacementMode(LEFT | TOP | RIGHT | BOTTOM);

  private final int sides;

  public PlacementMode(int sides) {
    this.sides = sides;
  }

  /** Whether the given side flag is in this mode. */
  public boolean hasSide(int side) {
    return (sides & side) != 0;
  }
}
