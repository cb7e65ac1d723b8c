package layout.crossing;

/**
 * More edge ends at the sides of a node, in the same three runs per side as a {@link Partition}.
 */
public interface GraphView {
  /**
   * Each method gives one of the three runs on the given side.
   */
  Segment before(int side);

  Segment between(int side);

  Segment after(int side);
}
