package com.lorrerel.ui.text;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Lays a text out in lines: wrapped at word breaks to a width, hard line breaks kept, in a font
 * whose size a FontSizeFunctor chooses. The layout can then be drawn, or its lines listed, left
 * justified or centred.
 */
public class AutoLayout {
  /** The width to height ratio aimed at when only a least width is given. */
  public static final double DEFAULT_ASPECT_RATIO = 3.0;

  /** One laid-out line: where it starts in the text, how many characters, and its baseline start. */
  public static class Line {
    private final int mStart;
    private final int mCount;
    private final Point2 mPosition;

    public Line(int start, int count, Point2 position) {
      mStart = start;
      mCount = count;
      mPosition = position;
    }

    public int getStart() {
      return mStart;
    }

    public int getCount() {
      return mCount;
    }

    public Point2 getPosition() {
      return mPosition;
    }
  }

  /**
   * A line as laid out, its baseline measured down from the top of the bounds.
   */
  private static class Laid {
    final TextLayout mLayout;
    final int mStart;
    final int mCount;
    final double mBaseline;

    Laid(TextLayout layout, int start, int count, double baseline) {
      mLayout = layout;
      mStart = start;
      mCount = count;
      mBaseline = baseline;
    }
  }

  private final FontRenderContext mFontRenderContext;
  private final Font mFont;
  private final FontSizeFunctor mFontSizeFunctor;
  private boolean mFirstLineUsesCapHeight;
  private Font mDerivedFont;
  private final List<Laid> mLines = new ArrayList<>();
  private final List<Integer> mSoftNewlines = new ArrayList<>();
  private Rect2 mBounds = new Rect2(0, 0, 0, 0);

  public AutoLayout(FontRenderContext fontRenderContext, Font font, FontSizeFunctor fontSizeFunctor) {
    mFontRenderContext = fontRenderContext;
    mFont = font;
    mFontSizeFunctor = fontSizeFunctor;
    mDerivedFont = font;
  }

  /** Measures the first line from the top of its capitals, not from the font's full ascent. */
  public void setFirstLineUsesCapHeight(boolean firstLineUsesCapHeight) {
    mFirstLineUsesCapHeight = firstLineUsesCapHeight;
  }

  /** The font of the last layout, at the size chosen for its text. */
  public Font getDerivedFont() {
    return mDerivedFont;
  }

  public Rect2 getBounds() {
    return mBounds;
  }

  /** The text offsets where lines were wrapped (not the text's own line breaks). */
  public List<Integer> getSoftNewlines() {
    // The list itself, cleared and refilled by each layout.
    return mSoftNewlines;
  }

  /** Wraps the text so that no line is wider than maxWidth, unless one word alone is. */
  public Rect2 layoutWithMaximum(String text, double maxWidth) {
    return layout(attributed(text), maxWidth, 0);
  }

  /**
   * Wraps the text to about the aspect ratio (width to height) given, no narrower than minWidth;
   * the bounds are at least minWidth wide.
   */
  public Rect2 layoutWithMinimum(String text, double minWidth, double aspectRatio) {
    return layoutWithMinimum(attributed(text), minWidth, aspectRatio);
  }

  /** As layoutWithMinimum with the default aspect ratio, for styled text in its own fonts. */
  public Rect2 layoutWithMinimum(AttributedString text, double minWidth) {
    return layoutWithMinimum(text, minWidth, DEFAULT_ASPECT_RATIO);
  }

  private Rect2 layoutWithMinimum(AttributedString text, double minWidth, double aspectRatio) {
    // A pass with no wrapping gives the text's natural width and its line height.
    layout(text, Double.MAX_VALUE, 0);
    // The mean height per line; the font size when there are no lines.
    double lineHeight = mLines.isEmpty() ? mDerivedFont.getSize2D() : mBounds.height() / mLines.size();
    // The width whose bounds come out at about aspectRatio, taking width times lines as fixed: 600
    // wide on 1 line of 20 with ratio 3 gives sqrt(3 * 20 * 600), about 190.
    double width = Math.sqrt(aspectRatio * lineHeight * mBounds.width() * mLines.size());
    // Never wider than the unwrapped text nor narrower than minWidth; minWidth also floors the
    // bounds' width.
    return layout(text, Math.max(minWidth, Math.min(width, mBounds.width())), minWidth);
  }

  /**
   * Null text is laid out as empty.
   */
  private AttributedString attributed(String text) {
    if (text == null)
      text = "";
    // The size is chosen once from the whole text, before any wrapping.
    mDerivedFont = mFont.deriveFont(mFontSizeFunctor.getIdealSize(text));
    AttributedString as = new AttributedString(text);
    // addAttribute rejects an empty string, so empty text stays without a font attribute.
    if (!text.isEmpty())
      as.addAttribute(TextAttribute.FONT, mDerivedFont);
    return as;
  }

  private Rect2 layout(AttributedString text, double wrapWidth, double minWidth) {
    mLines.clear();
    mSoftNewlines.clear();
    AttributedCharacterIterator it = text.getIterator();
    int begin = it.getBeginIndex();
    int end = it.getEndIndex();
    double y = 0;
    double width = minWidth;
    int paragraphStart = begin;
    // Up to and including end, so text ending in a newline gets an empty last line and empty text
    // one empty line.
    while (paragraphStart <= end) {
      int paragraphEnd = paragraphStart;
      // Stops at the next newline or the end; the newline itself belongs to no line.
      for (char c = it.setIndex(paragraphStart); paragraphEnd < end && c != '\n'; c = it.next())
        paragraphEnd++;
      if (paragraphEnd > paragraphStart) {
        // Each hard line is measured alone, so wrapping never runs across a newline; offsets
        // inside it start at 0.
        AttributedString paragraph = new AttributedString(text.getIterator(), paragraphStart, paragraphEnd);
        LineBreakMeasurer measurer = new LineBreakMeasurer(paragraph.getIterator(), mFontRenderContext);
        BreakIterator breaks = BreakIterator.getLineInstance();
        breaks.setText(paragraph.getIterator());
        while (measurer.getPosition() < paragraphEnd - paragraphStart) {
          int start = measurer.getPosition();
          // With requireNextWord true this returns null rather than splitting a word that does not
          // fit; the width is capped so the unlimited first pass still fits in a float.
          TextLayout layout = measurer.nextLayout((float) Math.min(wrapWidth, Float.MAX_VALUE / 2), paragraphEnd - paragraphStart, true);
          if (layout == null)
            layout = measurer.nextLayout(Float.MAX_VALUE / 2, breaks.following(start), false);
          // Only the very first line of the whole text may use the cap height.
          double ascent = mLines.isEmpty() && mFirstLineUsesCapHeight ? capHeight() : layout.getAscent();
          // y goes down by the ascent to this line's baseline, then by descent and leading to the
          // top of the next.
          y += ascent;
          mLines.add(new Laid(layout, paragraphStart + start, layout.getCharacterCount(), y));
          y += layout.getDescent() + layout.getLeading();
          width = Math.max(width, layout.getAdvance());
          // A soft break is recorded only where the paragraph goes on, not at its end.
          if (measurer.getPosition() < paragraphEnd - paragraphStart)
            mSoftNewlines.add(paragraphStart + measurer.getPosition());
        }
      }
      else {
        // An empty line still takes one line's height in the derived font.
        y += mDerivedFont.getLineMetrics("X", mFontRenderContext).getHeight();
      }
      // Steps over the newline.
      paragraphStart = paragraphEnd + 1;
    }
    // The width is the widest line, at least minWidth; one long word can make it wider than the
    // wrap width.
    mBounds = new Rect2(0, 0, width, y);
    return mBounds;
  }

  private double capHeight() {
    // The height of a capital H's glyph bounds in the derived font.
    return new TextLayout("H", mDerivedFont, mFontRenderContext).getBounds().getHeight();
  }

  public Vector<Line> linesLeftJustified(Point2 origin) {
    return lines(origin, false);
  }

  public Vector<Line> linesCenterJustified(Point2 origin) {
    return lines(origin, true);
  }

  private Vector<Line> lines(Point2 origin, boolean centered) {
    Vector<Line> lines = new Vector<>();
    for (Laid laid : mLines)
      lines.add(new Line(laid.mStart, laid.mCount, new Point2(origin.x + indent(laid, centered), origin.y + laid.mBaseline)));
    return lines;
  }

  private double indent(Laid laid, boolean centered) {
    // Centred within the bounds' width, so lines are centred on each other and on minWidth.
    return centered ? (mBounds.width() - laid.mLayout.getAdvance()) / 2 : 0;
  }

  public void drawLeftJustified(Graphics2D g, Point2 origin) {
    draw(g, origin, false);
  }

  public void drawCenterJustified(Graphics2D g, Point2 origin) {
    draw(g, origin, true);
  }

  private void draw(Graphics2D g, Point2 origin, boolean centered) {
    for (Laid laid : mLines)
      laid.mLayout.draw(g, (float) (origin.x + indent(laid, centered)), (float) (origin.y + laid.mBaseline));
  }

  public static String sizeToString(int size) {
    return Integer.toString(size);
  }

  public static int stringToSize(String size) {
    // Surrounding spaces are allowed; anything else not a whole number throws
    // NumberFormatException.
    return Integer.parseInt(size.trim());
  }

  /** "plain", "bold", "italic" or "bolditalic" for a Font style. */
  public static String styleToString(int style) {
    // Styles are bit flags; PLAIN and any value not listed give "plain".
    switch (style) {
      case Font.BOLD:
        return "bold";
      case Font.ITALIC:
        return "italic";
      case Font.BOLD | Font.ITALIC:
        return "bolditalic";
      default:
        return "plain";
    }
  }

  public static int stringToStyle(String style) {
    // Case and surrounding spaces are ignored; unknown names give PLAIN.
    switch (style.trim().toLowerCase()) {
      case "bold":
        return Font.BOLD;
      case "italic":
        return Font.ITALIC;
      case "bolditalic":
        return Font.BOLD | Font.ITALIC;
      default:
        return Font.PLAIN;
    }
  }
}
