package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.geom.Rect2i;
import com.lannetia.display.CanvasComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * Writes the diagram as a PNG image of the width and height (in pixels) that the attributes give;
 * without them the image is the diagram's frame plus an 18 pixel margin on each side.
 */
public class DiagramPNGExporter implements Exporter {
  /**
   * The margin is 18 pixels on each side; the PDF and SVG exports share it.
   */
  static final int MARGIN = 18;
  private final CanvasComponent canvas;
  private final ImageExportAttributes attrs;

  public DiagramPNGExporter(CanvasComponent canvas, ImageExportAttributes attrs) {
    this.canvas = canvas;
    this.attrs = attrs;
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    ImageIO.write(render(BufferedImage.TYPE_INT_ARGB, null), "png", stream.getOutputStream());
  }

  /** Draws the diagram scaled into an image, over the background when one is given. */
  BufferedImage render(int imageType, Color background) {
    canvas.setPrintOptions(-2);
    try {
      Rect2i frame = canvas.getPrintFrame();
      int baseWidth = frame.size.dx + 2 * MARGIN, baseHeight = frame.size.dy + 2 * MARGIN;
      // Width and height override the size each on its own. A missing or non-numeric value keeps
      // the frame-plus-margin size.
      int width = intAttr(ImageExportAttributes.WIDTH, baseWidth), height = intAttr(ImageExportAttributes.HEIGHT, baseHeight);
      // Each side is at least 1 pixel, since BufferedImage rejects zero sizes. The scale below
      // still uses the unclamped values.
      BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), imageType);
      Graphics2D g = image.createGraphics();
      // Without a background the ARGB image stays transparent.
      if (background != null) {
        g.setColor(background);
        g.fillRect(0, 0, width, height);
      }
      // The frame-plus-margin drawing is scaled to the requested size, on each axis separately. A
      // 436 pixel base drawn at 872 wide scales by 2.
      g.scale((double) width / baseWidth, (double) height / baseHeight);
      drawDiagram(canvas, g, frame, attrs);
      g.dispose();
      return image;
    } finally {
      canvas.resetPrintOptions();
    }
  }

  private int intAttr(String key, int fallback) {
    Object v = attrs.get(key);
    // Any Number is accepted and truncated by intValue.
    return v instanceof Number ? ((Number) v).intValue() : fallback;
  }

  /** Draws the diagram with its frame's top left corner at the margin, honouring ink and selection settings. */
  static void drawDiagram(CanvasComponent canvas, Graphics2D g, Rect2i frame, ImageExportAttributes attrs) {
    // Save-ink is a static setting shared by all canvases, so the old value is restored in
    // finally.
    boolean oldSaveInk = CanvasComponent.getSaveInk();
    CanvasComponent.setSaveInk(Boolean.TRUE.equals(attrs.get(ImageExportAttributes.SAVEINK)));
    try {
      // This moves the frame's top left corner to (18, 18). The reverse translate hands g back to
      // the caller unshifted.
      g.translate(MARGIN - frame.origin.x, MARGIN - frame.origin.y);
      canvas.drawComponentForPrinting(g, Boolean.TRUE.equals(attrs.get(ImageExportAttributes.DRAWSELECTION)));
      g.translate(frame.origin.x - MARGIN, frame.origin.y - MARGIN);
    } finally {
      CanvasComponent.setSaveInk(oldSaveInk);
    }
  }
}
