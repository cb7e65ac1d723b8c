/*
 * Draws the labels left to right, separated by a fixed arrow string, each label in its own
 * optional font and colour, and maps a click back to the label under it. getPreferredSize,
 * segmentAt and paintComponent each rebuild the layout from font metrics and must agree: all start
 * at PAD, measure each label in its own font, and measure each separator in the component's font.
 * The font and colour arrays may be shorter than the labels or hold nulls; those segments fall
 * back to the component's font and foreground.
 */
package com.lorrerel.ui;

import com.lorrerel.graphics.ColorRGB;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A row of labelled segments, such as the path from the top of a diagram down to the group shown;
 * clicking a segment selects it and tells the listeners.
 */
public class PathBar extends JComponent {
  private static final long serialVersionUID = 1L;
  private static final String SEPARATOR = " \u203a ";
  private static final int PAD = 4;
  private String[] mLabels = new String[0];
  private Font[] mFonts;
  private ColorRGB[] mColors;
  /**
   * -1 means nothing is selected; new labels reset it to -1.
   */
  private int mSelected = -1;
  private final List<ActionListener> mListeners = new ArrayList<>();

  public PathBar() {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Clicks on a separator or on the padding give -1 and are ignored; the y position is not
        // checked.
        int segment = segmentAt(e.getX());
        if (segment >= 0) {
          mSelected = segment;
          // The action command is the clicked label's text.
          ActionEvent event = new ActionEvent(PathBar.this, ActionEvent.ACTION_PERFORMED, mLabels[segment]);
          // Iterates over a copy so a listener may add listeners while the event is delivered.
          for (ActionListener l : new ArrayList<>(mListeners))
            l.actionPerformed(event);
        }
      }
    });
  }

  public void addActionListener(ActionListener listener) {
    mListeners.add(listener);
  }

  public void setSegmentLabels(String[] labels) {
    mLabels = labels;
    mSelected = -1;
    // Labels change the preferred width, so the component revalidates as well as repaints; colours
    // do not, so setSegmentColors only repaints.
    revalidate();
    repaint();
  }

  public void setSegmentFonts(Font[] fonts) {
    mFonts = fonts;
    revalidate();
    repaint();
  }

  public void setSegmentColors(ColorRGB[] colors) {
    mColors = colors;
    repaint();
  }

  public int getSegmentCount() {
    return mLabels.length;
  }

  /** The segment clicked last, counted from the left. */
  public int getSelectedSegment() {
    return mSelected;
  }

  private Font fontOf(int segment) {
    return mFonts != null && segment < mFonts.length && mFonts[segment] != null ? mFonts[segment] : getFont();
  }

  private int segmentAt(int x) {
    int left = PAD;
    for (int i = 0; i < mLabels.length; i++) {
      int right = left + getFontMetrics(fontOf(i)).stringWidth(mLabels[i]);
      if (x >= left && x < right)
        return i;
      // The next label starts after the separator; labels 30 and 40 pixels wide with a 12-pixel
      // separator cover 4 to 33 and 46 to 85.
      left = right + getFontMetrics(getFont()).stringWidth(SEPARATOR);
    }
    return -1;
  }

  @Override
  public Dimension getPreferredSize() {
    int width = 2 * PAD;
    int height = 0;
    for (int i = 0; i < mLabels.length; i++) {
      FontMetrics metrics = getFontMetrics(fontOf(i));
      // n labels have n - 1 separators between them.
      width += metrics.stringWidth(mLabels[i]) + (i > 0 ? getFontMetrics(getFont()).stringWidth(SEPARATOR) : 0);
      height = Math.max(height, metrics.getHeight());
    }
    // The tallest font sets the height, with PAD above and below.
    return new Dimension(width, height + 2 * PAD);
  }

  @Override
  protected void paintComponent(Graphics g) {
    int x = PAD;
    for (int i = 0; i < mLabels.length; i++) {
      if (i > 0) {
        g.setFont(getFont());
        g.setColor(getForeground());
        g.drawString(SEPARATOR, x, PAD + g.getFontMetrics().getAscent());
        x += g.getFontMetrics().stringWidth(SEPARATOR);
      }
      g.setFont(fontOf(i));
      g.setColor(mColors != null && i < mColors.length && mColors[i] != null ? mColors[i].asColor() : getForeground());
      // Each label's baseline is PAD plus its own font's ascent, so labels in different fonts line
      // up at their tops, not at their baselines.
      g.drawString(mLabels[i], x, PAD + g.getFontMetrics().getAscent());
      x += g.getFontMetrics().stringWidth(mLabels[i]);
    }
  }
}
