package app.layout.orthogonal.core;

/**
 * The sides of a node at which an edge may lie: a set of the side flags {@link #LEFT},
 * {@link #TOP}, {@link #RIGHT} and {@link #BOTTOM}. There is one instance for each set, so modes
 * compare by identity; a mode of one side is a direction.
 */
public class PlacementMode {
  public static final int LEFT = 1;
  public static final int TOP = 2;
  public static final int RIGHT = 4;
  public static final int BOTTOM = 8;

  private static final PlacementMode[] MODES = new PlacementMode[16];

  static {
    for (int i = 0; i < MODES.length; i++) {
      MODES[i] = new PlacementMode(i);
    }
  }

  /** Every side is allowed. */
  public static final PlacementMode DEFAULT = MODES[LEFT | TOP | RIGHT | BOTTOM];

  private final int sides;

  private PlacementMode(int sides) {
    this.sides = sides;
  }

  /** The mode of the given side flags. */
  public static PlacementMode of(int sides) {
    // The mask keeps only the four flags, so any int maps to one of the 16 modes.
    return MODES[sides & 15];
  }

  /** Whether the given side flag is in this mode. */
  public boolean hasSide(int side) {
    return (sides & side) != 0;
  }

  /** The mode turned a quarter counterclockwise: top to left, left to bottom and so on. */
  public PlacementMode previous() {
    int turned = 0;
    turned |= hasSide(TOP) ? LEFT : 0;
    turned |= hasSide(LEFT) ? BOTTOM : 0;
    turned |= hasSide(BOTTOM) ? RIGHT : 0;
    turned |= hasSide(RIGHT) ? TOP : 0;
    // Example: TOP|RIGHT, 6, becomes LEFT|TOP, 3.
    return MODES[turned];
  }
}
