package app.layout.engine.core;

/**
 * Changes a value of the force engine over a run, from one value to another, along a curve: the
 * strength of a pull (PULL, target a {@link PullBase}) or the room of the nodes (SIZE, target a
 * {@link SizeModifier}). The duration is the share of the run the change takes.
 */
public class Animator {
  public static final int PULL = 0;
  public static final int SIZE = 1;
  public static final int LINEAR = 0;
  public static final int EASE_IN = 1;
  public static final int EASE_OUT = 2;

  private final Object target;
  final int kind;
  private final double from;
  final double to;
  double duration = 1.0;
  private int curve = LINEAR;

  public Animator(Object target, int kind, double from, double to) {
    this.target = target;
    this.kind = kind;
    this.from = from;
    this.to = to;
  }

  public Object getTarget() {
    return target;
  }

  public void setDuration(double duration) {
    this.duration = duration;
  }

  public void setCurve(int curve) {
    this.curve = curve;
  }

  /** The value at the given progress of the run, 0 to 1. */
  double valueAt(double progress) {
    // A duration of 0 or less finishes the change at once. Duration 0.5 reaches the end value
    // halfway through and then stays there.
    double t = duration <= 0 ? 1 : Math.min(1, progress / duration);
    // Halfway through a change, ease-in gives 0.25 of it and ease-out gives 0.75.
    if (curve == EASE_IN) t = t * t;
    else if (curve == EASE_OUT) t = 1 - (1 - t) * (1 - t);
    return from + (to - from) * t;
  }
}
