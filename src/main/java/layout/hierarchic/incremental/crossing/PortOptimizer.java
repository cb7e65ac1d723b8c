package layout.hierarchic.incremental.crossing;

/**
 * Settings of the hierarchic layout for the ends of an edge: the least length of the first and
 * the last segment.
 */
public class PortOptimizer {
  private double minimumSegmentLength = 10;

  public double getMinimumSegmentLength() {
    return minimumSegmentLength;
  }
}
