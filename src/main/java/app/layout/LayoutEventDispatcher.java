/*
 * Passes each step of a LayoutAlgorithm run to the registered listeners, in the order they were
 * added. The list is copied on write, so each fire walks a snapshot: a listener added or removed
 * during a fire is not seen by that loop. A listener that throws stops the loop for the rest.
 */
package app.layout;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners of a {@link LayoutAlgorithm} of the steps of its runs, in the order they
 * were added.
 */
public class LayoutEventDispatcher {
  private final LayoutAlgorithm algorithm;
  private final CopyOnWriteArrayList<LayoutListener> listeners = new CopyOnWriteArrayList<>();

  public LayoutEventDispatcher(LayoutAlgorithm algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Adding the same listener twice makes it hear every event twice; remove takes out only the
   * first copy.
   */
  public void addListener(LayoutListener listener) {
    listeners.add(listener);
  }

  public void removeListener(LayoutListener listener) {
    listeners.remove(listener);
  }

  public void fireBeforeLayout() {
    for (LayoutListener l : listeners) l.beforeLayout(algorithm);
  }

  public void fireAfterPrepare() {
    for (LayoutListener l : listeners) l.afterPrepare(algorithm);
  }

  public void fireAfterPerform() {
    for (LayoutListener l : listeners) l.afterPerform(algorithm);
  }

  public void fireAfterFinish() {
    for (LayoutListener l : listeners) l.afterFinish(algorithm);
  }

  public void fireError(Throwable error) {
    for (LayoutListener l : listeners) l.layoutFailed(algorithm, error);
  }
}
