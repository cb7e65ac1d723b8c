package app.graph.algo;

/**
 * Stops a long running layout: {@link #update()} throws it when the running thread has been
 * interrupted, and the layout catches it and keeps what it has reached.
 */
public class LayerStatistics extends RuntimeException {
  /** Throws a LayerStatistics if the running thread has been interrupted. */
  public static void update() {
    // isInterrupted leaves the interrupt flag set, so every later check throws as well.
    if (Thread.currentThread().isInterrupted()) throw new LayerStatistics();
  }
}
