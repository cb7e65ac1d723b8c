package app.view;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import app.geom.NodeBox;

/**
 * Label hooks for labels cropped to a size given by their owner: the content is measured as
 * usual and painted clipped to the box.
 */
public class LabelAligner implements LabelModelBase.Painter {
  public static final LabelAligner INSTANCE = new LabelAligner();

  /** Measures the content of the label; the size policy decides later which size the box gets. */
  public void align(LabelModelBase label, FontRenderContext frc, byte sizePolicy) {
    LabelSizer.INSTANCE.update(label, frc);
  }

  public void paintContent(LabelModelBase label, Graphics2D gfx) {
    NodeBox b = label.getBoundingBox();
    Shape clip = gfx.getClip();
    // One extra unit in width and height keeps the right and bottom border lines inside the clip.
    gfx.clip(new Rectangle2D.Double(b.x, b.y, b.width + 1, b.height + 1));
    LabelSizer.INSTANCE.paintContent(label, gfx);
    // Restores the caller's clip, which clip() only narrowed.
    gfx.setClip(clip);
  }
}
