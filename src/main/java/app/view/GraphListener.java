package app.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something drawn on a view besides the graph, such as a highlight or an effect.
 */
public interface GraphListener {
  /**
   * Called with the graphics already scaled and moved to world coordinates.
   */
  void paint(Graphics2D gfx);

  /** The area the drawing covers, in world coordinates. */
  Rectangle getBounds();
}
