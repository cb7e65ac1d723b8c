package app.util;

/**
 * Measures elapsed wall-clock time in milliseconds, from creation or the last reset.
 */
public class Stopwatch {
  private long start = System.currentTimeMillis();
  /**
   * -1 means still running; stop keeps only the first stop time until reset.
   */
  private long stopped = -1;

  /** Starts measuring again from now. */
  public void reset() {
    start = System.currentTimeMillis();
    stopped = -1;
  }

  /** Freezes the elapsed time at its present value. */
  public void stop() {
    if (stopped < 0) stopped = System.currentTimeMillis();
  }

  /** Milliseconds since the start, up to the stop if the watch was stopped. */
  public long elapsed() {
    // Stopped at 1500 after a start at 1000, this stays 500.
    return (stopped < 0 ? System.currentTimeMillis() : stopped) - start;
  }
}
