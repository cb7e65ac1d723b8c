/*
 * Exports a two-node graph and decodes the bytes again with ImageIO, so every check runs on the
 * picture a reader would get: its size against the graph bounds plus the margin, pixel colors
 * inside each node and in the margin, and how a fit-to-width setting scales all of it.
 */
package app.export.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.model.Node2;
import app.view.RealizedGraph;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ImageExportTest {

  private static RealizedGraph graph() {
    RealizedGraph g = new RealizedGraph();
    // Positions act as node centres here: A covers -30..30 by -20..20 and B 170..230 by 80..120,
    // which gives the bounds the first test asserts.
    Node2 a = g.addSizedLabeledNodeAt(0, 0, 60, 40, "A");
    Node2 b = g.addSizedLabeledNodeAt(200, 100, 60, 40, "B");
    g.getNodeRealizer(a).setFillColor(Color.red);
    g.getNodeRealizer(b).setFillColor(Color.blue);
    g.addEdge(a, b);
    return g;
  }

  private static BufferedImage export(Layers exporter, RealizedGraph g) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    exporter.export(g, out);
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  void graphIsPaintedToPngAndGifSizedToItsBounds() throws Exception {
    RealizedGraph g = graph();
    ImageWriterExporter png = new ImageWriterExporter(ImageIO.getImageWritersByFormatName("png").next());
    BufferedImage img = export(png, g);
    // bounds from -30,-20 to 230,120 plus the margin of 15 on each side
    assertEquals(290, img.getWidth());
    assertEquals(170, img.getHeight());
    // the node centers show their fill colors, the corner the white background
    assertEquals(Color.red.getRGB(), img.getRGB(15 + 30, 15 + 10));
    // Pixel 235,130 lies inside B, which covers pixels 185..245 by 115..155 once the margin of 15
    // is added.
    assertEquals(Color.blue.getRGB(), img.getRGB(15 + 230 - 10, 15 + 120 - 5));
    assertEquals(Color.white.getRGB(), img.getRGB(2, 160));
    // Exporting leaves no view listener registered on the graph.
    assertEquals(0, g.viewListenerCursor().size());

    BufferedImage gif = export(new GifExporter(), g);
    assertEquals(290, gif.getWidth());
    assertEquals(Color.red.getRGB(), gif.getRGB(45, 25));
    // the GIF background is transparent
    assertTrue((gif.getRGB(2, 160) >>> 24) == 0);
  }

  @Test
  void fitWidthScalesTheGraphToTheWidthGiven() throws Exception {
    ImageWriterExporter png = new ImageWriterExporter(ImageIO.getImageWritersByFormatName("png").next());
    png.getSettings().setFitMode(ExportSettings.FIT_WIDTH);
    png.getSettings().setWidth(580);
    BufferedImage img = export(png, graph());
    // 580 is twice the natural width of 290, so the height doubles from 170 to 340 and the red
    // pixel at 45,25 moves to 90,50: the margin scales with the graph.
    assertEquals(580, img.getWidth());
    assertEquals(340, img.getHeight());
    assertEquals(Color.red.getRGB(), img.getRGB(2 * 45, 2 * 25));
  }
}
