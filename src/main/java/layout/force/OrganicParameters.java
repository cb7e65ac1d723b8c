package layout.force;

/**
 * The parameters of an {@link OrganicLayoutPipeline}: its time limit and the factors on the
 * repulsion between nodes and on the attraction along edges.
 */
public class OrganicParameters extends ForceParameters {
  /**
   * Milliseconds, compared with elapsedTime(); the default is 10 seconds.
   */
  private long timeLimit = 10000;
  private double repulsionFactor = 1;
  /**
   * Scales the edge pull and also the pull towards the center and towards the group centers.
   */
  private double attractionFactor = 1;

  public long getTimeLimit() {
    return timeLimit;
  }

  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  public double getRepulsionFactor() {
    return repulsionFactor;
  }

  public void setRepulsionFactor(double repulsionFactor) {
    this.repulsionFactor = repulsionFactor;
  }

  public double getAttractionFactor() {
    return attractionFactor;
  }

  public void setAttractionFactor(double attractionFactor) {
    this.attractionFactor = attractionFactor;
  }
}
