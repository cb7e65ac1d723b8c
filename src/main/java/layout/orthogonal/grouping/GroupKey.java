package layout.orthogonal.grouping;

/**
 * The key of an edge group at a node: the edges of a node that carry the same key are grouped.
 * Overlapping groups share one route near the node, vertical ones from above or below and the
 * others from the side; the nodes at the other ends of a separable group are kept apart; the
 * edges of a fixed group keep their routes.
 */
public class GroupKey {
  private final boolean overlapping;
  private final boolean vertical;
  private final boolean separable;
  private final boolean fixed;

  /**
   * The four flags are kept as given; no combination of them is checked or rejected.
   */
  public GroupKey(boolean overlapping, boolean vertical, boolean separable, boolean fixed) {
    this.overlapping = overlapping;
    this.vertical = vertical;
    this.separable = separable;
    this.fixed = fixed;
  }

  public boolean isOverlapping() {
    return overlapping;
  }

  public boolean isVertical() {
    return vertical;
  }

  public boolean isSeparable() {
    return separable;
  }

  public boolean isFixed() {
    return fixed;
  }
}
