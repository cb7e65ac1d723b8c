package app.view;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Scratch geometry objects reused by painting and hit testing, one set per thread.
 */
final class SharedScratch {
  /**
   * Each thread has its own set, but callers on one thread share it, so a value must not be held
   * across another call that uses it.
   */
  private static final ThreadLocal<SharedScratch> LOCAL = ThreadLocal.withInitial(SharedScratch::new);

  final Rectangle2D.Double rect = new Rectangle2D.Double();
  final Rectangle2D.Double bounds = new Rectangle2D.Double();
  final Point2D.Double point = new Point2D.Double();

  static SharedScratch get() {
    return LOCAL.get();
  }
}
