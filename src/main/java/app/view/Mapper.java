package app.view;

/**
 * Finds the handle that takes over the mouse at a point of a view, if any.
 */
public interface Mapper {
  /** The handle for the point, or null. */
  Handle findHandle(GraphView view, double x, double y, HitResult hits);
}
