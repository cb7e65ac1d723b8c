package app.view;

/**
 * Told by running animations which items they take over and give back, which drawings they
 * show, and when a frame changed the view.
 */
public interface AnimationListener {
  /** The view the animations run in. */
  GridContext getView();

  /** The animation starts moving the figure. */
  void detachItem(Figure item);

  /** The animation has stopped moving the figure. */
  void attachItem(Figure item);

  /**
   * The animation starts moving the edge shape.
   */
  void detachEdge(ShapeBase edge);

  /**
   * The animation has stopped moving the edge shape.
   */
  void attachEdge(ShapeBase edge);

  /** The animation starts showing the drawing. */
  void attachPaint(GraphListener paint);

  /**
   * The animation stops showing the drawing.
   */
  void detachPaint(GraphListener paint);

  /** A frame changed the view. */
  void tick();
}
