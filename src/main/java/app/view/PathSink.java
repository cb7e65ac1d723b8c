package app.view;

import java.awt.geom.PathIterator;

/**
 * Receives the segments of a path.
 */
public interface PathSink {
  /**
   * Edge shapes pass an iterator over their built path, with no transform applied.
   */
  void append(PathIterator segments);
}
