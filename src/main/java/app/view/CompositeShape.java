/*
 * Groups drawables into one: paint hands the same Graphics2D to each part in turn, so later parts
 * cover earlier ones, and getBounds unions their boxes.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawables painted together, in the order they were added.
 */
public class CompositeShape implements GraphListener {
  private final List parts = new ArrayList();

  /** Adds a drawable; null is ignored. */
  public void add(GraphListener part) {
    if (part != null) {
      parts.add(part);
    }
  }

  public void paint(Graphics2D gfx) {
    for (int i = 0; i < parts.size(); i++) {
      ((GraphListener) parts.get(i)).paint(gfx);
    }
  }

  public Rectangle getBounds() {
    Rectangle r = null;
    for (int i = 0; i < parts.size(); i++) {
      Rectangle b = ((GraphListener) parts.get(i)).getBounds();
      // The first box is copied, and union returns a new rectangle, so no part's own rectangle is
      // changed.
      r = r == null ? new Rectangle(b) : r.union(b);
    }
    // With no parts the bounds are an empty rectangle at the origin, not null.
    return r != null ? r : new Rectangle();
  }
}
