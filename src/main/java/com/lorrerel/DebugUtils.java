package com.lorrerel;

import javax.swing.SwingUtilities;

/**
 * Keeps a failure seen where it cannot be thrown (off the event thread, for example) and reports
 * it on the event thread.
 */
public class DebugUtils {
  private static Throwable sPendingThrowable;

  /** The failure is printed once the event thread gets to it; while one waits, others are dropped. */
  public static synchronized void setPendingThrowableToReport(Throwable throwable) {
    // Only the first failure is kept until report runs; later ones are dropped, not queued.
    if (sPendingThrowable == null) {
      sPendingThrowable = throwable;
      SwingUtilities.invokeLater(DebugUtils::report);
    }
  }

  private static synchronized void report() {
    sPendingThrowable.printStackTrace();
    // Cleared after printing, so the next failure schedules a report of its own.
    sPendingThrowable = null;
  }
}
