package app.view;

import java.awt.event.MouseEvent;

/**
 * A mouse event of a view together with its position in world coordinates.
 */
public class WorldMouseEvent {
  private final GraphView view;
  private final double x;
  private final double y;
  private final MouseEvent event;

  /**
   * The caller supplies x and y in world coordinates. The mouse event keeps its own component
   * coordinates, which need not match them.
   */
  public WorldMouseEvent(GraphView view, double x, double y, MouseEvent event) {
    this.view = view;
    this.x = x;
    this.y = y;
    this.event = event;
  }

  public GraphView getView() {
    return view;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public MouseEvent getEvent() {
    return event;
  }
}
