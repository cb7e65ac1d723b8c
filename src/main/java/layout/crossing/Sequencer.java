package layout.crossing;

/**
 * How a node is placed within its layer: the least height that it claims for its layer, and
 * where it sits between the top (0) and the bottom (1) of the layer.
 */
public class Sequencer {
  private double minimum;
  /**
   * 0.5 puts the node halfway between the top and the bottom of its layer.
   */
  private double spacing = 0.5;

  public double getMinimum() {
    return minimum;
  }

  public double getSpacing() {
    return spacing;
  }
}
