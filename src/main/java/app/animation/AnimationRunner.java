package app.animation;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import app.view.GraphView;

/**
 * Plays an animation on the calling thread: starts it, updates it with the time passed over its
 * duration, redrawing the view after each frame, and stops it after the update at 1.
 */
public class AnimationRunner {
  private static final long FRAME = 20;
  private GraphView view;

  public void setView(GraphView view) {
    this.view = view;
  }

  public void play(Animation a) {
    a.start();
    long duration = a.getDuration();
    long begin = System.currentTimeMillis();
    // The time passed is read again each round, and the loop ends once it reaches the duration.
    // With a duration of 0 the loop is skipped.
    for (long t = 0; t < duration; t = System.currentTimeMillis() - begin) {
      a.update((double) t / duration);
      redraw();
      try {
        Thread.sleep(FRAME);
      } catch (InterruptedException ex) {
        // The interrupt flag is kept for the caller, and the animation is still finished below.
        Thread.currentThread().interrupt();
        break;
      }
    }
    // This runs even after an early break or a last frame before the end, so stop always follows
    // an update at 1.
    a.update(1);
    a.stop();
    redraw();
  }

  private void redraw() {
    // On the event thread a queued repaint would only run after the animation, so the view is
    // painted at once.
    if (view instanceof JComponent && SwingUtilities.isEventDispatchThread()) {
      JComponent c = (JComponent) view;
      c.paintImmediately(0, 0, c.getWidth(), c.getHeight());
    } else if (view != null) {
      view.update();
    }
  }
}
