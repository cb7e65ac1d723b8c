/*
 * Measures a label's text lines and icon into its minimum width and height, and paints the label's
 * bounding box with the icon at its left and the text lines beside it. The two sides work apart:
 * update only writes minWidth and minHeight, while calculateUnionRect and paintContent read the
 * label's current bounding box. The same INSET is kept on each side, both in measuring and in
 * painting.
 */
package app.view;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import app.geom.NodeBox;

/**
 * The default label hooks: measures the text and icon, paints box, icon and text lines.
 */
public class LabelSizer implements LabelModelBase.Painter, LabelModelBase.BoundsProvider {
  public static final LabelSizer INSTANCE = new LabelSizer();

  static final double INSET = 2;

  /** Stores the size of text and icon as the label's content size, unless its policy is 4. */
  public void update(LabelModelBase label, FontRenderContext frc) {
    if (label.sizePolicy == 4) {
      return;
    }
    double w = 0, h = 0;
    // The limit -1 keeps trailing empty strings, so "a\n" gives two lines and the height counts
    // the empty last line too.
    String[] lines = label.getText().split("\n", -1);
    // Splitting empty text still yields one empty line, so this check keeps w and h at 0 and an
    // icon-only label gets no text height.
    if (label.getText().length() > 0) {
      for (int i = 0; i < lines.length; i++) {
        Rectangle2D r = label.getFont().getStringBounds(lines[i], frc);
        w = Math.max(w, r.getWidth());
      }
      // Every line gets the height of the same sample string's metrics, whatever characters it
      // holds.
      h = lines.length * label.getFont().getLineMetrics("Xg", frc).getHeight();
    }
    Icon icon = label.getIcon();
    if (icon != null) {
      // The gap is added only when there is text width. For example, text 40 wide, icon 16 and gap
      // 4 give w = 60, so minWidth = 64.
      w += icon.getIconWidth() + (w > 0 ? label.getIconTextGap() : 0);
      h = Math.max(h, icon.getIconHeight());
    }
    label.minWidth = w + 2 * INSET;
    label.minHeight = h + 2 * INSET;
  }

  public void calculateUnionRect(LabelModelBase label, Rectangle2D bounds) {
    NodeBox b = label.getBoundingBox();
    // add grows the caller's rectangle to the union with the label's box; it does not replace it.
    bounds.add(new Rectangle2D.Double(b.x, b.y, b.width, b.height));
  }

  public void paintContent(LabelModelBase label, Graphics2D gfx) {
    NodeBox b = label.getBoundingBox();
    paintBox(label, gfx, new Rectangle2D.Double(b.x, b.y, b.width, b.height));
    double x = b.x + INSET;
    Icon icon = label.getIcon();
    if (icon != null) {
      // The icon is centred vertically: a box 30 high and an icon 16 high put it 7 below the box
      // top.
      icon.paintIcon(null, gfx, (int) x, (int) (b.y + (b.height - icon.getIconHeight()) / 2));
      x += icon.getIconWidth() + label.getIconTextGap();
    }
    // The text gets the width from x to the right inset of the box.
    paintText(label, gfx, x, b.y + INSET, b.x + b.width - INSET - x);
  }

  /** Fills the box in the label's fill colour and outlines it in its border colour, where it has them. */
  static void paintBox(LabelModelBase label, Graphics2D gfx, Rectangle2D r) {
    if (label.getFillColor() != null) {
      gfx.setColor(label.getFillColor());
      gfx.fill(r);
    }
    if (label.getBorderColor() != null) {
      gfx.setColor(label.getBorderColor());
      gfx.draw(r);
    }
  }

  /** Draws the text lines from the top at (x,y), aligned within the width. */
  static void paintText(LabelModelBase label, Graphics2D gfx, double x, double y, double width) {
    if (label.getText().length() == 0) {
      return;
    }
    gfx.setFont(label.getFont());
    gfx.setColor(label.getTextColor() != null ? label.getTextColor() : java.awt.Color.black);
    FontRenderContext frc = gfx.getFontRenderContext();
    float lineHeight = label.getFont().getLineMetrics("Xg", frc).getHeight();
    float ascent = label.getFont().getLineMetrics("Xg", frc).getAscent();
    String[] lines = label.getText().split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      double lw = label.getFont().getStringBounds(lines[i], frc).getWidth();
      double lx = label.getAlignment() == 0 ? x
          : label.getAlignment() == 2 ? x + width - lw : x + (width - lw) / 2;
      // ly is a baseline, so the ascent is added to the top of each line's slot.
      float ly = (float) y + i * lineHeight + ascent;
      gfx.drawString(lines[i], (float) lx, ly);
      if (label.isUnderlineText()) {
        // The underline runs one pixel below the baseline, across the measured line width.
        gfx.drawLine((int) lx, (int) ly + 1, (int) (lx + lw), (int) ly + 1);
      }
    }
  }
}
