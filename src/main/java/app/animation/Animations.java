package app.animation;

/**
 * Makes groups of animations and pauses.
 */
public class Animations {
  private Animations() {
  }

  /** A group whose parts play at the same time. */
  public static AnimationGroup concurrent() {
    return new AnimationGroup(false);
  }

  /** A group whose parts play one after the other. */
  public static AnimationGroup sequential() {
    return new AnimationGroup(true);
  }

  /** An animation that changes nothing for the given milliseconds. */
  public static Animation pause(final long duration) {
    return new Animation() {
      public void start() {
      }

      public void update(double t) {
      }

      public void stop() {
      }

      public long getDuration() {
        // Only the duration matters here; in a sequential group a pause delays the parts after it.
        return duration;
      }
    };
  }
}
