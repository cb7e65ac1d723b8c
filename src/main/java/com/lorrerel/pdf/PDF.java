/*
 * Provides an abstract drawing surface for writing PDF documents. Both factories create the IText
 * subclass, attach a file or in-memory output stream, set the page size and then call setup.
 * Subclasses supply the low-level text, path, color, image, template and link operations. This
 * class builds helpers on top of them: rectangle and line strokes, underlined link text, and a
 * text cursor (line start, string start, line height) that moves down one line after each
 * showTextLine call or table row. The inner Column class lays out table cells left to right from
 * the line start and can shorten text with an ellipsis so it fits.
 */
package com.lorrerel.pdf;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.PixelBuffer;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PDF {
    /**
     * Receives the document bytes and is set by a getInstance factory before setup runs;
     * toByteArray works only when this is the in-memory stream.
     */
    protected OutputStream outputStream;

    protected PageSize pageSize;
    /**
     * Makes beginPage and endPage alternate; each throws if called out of turn.
     */
    protected boolean pageOpen;
    /**
     * Filled by pageRect on its first call, so it keeps the page dimensions from that moment.
     */
    private Rect2 pageRect;
    protected Font currentFont;
    /**
     * Vertical step used by nextTextLine; it stays 0 until set, and then nextTextLine does not
     * move the cursor.
     */
    private double textLineHeight;
    /**
     * Left edge of the current text line; column offsets and separator rules are measured from it,
     * and nextTextLine moves it down.
     */
    private Point2 textLineStart;

    /**
     * Built lazily by pageSizes and shared by every instance.
     */
    private static Vector<PageSize> pageSizes;

    private static final boolean DEBUG = false;

    public static final double POINTS_PER_INCH = 72;

    protected PDF() {}

    /**
     * Converts inches to points; for example, 8.5 inches gives 72 × 8.5 = 612 points.
     */
    public static double inches(double i) {
        return POINTS_PER_INCH * i;
    }

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static final String HELVETICA = "Helvetica";
    public static final String HELVETICA_BOLD = "Helvetica-Bold";
    public static final String HELVETICA_OBLIQUE = "Helvetica-Oblique";
    public static final String COURIER = "Courier";
    public static final String SYMBOL = "Symbol";

    public static final int CHOP_NONE = 0;
    public static final int CHOP_START = 1;
    public static final int CHOP_MIDDLE = 2;
    public static final int CHOP_END = 3;

    /**
     * Opens the file before setup, so a file that cannot be created makes this call throw before
     * any PDF work starts.
     */
    public static PDF getInstance(File f, PageSize ps) throws Exception {
        PDF pdf = new IText();
        pdf.outputStream = new FileOutputStream(f);
        pdf.pageSize = ps;
        pdf.setup();
        return pdf;
    }

    /**
     * Keeps the output in memory so that toByteArray can return it.
     */
    public static PDF getInstance(PageSize ps) throws Exception {
        PDF pdf = new IText();
        pdf.outputStream = new ByteArrayOutputStream();
        pdf.pageSize = ps;
        pdf.setup();
        return pdf;
    }

    /**
     * Names a page format by id and description. The two-argument constructor leaves the rotate
     * flag false.
     */
    public static class PageSize implements Serializable {
        String id;
        String description;
        boolean rotate;
        private static final long serialVersionUID = -7013798334485122412L;

        PageSize(String _id, String _description) {
            id = _id;
            description = _description;
        }

        PageSize(String _id, String _description, boolean _rotate) {
            id = _id;
            description = _description;
            rotate = _rotate;
        }

        public void setID(String _id) {
            id = _id;
        }

        public void setDescription(String _d) {
            description = _d;
        }

        public void setRotate(boolean _r) {
            rotate = _r;
        }

        public String id() {
            return id;
        }

        public String description() {
            return description;
        }

        public boolean rotate() {
            return rotate;
        }
    }

    /**
     * Fills the list on the first call, with Letter first and A4 second, and returns the same
     * Vector on every call. Changes a caller makes to it affect every later lookup and the
     * default.
     */
    public static Vector<PageSize> pageSizes() {
        if (pageSizes == null) {
            pageSizes = new Vector<PageSize>();
            pageSizes.add(new PageSize("Letter", "Letter (United States)"));
            pageSizes.add(new PageSize("A4", "A4 (almost everywhere else)"));
        }

        return pageSizes;
    }

    /**
     * Returns the first entry of the shared list, which is Letter unless a caller has changed the
     * list.
     */
    public static PageSize defaultPageSize() {
        return pageSizes().elementAt(0);
    }
    
    /**
     * Searches the list for an exact, case-sensitive id match and returns null when nothing
     * matches.
     */
    public static PageSize pageSizeForID(String id) {
        for (Enumeration<PageSize> e = pageSizes().elements(); e.hasMoreElements();) {
            PageSize pageSize = (PageSize) e.nextElement();
            if (pageSize.id().equals(id)) {
                return pageSize;
            }
        }
        return null;
    }

    /**
     * DEBUG is a false constant, so this prints nothing unless that constant is changed.
     */
    protected void debugPrint(String message) {
        if (DEBUG) {
            System.out.println(message);
        }
    }

    protected abstract void setup() throws Exception;

    public abstract Delta2 pageDimensions();

    /**
     * Builds the rectangle from the origin with the page dimensions.
     */
    public Rect2 pageRect() {
        if (pageRect == null) {
            pageRect = new Rect2(Point2.ZERO, pageDimensions());
        }
        return pageRect;
    }

    public abstract Font getFont(double size) throws Exception;

    public abstract Font getFont(String family, double size) throws Exception;

    public abstract void setTitle(String s);

    public abstract void setSubject(String s);

    public abstract void setKeywords(String s);

    public abstract void setAuthor(String s);

    public abstract void setCreator(String s);

    public abstract void open() throws Exception;

    public abstract void close();

    /**
     * Returns the bytes written so far, and only for instances made by the in-memory factory; a
     * file-backed instance gets an IllegalStateException.
     */
    public byte[] toByteArray() {
        if (outputStream instanceof ByteArrayOutputStream) {
            return ((ByteArrayOutputStream) outputStream).toByteArray();
        } else {
            throw new IllegalStateException("not initialized to return byte array");
        }
    }

    /**
     * Calling this twice without an endPage in between throws IllegalArgumentException.
     */
    public void beginPage() throws Exception {
        if (pageOpen) {
            throw new IllegalArgumentException("page already open");
        }
        pageOpen = true;
    }

    public void endPage() throws Exception {
        if (!pageOpen) {
            throw new IllegalArgumentException("page already closed");
        }
        pageOpen = false;
    }

    public abstract void beginText();

    public abstract void endText();

    /**
     * The current font has no default. showText(String), the Rect2 overloads, column chopping and
     * separators all call methods on it, so it must be set before any of them.
     */
    public void setFont(Font f) {
        currentFont = f;
    }

    public Font currentFont() {
        return currentFont;
    }

    public abstract void showText(String text, Point2 origin, int alignment);

    /**
     * The font stays current for every later call, not only this one.
     */
    public void showText(String text, Point2 origin, int alignment, Font font) {
        setFont(font);
        showText(text, origin, alignment);
    }

    public void showText(String text, Point2 point) {
        showText(text, point, PDF.ALIGN_LEFT);
    }

    public void showText(String text, Point2 point, Font font) {
        setFont(font);
        showText(text, point, PDF.ALIGN_LEFT);
    }

    /**
     * Centers the text horizontally in the frame and lowers the anchor by half the cap height, so
     * capital letters sit around the frame's vertical middle; it uses the current font.
     */
    public void showText(String text, Rect2 frame) {
        showText(text, frame.center().subtract(0, currentFont.capHeight() / 2), PDF.ALIGN_CENTER);
    }

    public void showText(String text, Rect2 frame, Font font) {
        setFont(font);
        showText(text, frame);
    }

    /**
     * Cursor within the current line, which showText(String) moves right. textLineStart stays at
     * the line's left edge.
     */
    private Point2 textStringStart;

    /**
     * Markers compared by identity in Column.format. Setting one as a column's value draws a
     * single or double rule instead of text, except in the name row.
     */
    public static final Object SEPARATOR_SINGLE = "SEPARATOR_SINGLE";
    public static final Object SEPARATOR_DOUBLE = "SEPARATOR_DOUBLE";

    /**
     * Puts both cursors on the same point, so a new line starts there.
     */
    public void setTextLineStart(Point2 value) {
        this.textStringStart = value;
        this.textLineStart = value;
    }

    /**
     * Moves only the cursor within the line; the next nextTextLine still steps down from
     * textLineStart.
     */
    public void setTextStringStart(Point2 value) {
        this.textStringStart = value;
    }

    public void setTextLineHeight(double value) {
        textLineHeight = value;
    }

    public double textLineHeight() {
        return textLineHeight;
    }

    public void setTextLine(Point2 p, double h) {
        textStringStart = p;
        textLineStart = p;
        textLineHeight = h;
    }

    public Point2 textLineStart() {
        return textLineStart;
    }

    public Point2 textStringStart() {
        return textStringStart;
    }

    /**
     * Draws at the in-line cursor, then moves both cursors to the start of the next line.
     */
    public void showTextLine(String s) {
        showText(s, textStringStart);
        nextTextLine();
    }

    public void showTextLine(String s, Font font) {
        if (font != null) {
            setFont(font);
        }
        showTextLine(s);
    }

    /**
     * Draws left-aligned at the in-line cursor and moves it right by the text's width in the
     * current font, so repeated calls continue along one line. For example, a cursor at x 72 and a
     * width of 30 end at x 102.
     */
    public void showText(String text) {
        showText(text, textStringStart);
        textStringStart = textStringStart.add(currentFont.width(text), 0);
    }

    public void showText(String text, Font font) {
        setFont(font);
        showText(text);
    }

    /**
     * Steps down from the line start rather than from the in-line cursor, so any sideways movement
     * is dropped. For example, line start y 700, height 12 and scale 1.5 give y 682.
     */
    public void nextTextLine(double scale) {
        textStringStart = textLineStart.subtract(0, textLineHeight * scale);
        textLineStart = textStringStart;
    }

    public void nextTextLine() {
        nextTextLine(1);
    }

    public abstract void setLineWidth(double value);

    public abstract void newPath();

    public abstract void moveTo(Point2 p);

    public abstract void lineTo(Point2 p);

    public abstract void moveTo(double xValue, double yValue);

    public abstract void lineTo(double xValue, double yValue);

    public abstract void stroke();

    public abstract void fill();

    public abstract void fillStroke();

    public abstract void addToPath(Rect2 frame);

    /**
     * Each rectangle helper starts a new path, so earlier path segments are not painted again.
     */
    public void stroke(Rect2 frame) {
        newPath();
        addToPath(frame);
        stroke();
    }

    public void fill(Rect2 frame) {
        newPath();
        addToPath(frame);
        fill();
    }

    public void fillStroke(Rect2 frame) {
        newPath();
        addToPath(frame);
        fillStroke();
    }

    /**
     * Sets the stroke color and then strokes; the earlier color is not put back afterwards.
     */
    public void stroke(Rect2 frame, ColorRGB color) {
        setColorStroke(color);
        stroke(frame);
    }

    public void fill(Rect2 frame, ColorRGB color) {
        setColorFill(color);
        fill(frame);
    }

    public void stroke(Point2 p1, Point2 p2) {
        newPath();
        moveTo(p1);
        lineTo(p2);
        stroke();
    }

    public void strokeVertical(double x, double y1, double y2) {
        newPath();
        moveTo(new Point2(x, y1));
        lineTo(new Point2(x, y2));
        stroke();
    }

    public void strokeHorizontal(double y, double x1, double x2) {
        newPath();
        moveTo(new Point2(x1, y));
        lineTo(new Point2(x2, y));
        stroke();
    }

    /**
     * Adds the rectangle outline and both diagonals to the current path. It neither starts a new
     * path nor paints, so the caller decides both; strokeCrossedBox does both.
     */
    public void crossedBox(Rect2 frame) {
        addToPath(frame);
        moveTo(frame.xMin_yMin());
        lineTo(frame.xMax_yMax());
        moveTo(frame.xMin_yMax());
        lineTo(frame.xMax_yMin());
    }

    public void strokeCrossedBox(Rect2 frame) {
        newPath();
        crossedBox(frame);
        stroke();
    }

    public void strokeCrossedBox(Rect2 frame, ColorRGB color) {
        setColorStroke(color);
        strokeCrossedBox(frame);
    }

    public abstract void setColorStroke(ColorRGB color);

    public abstract void setColorFill(ColorRGB color);

    public abstract void resetColorStroke();

    public abstract void resetColorFill();

    public abstract void saveState();

    public abstract void restoreState();

    public abstract void transform(AffineTransform t);

    public abstract void placeImage(PixelBuffer argb, Rect2 frame) throws Exception;

    public abstract void outputCharacterTable(Font font) throws Exception;

    /**
     * Font metrics for one family and size; the family is HELVETICA unless given.
     */
    public abstract class Font {
        protected double size;
        protected String family = HELVETICA;

        protected Font(double _size) {
            size = _size;
        }

        protected Font(double _size, String _family) {
            family = _family;
            size = _size;
        }

        public abstract double lineHeight(double scale);

        public double lineHeight() {
            return lineHeight(1);
        }

        public abstract double ascent();

        public abstract double descent();

        public abstract double capHeight();

        /**
         * Space left in a line after the glyph extents; for example, line height 14, ascent 9 and
         * descent 3 give 2.
         */
        public double leading(double scale) {
            return lineHeight(scale) - ascent() - descent();
        }

        public double leading() {
            return leading(1);
        }

        public abstract double width(String s);
    }

    /**
     * Describes one table column: the header name, the width in points, the alignment and the
     * value for the current row. Set each column's value, then call the enclosing format method
     * once per row.
     */
    public class Column {
        String name;
        private double width;
        private int align;
        /**
         * Value for the current row: null draws nothing, and a separator marker draws a rule.
         */
        private Object object;

        public Column(String _name, double _width, int _align) {
            name = _name;
            width = _width;
            align = _align;
            object = null;
        }

        /**
         * Row kinds passed in by the outer format, names and separator methods.
         */
        private static final int TYPE_OBJECT = 0;
        private static final int TYPE_NAME = 1;
        private static final int TYPE_SEPARATOR = 2;

        /**
         * A separator marker takes precedence over the row kind except in the name row, so header
         * rows still show column names.
         */
        private void format(int type, double xOrigin) {
            if (object == SEPARATOR_SINGLE && type != TYPE_NAME) {
                formatSeparator(xOrigin, width);
            } else if (object == SEPARATOR_DOUBLE && type != TYPE_NAME) {
                formatSeparatorDouble(xOrigin, width);
            } else {
                switch (type) {
                    case TYPE_OBJECT:
                        format(xOrigin, width, align, object);
                        break;
                    case TYPE_NAME:
                        format(xOrigin, width, align, name);
                        break;
                    case TYPE_SEPARATOR:
                        formatSeparator(xOrigin, width);
                        break;
                    default:
                        throw new IllegalStateException("Unknown format type.");
                }
            }
        }

        public void set(Object value) {
            object = value;
        }

        public void setName(String _name) {
            name = _name;
        }

        /**
         * Holds one of the CHOP_ constants. The default is CHOP_NONE, which draws text unchanged
         * even when it is wider than the column.
         */
        private int chopToFit;
        private final String ellipsis = "...";

        public void setChopToFit(int value) {
            chopToFit = value;
        }

        /**
         * Returns the input unchanged when it is null, one character long, chopping is off, or it
         * already fits in the current font; an unrecognized mode also leaves it unchanged.
         */
        private String chopToFit(String s, double columnWidth) {
            if ((s == null) || (s.length() <= 1)) {
                return s;
            }
            if (chopToFit == CHOP_NONE) {
                return s;
            }
            if (currentFont.width(s) <= columnWidth) {
                return s;
            }
            String result = s;
            switch (chopToFit) {
                case CHOP_START:
                    result = chopStartToFit(s, columnWidth);
                    break;
                case CHOP_MIDDLE:
                    result = chopMiddleToFit(s, columnWidth);
                    break;
                case CHOP_END:
                    result = chopEndToFit(s, columnWidth);
                    break;
            }
            return result;
        }

        /**
         * Removes leading characters one at a time and puts the ellipsis in front, until the text
         * fits or no characters remain. In the last case the result is the ellipsis alone,
         * whatever its width.
         */
        private String chopStartToFit(String s, double columnWidth) {
            StringBuilder buffer = new StringBuilder(s);
            String newString;
            do {
                buffer.deleteCharAt(0);
                newString = ellipsis + buffer.toString();
            } while (currentFont.width(newString) > columnWidth && buffer.length() > 0);
            return newString;
        }

        /**
         * Works like chopStartToFit, but removes characters from the end and appends the ellipsis.
         */
        private String chopEndToFit(String s, double columnWidth) {
            StringBuilder buffer = new StringBuilder(s);
            String newString;
            do {
                buffer.deleteCharAt(buffer.length() - 1);
                newString = buffer.toString() + ellipsis;
            } while (currentFont.width(newString) > columnWidth && buffer.length() > 0);
            return newString;
        }

        /**
         * Splits the text into a left part and a right part. Each round it trims the longer part
         * (the left part on ties), the left from its end and the right from its start, and joins
         * the two around the ellipsis. It stops once the text fits or both parts are empty.
         */
        private String chopMiddleToFit(String s, double columnWidth) {
            StringBuilder buffer1 = new StringBuilder(s);
            StringBuilder buffer2 = new StringBuilder(s);
            int length = s.length();
            int half = length / 2;
            buffer1.delete(half, length - 1);
            buffer2.delete(0, half - 1);
            String newString;
            do {
                if (buffer1.length() >= buffer2.length()) {
                    buffer1.deleteCharAt(buffer1.length() - 1);
                } else {
                    buffer2.deleteCharAt(0);
                }
                newString = buffer1.toString() + ellipsis + buffer2.toString();
            } while (currentFont.width(newString) > columnWidth && buffer1.length() + buffer2.length() > 0);
            return newString;
        }

        /**
         * Draws one cell on the current text line. Left alignment anchors at the column's left
         * edge, center at its midpoint and right at its right edge, and the anchor is passed with
         * the same alignment to showText. For example, xOrigin 100, width 50 and centered give
         * line start x + 125.
         */
        public void format(double xOrigin, double columnWidth, int align, Object object) {
            if (object == null) {
                return;
            }
            String s = chopToFit(object.toString(), columnWidth);
            beginText();
            switch (align) {
                case ALIGN_LEFT:
                    PDF.this.showText(s, new Point2(textLineStart.x + xOrigin, textLineStart.y), align);
                    break;
                case ALIGN_CENTER:
                    PDF.this.showText(s, new Point2(textLineStart.x + xOrigin + columnWidth / 2, textLineStart.y), align);
                    break;
                case ALIGN_RIGHT:
                    PDF.this.showText(s, new Point2(textLineStart.x + xOrigin + columnWidth, textLineStart.y), align);
                    break;
                default:
                    throw new IllegalStateException("Unknown alignment.");
            }
            endText();
        }

        /**
         * Draws a horizontal rule across the column at the given absolute y.
         */
        private void separator(double xOrigin, double height, double columnWidth) {
            PDF.this.stroke(new Point2(textLineStart.x + xOrigin, height), new Point2(textLineStart.x + xOrigin + columnWidth, height));
        }

        /**
         * Places the rule half the cap height above the line's y, near the middle of capital
         * letters.
         */
        public void formatSeparator(double xOrigin, double columnWidth) {
            double cap = textLineStart.y + (currentFont.capHeight() / 2);
            separator(xOrigin, cap, columnWidth);
        }

        /**
         * Draws two rules 2 points apart, one point on each side of the single-rule height.
         */
        public void formatSeparatorDouble(double xOrigin, double columnWidth) {
            double cap = textLineStart.y + (currentFont.capHeight() / 2);
            separator(xOrigin, cap - 1, columnWidth);
            separator(xOrigin, cap + 1, columnWidth);
        }
    }

    /**
     * Sets the font if one is given, then walks the columns left to right, adding each width to
     * the x offset (widths 100 and 50 put the second column at 100). It ends by moving to the next
     * line, so each call draws one row.
     */
    private void format(Column[] columns, int type, Font font) {
        if (font != null) {
            setFont(font);
        }
        int n = columns.length;
        double xOrigin = 0;
        for (int j = 0; j < n; j++) {
            columns[j].format(type, xOrigin);
            xOrigin += columns[j].width;
        }
        nextTextLine();
    }

    public void format(Column[] columns) {
        format(columns, Column.TYPE_OBJECT, null);
    }

    public void names(Column[] columns) {
        format(columns, Column.TYPE_NAME, null);
    }

    public void separator(Column[] columns) {
        format(columns, Column.TYPE_SEPARATOR, null);
    }

    public void format(Column[] columns, Font font) {
        format(columns, Column.TYPE_OBJECT, font);
    }

    public void names(Column[] columns, Font font) {
        format(columns, Column.TYPE_NAME, font);
    }

    public void separator(Column[] columns, Font font) {
        format(columns, Column.TYPE_SEPARATOR, font);
    }

    /**
     * Imported content that carries its own size; subclasses create it through getTemplate.
     */
    public abstract class Template {
        protected Delta2 imageSize;

        protected Template(Delta2 imageSize) {
            this.imageSize = imageSize;
        }

        public Delta2 imageSize() {
            return imageSize;
        }
    }

    public abstract Template getTemplate(InputStream is) throws Exception;

    public abstract Template getTemplate(InputStream is, Delta2 imageSize) throws Exception;

    /**
     * Closes the file stream after the template has been read.
     */
    public Template getTemplate(File f) throws Exception {
        FileInputStream is = new FileInputStream(f);
        Template result = getTemplate(is);
        is.close();
        return result;
    }

    public Template getTemplate(File f, Delta2 imageSize) throws Exception {
        FileInputStream is = new FileInputStream(f);
        Template result = getTemplate(is, imageSize);
        is.close();
        return result;
    }

    public abstract void placeTemplate(Template template, Rect2 frame) throws Exception;

    public abstract void placeTemplate(Template template, Point2 origin) throws Exception;

    public abstract void addLinkRect(Rect2 frame, URL url) throws Exception;

    /**
     * Computes the start x from the alignment; for example, a width of 40 centered at x 100 starts
     * at 80. It then draws blue left-aligned text, underlines it half the descent below the
     * baseline, and adds a link area from one descent below the baseline up to the cap height. The
     * color and line width changes sit between saveState and restoreState.
     */
    public void showLinkText(String s, Point2 point, int align, Font font, URL url, double lineWeight) throws Exception {
        saveState();
        setFont(font);
        double width = font.width(s);
        double startX;
        switch (align) {
            default:
            case ALIGN_LEFT:
                startX = point.x;
                break;
            case ALIGN_CENTER:
                startX = point.x - (width / 2);
                break;
            case ALIGN_RIGHT:
                startX = point.x - width;
        }
        double y = point.y;
        beginText();
        setColorFill(ColorRGB.BLUE);
        showText(s, new Point2(startX, y), PDF.ALIGN_LEFT);
        endText();
        y = point.y - font.descent() / 2;
        setLineWidth(lineWeight);
        setColorStroke(ColorRGB.BLUE);
        stroke(new Point2(startX, y), new Point2(startX + width, y));
        addLinkRect(new Rect2(new Point2(startX, point.y - font.descent()), new Delta2(width, font.descent() + font.capHeight())), url);
        restoreState();
    }

    /**
     * Uses a 0.5-point underline.
     */
    public void showLinkText(String s, Point2 point, int align, Font font, URL url) throws Exception {
        showLinkText(s, point, align, font, url, 0.5);
    }
}
