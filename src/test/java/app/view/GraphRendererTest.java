/*
 * Checks that the renderer paints a two-node graph, both plainly and with its selection, onto the
 * graphics of a BufferedImage, which start with no clip, and that it does not throw.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class GraphRendererTest {

  @Test
  void paintsOntoAnImageWhoseGraphicsHaveNoClip() {
    RealizedGraph g = new RealizedGraph();
    g.addEdge(g.addNodeAt(20, 20), g.addNodeAt(80, 60));
    BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
    Graphics2D gfx = image.createGraphics();
    try {
      assertDoesNotThrow(() -> new GraphRenderer().paint(gfx, g));
      assertDoesNotThrow(() -> new GraphRenderer().paintSelected(gfx, g));
    } finally {
      // Graphics from createGraphics hold resources until they are disposed, so dispose runs even
      // when an assertion fails.
      gfx.dispose();
    }
  }
}
