/*
 * Measures a two-column table once, in the constructor, and later draws it into whatever frame
 * draw is given. The constructor copies at most maxRows entries in the map's iteration order and
 * turns null values into empty strings. It fixes the key and value column widths from the widest
 * texts, squeezed to fit maxWidth. getSize and draw use the same widths, line width and cell
 * insets, and each text is shortened to its column only when it is drawn. Each colour is optional;
 * leaving one null skips that part of the drawing.
 */
package com.lorrerel.ui;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.ColorRGB;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A two-column table of names and values, such as an element's user-defined attributes, measured
 * for and drawn into a diagram. Texts too wide for the table are cut short with an ellipsis; rows
 * past the maximum are left out.
 */
public class KeyValueTableDisplay {
  private static final String ELLIPSIS = "\u2026";
  private final List<String[]> mRows = new ArrayList<>();
  private final float mLineWidth;
  private final Insets2 mInsets;
  private final Font mFont;
  private final FontRenderContext mFontRenderContext;
  /**
   * Text widths only; the padding and the lines are added around them.
   */
  private final double mKeyWidth;
  private final double mValueWidth;
  private final double mRowHeight;
  private ColorRGB mTextColor;
  private ColorRGB mBackColor;
  private ColorRGB mGridColor;
  private ColorRGB mBorderColor;

  public KeyValueTableDisplay(Map<String, Object> attributes, int lineWidth, int maxWidth, int maxRows, Insets2 cellInsets, Font font,
                              FontRenderContext fontRenderContext) {
    mLineWidth = lineWidth;
    mInsets = cellInsets;
    mFont = font;
    mFontRenderContext = fontRenderContext;
    double keyWidth = 0;
    double valueWidth = 0;
    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
      // Checked before adding, so a maxRows of 0 gives an empty table.
      if (mRows.size() == maxRows)
        break;
      String key = entry.getKey();
      String value = entry.getValue() == null ? "" : entry.getValue().toString();
      mRows.add(new String[] { key, value });
      keyWidth = Math.max(keyWidth, textWidth(key));
      valueWidth = Math.max(valueWidth, textWidth(value));
    }
    // The insets' width is counted once for each of the two columns.
    double cellPad = cellInsets.width();
    double room = maxWidth - 3 * lineWidth - 2 * cellPad;
    if (keyWidth + valueWidth > room) {
      // The names keep up to half the room; the values get the rest.
      keyWidth = Math.min(keyWidth, Math.max(room / 2, room - valueWidth));
      // Values never get a negative width.
      valueWidth = Math.max(0, room - keyWidth);
    }
    mKeyWidth = keyWidth;
    mValueWidth = valueWidth;
    // A sample with a capital and a descender gives a single height used for every row.
    mRowHeight = font.getLineMetrics("Xg", fontRenderContext).getHeight() + cellInsets.height();
  }

  private double textWidth(String text) {
    return mFont.getStringBounds(text, mFontRenderContext).getWidth();
  }

  /** The text, shortened with an ellipsis to fit the width. */
  private String fit(String text, double width) {
    if (textWidth(text) <= width)
      return text;
    // Drops one character at a time from the end and measures each try, always keeping at least
    // one character before the ellipsis.
    for (int end = text.length() - 1; end > 0; end--) {
      String shorter = text.substring(0, end) + ELLIPSIS;
      if (textWidth(shorter) <= width)
        return shorter;
    }
    // Reached when even one character and the ellipsis do not fit.
    return ELLIPSIS;
  }

  public Delta2 getSize() {
    // Mirrors the room calculation, so a squeezed table comes out exactly maxWidth wide: 90.5 +
    // 90.5 + 16 + 3 = 200.
    double width = mKeyWidth + mValueWidth + 2 * mInsets.width() + 3 * mLineWidth;
    // n rows have n + 1 horizontal lines; 3 rows of 18 with a line width of 1 give 54 + 4 = 58.
    double height = mRows.size() * mRowHeight + (mRows.size() + 1) * mLineWidth;
    return new Delta2(width, height);
  }

  public void setTextColor(ColorRGB color) {
    mTextColor = color;
  }

  public void setBackColor(ColorRGB color) {
    mBackColor = color;
  }

  public void setGridColor(ColorRGB color) {
    mGridColor = color;
  }

  public void setBorderColor(ColorRGB color) {
    mBorderColor = color;
  }

  public void draw(Graphics2D g, Rect2 frame) {
    Rectangle2D.Double box = new Rectangle2D.Double(frame.xMin(), frame.yMin(), frame.width(), frame.height());
    if (mBackColor != null) {
      g.setColor(mBackColor.asColor());
      g.fill(box);
    }
    g.setStroke(new BasicStroke(mLineWidth));
    // The split lies past the left line, the key column and the key cell's padding.
    double split = frame.xMin() + mLineWidth + mKeyWidth + mInsets.width();
    if (mGridColor != null) {
      g.setColor(mGridColor.asColor());
      g.draw(new Line2D.Double(split, frame.yMin(), split, frame.yMax()));
      // Starts at 1 because the border draws the top and bottom edges.
      for (int i = 1; i < mRows.size(); i++) {
        // With a row height of 18 and a line width of 1, the lines fall 19 and 38 below the top.
        double y = frame.yMin() + i * (mRowHeight + mLineWidth);
        g.draw(new Line2D.Double(frame.xMin(), y, frame.xMax(), y));
      }
    }
    if (mBorderColor != null) {
      g.setColor(mBorderColor.asColor());
      g.draw(box);
    }
    g.setFont(mFont);
    // With no text colour, the text takes whatever colour is current, possibly the border or grid
    // colour just set.
    if (mTextColor != null)
      g.setColor(mTextColor.asColor());
    float ascent = mFont.getLineMetrics("Xg", mFontRenderContext).getAscent();
    for (int i = 0; i < mRows.size(); i++) {
      // Baseline of row i: the top line, the earlier rows with their lines, the top inset, then
      // the ascent.
      float y = (float) (frame.yMin() + mLineWidth + i * (mRowHeight + mLineWidth) + mInsets.getTop() + ascent);
      g.drawString(fit(mRows.get(i)[0], mKeyWidth), (float) (frame.xMin() + mLineWidth + mInsets.getLeft()), y);
      g.drawString(fit(mRows.get(i)[1], mValueWidth), (float) (split + mLineWidth + mInsets.getLeft()), y);
    }
  }

  /** The whole table as HTML rows, nothing cut short, for a tool tip. */
  public String toolTip() {
    StringBuilder sb = new StringBuilder("<table>");
    for (String[] row : mRows)
      sb.append("<tr><td><b>").append(escape(row[0])).append("</b></td><td>").append(escape(row[1])).append("</td></tr>");
    return sb.append("</table>").toString();
  }

  private static String escape(String text) {
    // The ampersand is replaced first so the entities added afterwards are not escaped a second
    // time.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
