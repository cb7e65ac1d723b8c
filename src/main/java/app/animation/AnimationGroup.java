package app.animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Animations played together or one after the other, as one animation.
 */
public class AnimationGroup implements Animation {
  private final boolean sequential;
  private final List parts = new ArrayList();
  /** In a sequence, the index of the part playing now; -1 before the start. */
  private int current;

  AnimationGroup(boolean sequential) {
    this.sequential = sequential;
  }

  public void add(Animation a) {
    parts.add(a);
  }

  private Animation part(int i) {
    return (Animation) parts.get(i);
  }

  public long getDuration() {
    long d = 0;
    for (int i = 0; i < parts.size(); i++) {
      // In a sequence the durations add up; together the longest counts. Parts of 100 and 300 ms
      // last 400 ms in a sequence and 300 ms together.
      d = sequential ? d + part(i).getDuration() : Math.max(d, part(i).getDuration());
    }
    return d;
  }

  public void start() {
    current = -1;
    if (!sequential) {
      for (int i = 0; i < parts.size(); i++) {
        part(i).start();
      }
    }
  }

  public void update(double t) {
    double time = t * getDuration();
    if (!sequential) {
      for (int i = 0; i < parts.size(); i++) {
        long d = part(i).getDuration();
        // A part of zero duration is shown at its end at once. A part shorter than the group stays
        // at 1 after its time has passed.
        part(i).update(d <= 0 ? 1 : Math.min(1, time / d));
      }
      return;
    }
    // The part the time falls in; the parts before it are finished first, in order.
    int i = parts.isEmpty() ? -1 : 0;
    double begin = 0;
    // The search stops at the last part, so time past the end still goes to it.
    while (i < parts.size() - 1 && time >= begin + part(i).getDuration()) {
      begin += part(i).getDuration();
      i++;
    }
    advanceTo(i);
    if (current >= 0) {
      long d = part(current).getDuration();
      // The progress is clamped to 0..1, so rounding in time - begin cannot leave that range.
      part(current).update(d <= 0 ? 1 : Math.max(0, Math.min(1, (time - begin) / d)));
    }
  }

  /** Finishes the part playing now and the ones after it up to i, and starts part i. */
  private void advanceTo(int i) {
    while (current < i) {
      if (current >= 0) {
        part(current).update(1);
        part(current).stop();
      }
      current++;
      part(current).start();
    }
  }

  public void stop() {
    if (!sequential) {
      for (int i = 0; i < parts.size(); i++) {
        part(i).stop();
      }
      return;
    }
    // Parts that were never reached are still started, finished at 1 and stopped, in order.
    advanceTo(parts.size() - 1);
    if (current >= 0) {
      part(current).update(1);
      part(current).stop();
    }
    // Past the last index, so a later advanceTo in this run starts nothing again.
    current = parts.size();
  }
}
