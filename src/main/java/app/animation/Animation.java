package app.animation;

/**
 * A change shown over time: started once, then updated with the progress from 0 to 1, then
 * stopped once.
 */
public interface Animation {
  /** Called once before the first update. */
  void start();

  /** Shows the state at the given progress, from 0 to 1. */
  void update(double t);

  /** Called once after the last update. */
  void stop();

  /** The time the animation takes, in milliseconds. */
  long getDuration();
}
