package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lannetia.display.CanvasComponent;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/** Writes the diagram as a JPEG image, sized like the PNG export, on a white background. */
public class DiagramJPEGExporter extends DiagramPNGExporter {

  public DiagramJPEGExporter(CanvasComponent canvas, ImageExportAttributes attrs) {
    super(canvas, attrs);
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    // JPEG has no alpha channel, so the image is RGB with white filled under the diagram.
    ImageIO.write(render(BufferedImage.TYPE_INT_RGB, Color.WHITE), "jpeg", stream.getOutputStream());
  }
}
