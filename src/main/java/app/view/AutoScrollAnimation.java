package app.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Scrolls a view on every tick of a timer by an offset that the pointer sets: the farther the
 * pointer is from where scrolling began, the faster the view moves.
 */
public class AutoScrollAnimation implements ActionListener {
  private final GridContext view;
  private double dx;
  private double dy;
  private boolean running;

  /** The scroll begins at the world point x, y. */
  public AutoScrollAnimation(GridContext view, double x, double y) {
    // x and y are not kept; only the offset set later moves the view.
    this.view = view;
  }

  /** The distance, in world units, by which each tick moves the view. */
  public void setOffset(double dx, double dy) {
    // Each tick moves a tenth of the given offset; 50 gives 5 per tick.
    this.dx = dx / 10;
    this.dy = dy / 10;
  }

  public void start() {
    running = true;
  }

  public void stop() {
    running = false;
  }

  public void actionPerformed(ActionEvent e) {
    // Ticks do nothing before start, after stop, or while the offset is zero.
    if (running && (dx != 0 || dy != 0)) {
      java.awt.geom.Point2D c = view.getCenter();
      view.setCenter(c.getX() + dx, c.getY() + dy);
    }
  }
}
