/*
 * Paints a path by filling it with one color and then stroking its outline with the other. The
 * Graphics2D is left set to the line color.
 */
package app.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

/**
 * A path filled with one color and outlined with another.
 */
public class ColoredPath implements GraphListener {
  private final GeneralPath path;
  private final Color fill;
  private final Color line;

  public ColoredPath(GeneralPath path, Color fill, Color line) {
    this.path = path;
    this.fill = fill;
    this.line = line;
  }

  public void paint(Graphics2D gfx) {
    gfx.setColor(fill);
    gfx.fill(path);
    gfx.setColor(line);
    gfx.draw(path);
  }

  public Rectangle getBounds() {
    Rectangle r = path.getBounds();
    // Grows the box by a pixel on every side, so 10,10,20,5 becomes 9,9,22,7, to cover the stroked
    // outline.
    r.grow(1, 1);
    return r;
  }
}
