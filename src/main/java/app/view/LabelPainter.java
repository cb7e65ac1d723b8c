package app.view;

import java.awt.Graphics2D;

/**
 * Paints the background of a view. The graphics is in world coordinates; the rectangle is the
 * part of the view to paint, in view coordinates.
 */
public interface LabelPainter {
  /**
   * x, y, width and height are not in the coordinates gfx draws in.
   */
  void paint(Graphics2D gfx, int x, int y, int width, int height);
}
