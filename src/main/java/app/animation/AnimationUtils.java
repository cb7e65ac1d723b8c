package app.animation;

/**
 * Wraps animations.
 */
public class AnimationUtils {
  private AnimationUtils() {
  }

  /** The animation played slowly at its start and end and fast in the middle. */
  public static Animation wrap(final Animation a) {
    return new Animation() {
      public void start() {
        a.start();
      }

      public void update(double t) {
        // Smoothstep keeps 0 at 0, 0.5 at 0.5 and 1 at 1; 0.25 becomes 0.15625.
        a.update(t * t * (3 - 2 * t));
      }

      public void stop() {
        a.stop();
      }

      public long getDuration() {
        return a.getDuration();
      }
    };
  }
}
