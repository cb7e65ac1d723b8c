package app.view;

import java.awt.Graphics2D;

/**
 * A drawing that an animation effect shows: painted in full by paint, or quickly as its box.
 */
public interface BitVector extends GraphListener {
  /** Paints the drawing quickly, as its box. */
  void paintBox(Graphics2D g);
}
