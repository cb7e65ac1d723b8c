package layout.force;

/**
 * Paces a force-directed run: its speed scales how far the nodes may move in a round, and its
 * delay waits after every round so the run can be watched. It counts the time the run has
 * simulated, the sum of the speeds of its rounds.
 */
public class Scheduler extends Stage {
  private long delay;
  private double speed = 1;
  private double time;

  public void setDelay(long delay) {
    this.delay = delay;
  }

  public long getDelay() {
    return delay;
  }

  public void setSpeed(double speed) {
    this.speed = speed;
  }

  /** The simulated time of the runs so far. */
  public double getTime() {
    return time;
  }

  @Override
  protected void step(ForceLayout layout) {
    // Set every round before move(), so a new speed applies from the next round.
    layout.speed = speed;
  }

  @Override
  protected void constrain(ForceLayout layout) {
    // Adds the speed of each round, so speed 0.5 for 10 rounds counts 5.
    time += speed;
    if (delay > 0) {
      try {
        // Sleeps on the thread of the run, so every round takes at least the delay.
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set for the caller; the run goes on.
        Thread.currentThread().interrupt();
      }
    }
  }
}
