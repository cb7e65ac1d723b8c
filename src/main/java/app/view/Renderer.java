package app.view;

import java.awt.Graphics2D;

/**
 * Paints the figures and shapes of a graph that lie in the clip of the graphics.
 */
public interface Renderer {
  void paint(Graphics2D g, RealizedGraph graph);

  /** Paints the graph as its selection is shown. */
  void paintSelected(Graphics2D g, RealizedGraph graph);
}
