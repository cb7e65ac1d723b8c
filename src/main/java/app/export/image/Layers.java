package app.export.image;

import app.view.GridContext;
import app.view.RealizedGraph;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The base of the image exporters: paints a graph on a canvas sized and placed by the export
 * settings, into an image that the subclass makes and writes.
 */
public abstract class Layers {
  private ExportSettings settings = new ExportSettings();

  public ExportSettings getSettings() {
    return settings;
  }

  public void setSettings(ExportSettings settings) {
    this.settings = settings;
  }

  public abstract String getDescription();

  public abstract String getFileExtension();

  protected abstract BufferedImage createImage(int width, int height);

  protected abstract void writeImage(BufferedImage outputImage, OutputStream out)
      throws IOException;

  /** A canvas showing the graph; it is registered with the graph until the export ends. */
  public GridContext createCanvas(RealizedGraph graph) {
    return new GridContext(graph);
  }

  /** Paints the graph as the settings say and writes the image to the stream. */
  public void export(RealizedGraph graph, OutputStream out) throws IOException {
    GridContext canvas = createCanvas(graph);
    try {
      settings.setGraph(graph);
      // A view set earlier is kept; otherwise the graph's active grid view is used, but never the
      // export canvas itself.
      if (settings.getView() == null && graph.getActiveView() instanceof GridContext
          && graph.getActiveView() != canvas) {
        settings.setView((GridContext) graph.getActiveView());
      }
      settings.applyTo(canvas);
      // A zero-sized canvas still gives a 1x1 image, since a BufferedImage needs a positive width
      // and height.
      int w = Math.max(1, canvas.getWidth());
      int h = Math.max(1, canvas.getHeight());
      BufferedImage image = createImage(w, h);
      Graphics2D g = image.createGraphics();
      try {
        g.setClip(0, 0, w, h);
        canvas.paintView(g, new Rectangle(0, 0, w, h));
      } finally {
        g.dispose();
      }
      writeImage(image, out);
    } finally {
      // Runs even if painting or writing throws, so the canvas never stays registered with the
      // graph.
      graph.removeView(canvas);
    }
  }
}
