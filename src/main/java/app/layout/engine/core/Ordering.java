package app.layout.engine.core;

/**
 * How long a run of the force engine goes: the budget of node moves, the share by which the
 * largest move shrinks each round, and the move (relative to the node spacing) below which the
 * layout counts as settled.
 */
public class Ordering {
  /**
   * The budget is split over the nodes: 1000 for 10 nodes allows 100 rounds.
   */
  private long budget = 1000;
  /**
   * Each round multiplies the largest move by 1 - coolingRate, so 0.05 leaves 95 percent.
   */
  double coolingRate = 0.05;
  double minDelta = 0.03;

  public long getBudget() {
    return budget;
  }

  public void setBudget(long budget) {
    this.budget = budget;
  }

  public void setCoolingRate(double rate) {
    coolingRate = rate;
  }

  public void setMinDelta(double delta) {
    minDelta = delta;
  }
}
