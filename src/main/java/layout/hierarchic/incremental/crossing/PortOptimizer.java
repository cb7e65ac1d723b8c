package layout.hierarchic.incremental.crossing;

/**
 * Settings of the hierarchic layout for an edge: its least length, which the gap between the
 * layers it connects must reach, and the least length of its first and last segment.
 */
public class PortOptimizer {
  /**
   * The setters check no range, so zero or negative lengths are accepted.
   */
  private double minimumLength = 20;
  private double minimumSegmentLength = 10;

  public double getMinimumLength() {
    return minimumLength;
  }

  public void setMinimumLength(double length) {
    minimumLength = length;
  }

  public double getMinimumSegmentLength() {
    return minimumSegmentLength;
  }

  public void setMinimumSegmentLength(double length) {
    minimumSegmentLength = length;
  }
}
