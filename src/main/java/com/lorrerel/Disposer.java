package com.lorrerel;

/**
 * Undoes a temporary change (a saved clip, colour, transform…) when disposed.
 */
public abstract class Disposer {
  public abstract void dispose();

  /** Disposes the disposer unless it is null. */
  public static void dispose(Disposer disposer) {
    // Lets callers dispose without first testing for null.
    if (disposer != null) {
      disposer.dispose();
    }
  }
}
