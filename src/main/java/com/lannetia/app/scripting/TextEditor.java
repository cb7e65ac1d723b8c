/*
 * Edits one element's note as styled text through an API used from Python scripts. The selection
 * is held as offsets mStart..mEnd on a Swing styled document, which the editor kit parses from the
 * note and writes back to markup. reset loads the note into a fresh document. The edit methods
 * (replace, insert, remove, changeSelectionAttributes) act on the selection and set mDirty, and
 * flush writes the markup back to the FLDocument only when something changed. Attribute
 * dictionaries from Python use the keys b, i, u, strike, font.size, font.family, font.color and a,
 * which the private helpers convert to and from Swing attribute sets. The run methods scan
 * character positions from the selection start to find where a span of matching attributes begins
 * or ends.
 */
package com.lannetia.app.scripting;

import com.lorrerel.app.StyledTextManager;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.ui.RHTMLEditorKit.ReaderStyleState;
import com.lannetia.app.FLDocument;
import com.lannetia.app.scripting.user.Color;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class TextEditor {
    /**
     * mDocument and mEID together say where flush stores the serialized note.
     */
    FLDocument       mDocument;
    EID              mEID;
    DefaultStyledDocument         mTextDocument;
    RHTMLEditorKit   mKit;
    /**
     * Selection bounds as character offsets; the setters keep 0 <= mStart <= mEnd <= getLength(),
     * and the edit methods move both bounds to follow the changed text.
     */
    int              mStart;
    int              mEnd;
    /**
     * Set by every edit and cleared by reset and flush, so flush writes back only when the text
     * changed since the last load or save.
     */
    boolean          mDirty;

    public TextEditor(FLDocument document, EID eid, String note) {
        mDocument = document;
        mEID = eid;
        mKit = new RHTMLEditorKit();

        // Building the first document here lets every other method assume mTextDocument is
        // non-null.
        reset(note);
    }

    /**
     * Writes back any pending edits before the editor goes away.
     */
    void removing() {
        flush();
    }

    public void flush() {
        if (mDirty) {
            // Goes through getText, so the stored note is the kit's markup form rather than plain
            // text.
            mDocument.setNoteForElement(getText(), mEID);
            mDirty = false;
        }
    }

    public void reset(String text) {
        // Each reset builds a fresh document, so no text or styles from an earlier note carry
        // over.
        mTextDocument = (DefaultStyledDocument) mKit.createDefaultDocument();
        String newText = StyledTextManager.convertToEditorText(text);
        try {
            mKit.read(new StringReader(newText), mTextDocument, 0);
        } catch (Exception e) {
        }
        // The freshly loaded text matches the note, so there is nothing to flush yet.
        mDirty = false;
    }

    public int getLength() {
        return mTextDocument.getLength();
    }

    public String getText() {
        StringWriter writer = new StringWriter();
        try {
            // Writes the whole document from offset 0 through the kit; if writing fails, whatever
            // reached the writer before the exception is still returned.
            mKit.write(writer, mTextDocument, 0, mTextDocument.getLength());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public String getPlainText() throws BadLocationException {
        return mTextDocument.getText(0, mTextDocument.getLength());
    }


    public String getSelection() throws BadLocationException {
        // The length is mEnd - mStart, so an empty selection yields an empty string.
        return mTextDocument.getText(mStart, mEnd - mStart);
    }

    public void replace(String text, PyDictionary attDict) throws BadLocationException, MalformedURLException {
        AttributeSet atts = null;
        // An explicit dictionary gives the complete style for the new text; without one, the text
        // takes the style of the character at mStart.
        if (attDict != null)
            atts = attributeSetFromPyDictionary(attDict);
        else
            atts = getAttributeSetAtPosition(mStart);
        // A missing font family or size is filled from the kit's defaults, so inserted text always
        // carries both.
        AttributeSet withBaseFont = withBaseFont(atts);
        mTextDocument.replace(mStart, mEnd - mStart, text, withBaseFont);
        // The selection then covers exactly the new text: with start 2 and end 5, replacing with
        // "ab" deletes 3 characters and leaves the selection at 2..4.
        mEnd = mStart + text.length();
        mDirty = true;
    }

    public void insert(String text, PyDictionary attDict) throws BadLocationException, MalformedURLException {
        AttributeSet atts = null;
        if (attDict != null) {
            atts = attributeSetFromPyDictionary(attDict);
        } else {
            atts = getAttributeSetAtPosition(mStart);
        }
        AttributeSet withBaseFont = withBaseFont(atts);
        mTextDocument.insertString(mStart, text, withBaseFont);
        // Text goes in at mStart regardless of mEnd, and the selection collapses to a caret after
        // it: with start 2 and end 6, inserting "xyz" leaves both at 5, and the old selected text
        // follows unchanged at 5..9.
        mStart += text.length();
        mEnd = mStart;
        mDirty = true;
    }

    public void remove() throws BadLocationException {
        // Deletes the selected span and collapses the selection to mStart; an empty selection
        // removes nothing.
        mTextDocument.remove(mStart, mEnd - mStart);
        mEnd = mStart;
        mDirty = true;
    }

    public int getSelectionStart() {
        return mStart;
    }

    public void setSelectionStart(int value) throws BadLocationException {
        // The start may equal the length, a caret at the end. A start beyond mEnd drags mEnd
        // along, so setting the start first and then the end works whichever way the selection
        // moves.
        if (value < 0 || value > mTextDocument.getLength())
            throw new BadLocationException("selectionStart out of range", value);
        mStart = value;
        if (mEnd < mStart)
            mEnd = mStart;
    }

    public int getSelectionEnd() {
        return mEnd;
    }

    public void setSelectionEnd(int value) throws BadLocationException {
        // The end must not precede the current start, so setting the end first to a value below
        // the old start throws.
        if (value < mStart || value > mTextDocument.getLength())
            throw new BadLocationException("selectionEnd out of range", value);
        mEnd = value;
    }

    public int runStart() {
        // Compares against the full attribute set at mStart, so the run stops at any character
        // that lacks any one of those attributes.
        AttributeSet atts = getAttributeSetAtPosition(mStart);
        return commonRunStart(atts);
    }

    public int runStart(PyList attributeList) {
        // Only the attributes named in the list are compared, so differences in other attributes
        // do not end the run.
        AttributeSet atts = getAttributeSetAtPosition(mStart, attributeList);
        return commonRunStart(atts);
    }

    /**
     * Walks backward from the character before mStart while each character's attributes contain
     * atts, and returns the first index of the run. With mStart 5, positions 4 and 3 matching and
     * 2 not, it returns 3; matching all the way back returns 0.
     */
    private int commonRunStart(AttributeSet atts) {
        for (int ix = mStart - 1; ix >= 0; --ix) {
            AttributeSet testAtts = getAttributeSetAtPosition(ix);
            if (! testAtts.containsAttributes(atts))
                return ix + 1;
        }
        return 0;
    }

    public int runLimit() {
        AttributeSet atts = getAttributeSetAtPosition(mStart);
        return commonRunLimit(atts);
    }

    public int runLimit(PyList attributeList) {
        AttributeSet atts = getAttributeSetAtPosition(mStart, attributeList);
        return commonRunLimit(atts);
    }

    /**
     * Walks forward from mStart + 1 up to and including getLength() and returns the last matching
     * index, not an exclusive limit. With mStart 3, positions 4 and 5 matching and 6 not, it
     * returns 5; matching to the end returns getLength().
     */
    private int commonRunLimit(AttributeSet atts) {
        int lastIx = getLength();
        for (int ix = mStart + 1; ix <= lastIx; ++ix) {
            AttributeSet testAtts = getAttributeSetAtPosition(ix);
            if (! testAtts.containsAttributes(atts))
                return ix - 1;
        }
        return lastIx;
    }

    public int runOfSame() {
        return runOfSame(mStart);
    }

    /**
     * Works like commonRunLimit but from a given start and with isEqual, so the run ends at the
     * first character whose whole attribute set differs in any way, including an extra attribute.
     */
    public int runOfSame(int start) {
        AttributeSet atts = getAttributeSetAtPosition(start);
        int lastIx = getLength();
        for (int ix = start + 1; ix <= lastIx; ++ix) {
            AttributeSet testAtts = getAttributeSetAtPosition(ix);
            if (! testAtts.isEqual(atts))
                return ix - 1;
        }
        return lastIx;
    }

    /**
     * Scales 0..255 channels to the 0.0..1.0 range of the scripting Color; for example, 255
     * becomes 1.0 and 51 becomes 0.2.
     */
    private Color makeColor(java.awt.Color c) {
        return new Color(c.getRed() / 255.0, c.getGreen() / 255.0,
                         c.getBlue() / 255.0, c.getAlpha() / 255.0);
    }

    /**
     * Reports the style at mStart only, not across the selection. The keys b, i, u and strike
     * appear only when true, size, family and color are always present, and a appears only when
     * the link attribute is a URL.
     */
    public PyDictionary getSelectionAttributes() {
        AttributeSet atts = getAttributeSetAtPosition(mStart);
        PyDictionary result = new PyDictionary();
        if (StyleConstants.isBold(atts))
            result.put("b", true);
        if (StyleConstants.isItalic(atts))
            result.put("i", true);
        if (StyleConstants.isUnderline(atts))
            result.put("u", true);
        if (StyleConstants.isStrikeThrough(atts))
            result.put("strike", true);
        result.put("font.size", StyleConstants.getFontSize(atts));
        result.put("font.family", StyleConstants.getFontFamily(atts));
        Color pyFontColor = makeColor(StyleConstants.getForeground(atts));
        result.put("font.color", pyFontColor);
        Object o = atts.getAttribute(RHTMLEditorKit.LINK);
        if (o instanceof URL)
            result.put("a", o.toString());
        return result;
    }

    public void changeSelectionAttributes(PyDictionary attDict) throws MalformedURLException {
        AttributeSet atts = null;
        if (attDict != null)
            atts = attributeSetFromPyDictionary(attDict);
        else
            atts = new SimpleAttributeSet();
        // With replace set to true, the selection's character attributes are replaced entirely
        // rather than merged, so a null dictionary strips every character attribute from the
        // selection.
        mTextDocument.setCharacterAttributes(mStart, mEnd - mStart, atts, true);
        mDirty = true;
    }

    /**
     * A Python value counts as true when its integer value is non-zero; any other value must be a
     * Java Boolean, or the cast throws ClassCastException.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof PyObject)
            return ((PyObject)value).asInt() != 0;
        else
            return (Boolean)value;
    }

    private static int toInt(Object value) {
        if (value instanceof PyObject)
            return ((PyObject)value).asInt();
        else
            return (Integer)value;
    }

    /**
     * Builds a style from the recognised keys only, matched by their string form, and ignores
     * every other key.
     */
    private AttributeSet attributeSetFromPyDictionary(PyDictionary attDict) throws MalformedURLException {
        SimpleAttributeSet atts = new SimpleAttributeSet();
        for (Object k : attDict.keySet()) {
            String s = k.toString();
            if (s.equals("b"))
                StyleConstants.setBold(atts, toBoolean(attDict.get(s)));
            else if (s.equals("i"))
                StyleConstants.setItalic(atts, toBoolean(attDict.get(s)));
            else if (s.equals("u"))
                StyleConstants.setUnderline(atts, toBoolean(attDict.get(s)));
            else if (s.equals("strike"))
                StyleConstants.setStrikeThrough(atts, toBoolean(attDict.get(s)));
            else if (s.equals("font.size"))
                StyleConstants.setFontSize(atts, toInt(attDict.get(s)));
            else if (s.equals("font.family")) {
                Object o = attDict.get(s);
                StyleConstants.setFontFamily(atts, o.toString());
            }
            else if (s.equals("font.color")) {
                Object o = attDict.get(s);
                Color c = (Color)o;
                // A null color sets the foreground to black rather than leaving it undefined.
                if (c != null)
                    StyleConstants.setForeground(atts, new ColorRGB(c.getr(), c.getg(), c.getb()).asColor());
                else
                    StyleConstants.setForeground(atts, java.awt.Color.BLACK);
            }
            else if (s.equals("a")) {
                Object o = attDict.get(s);
                URL url = null;
                // A null link maps to the kit's INVALID_LINK marker; any other value must parse as
                // a URL, or MalformedURLException reaches the caller.
                if (o != null)
                    url = new URL(o.toString());
                else
                    url = RHTMLEditorKit.INVALID_LINK;
                atts.addAttribute(RHTMLEditorKit.LINK, url);
            }
        }
        return atts;
    }


    private AttributeSet getAttributeSetAtPosition(int ix) {
        // Returns the attributes of the leaf character element covering ix, so every position in
        // one element shares a single attribute set.
        Element e = mTextDocument.getCharacterElement(ix);
        return e.getAttributes();
    }

    /**
     * Returns atts unchanged when both font family and size are defined. Otherwise it copies atts
     * and fills in the missing values from the defaults that the kit sets up while preparing a
     * throwaway document for reading.
     */
    private AttributeSet withBaseFont(AttributeSet atts) {
        boolean hasFontFamily = atts.isDefined(StyleConstants.FontFamily);
        boolean hasFontSize = atts.isDefined(StyleConstants.FontSize);
        if (hasFontFamily && hasFontSize)
            return atts;
        Document doc = mKit.createDefaultDocument();
        ReaderStyleState style = mKit.prepareDocForRead(doc, 0);
        SimpleAttributeSet patchedAtts = new SimpleAttributeSet(atts);
        if (! hasFontFamily)
            StyleConstants.setFontFamily(patchedAtts, style.defaultFontFamily);
        if (! hasFontSize)
            StyleConstants.setFontSize(patchedAtts, style.defaultFontSize);
        return patchedAtts;
    }

    /**
     * Copies from the character at ix only the attributes named in attributeList. The boolean
     * styles are copied only when true, so naming b at a non-bold character adds nothing and does
     * not limit a run.
     */
    private AttributeSet getAttributeSetAtPosition(int ix, PyList attributeList) {
        AttributeSet documentAtts = getAttributeSetAtPosition(ix);
        SimpleAttributeSet atts = new SimpleAttributeSet();
        for (Object id : attributeList) {
            String s = id.toString();
            if (s.equals("b")) {
                if (StyleConstants.isBold(documentAtts))
                    StyleConstants.setBold(atts, true);
            }
            else if (s.equals("i")) {
                if (StyleConstants.isItalic(documentAtts))
                    StyleConstants.setItalic(atts, true);
            }
            else if (s.equals("u")) {
                if (StyleConstants.isUnderline(documentAtts))
                    StyleConstants.setUnderline(atts, true);
            }
            else if (s.equals("strike")) {
                if (StyleConstants.isStrikeThrough(documentAtts))
                   StyleConstants.setStrikeThrough(atts, true);
            }
            else if (s.equals("font.size")) {
                StyleConstants.setFontSize(atts, StyleConstants.getFontSize(documentAtts));
            }
            else if (s.equals("font.family")) {
                StyleConstants.setFontFamily(atts, StyleConstants.getFontFamily(documentAtts));
            }
            else if (s.equals("font.color")) {
                StyleConstants.setForeground(atts, StyleConstants.getForeground(documentAtts));
            }
            else if (s.equals("a")) {
                Object o = documentAtts.getAttribute(RHTMLEditorKit.LINK);
                if (o instanceof URL)
                    atts.addAttribute(RHTMLEditorKit.LINK, o);
            }
        }
        return atts;
    }
}
