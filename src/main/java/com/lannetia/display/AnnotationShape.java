/*
 * Lays out and draws an edge's note as a box. Layout wraps the text into lines, puts the optional
 * number at the left, and works out the box size. Each shape caches one Layout and rebuilds it
 * only after syncToAttributes sees a change in the text, the number or the font. premeasure runs
 * the same Layout from the document alone, so a note can be sized without a shape. The preview
 * constructor lays out once and sizes its frame from the result.
 */
package com.lannetia.display;

import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.shape.RectShape;
import com.lannetia.app.FLDocument;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * The note of an edge shown on the diagram: a box with the note's text wrapped into lines, led
 * by the note's number when note numbers are shown.
 */
public class AnnotationShape extends RectShape<RKey> implements GraphShape {
	public static final Font NOTE_NUMBER_FONT = new Font("SansSerif", Font.BOLD, 10);
	private static final GraphFontSpec DEFAULT_NOTE_FONT = new GraphFontSpec("SansSerif", Font.PLAIN, 11);
	/**
	 * A word moves to a new line once adding it would make the line wider than this.
	 */
	private static final double MAX_TEXT_WIDTH = 200.0;
	private static final Insets2 INSETS = new Insets2(4.0);
	private static final double NUMBER_GAP = 4.0;
	/**
	 * Uses an identity transform with antialiasing and fractional metrics on, so measurements do
	 * not depend on any Graphics.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private final FLDocument document;
	private CanvasComponent.DisplayTheme theme;
	private String text;
	private Integer noteNumber;
	private GraphFontSpec font;
	/**
	 * Stays null until first needed, and is reset to null when the text, number or font changes.
	 */
	private Layout layout;

	/**
	 * The text broken into lines and where the lines and the number go, relative to the shape's
	 * origin.
	 */
	private static class Layout {
		final Vector<String> lines = new Vector<String>();
		Rect2 numberFrame = Rect2.ZERO;
		Rect2 textFrame;
		double lineHeight;
		double ascent;
		Delta2 size;

		Layout(String text, Integer noteNumber, Font font) {
			double x = INSETS.getLeft();
			// A number of 0 is treated like no number: there is no number frame and the text
			// starts at the left inset. With the number 12 measuring w wide, the text starts at 4
			// + w + 4.
			if (noteNumber != null && noteNumber.intValue() != 0) {
				Rectangle2D nb = NOTE_NUMBER_FONT.getStringBounds(noteNumber.toString(), FRC);
				numberFrame = new Rect2(x, INSETS.getTop(), nb.getWidth(), nb.getHeight());
				x += nb.getWidth() + NUMBER_GAP;
			}
			// Measuring "Xg" gives a height that covers a capital and a descender, and every line
			// uses it.
			lineHeight = font.getLineMetrics("Xg", FRC).getHeight();
			ascent = font.getLineMetrics("Xg", FRC).getAscent();
			double width = 0;
			// Null text lays out as one empty line, and each "\n" starts a new line.
			for (String paragraph : (text == null ? "" : text).split("\n")) {
				StringBuilder line = new StringBuilder();
				for (String word : paragraph.split(" ")) {
					String candidate = line.length() == 0 ? word : line + " " + word;
					// A word is moved down only when the line already holds words, so a single
					// word wider than 200 stays on its own line and the measured width grows
					// beyond 200.
					if (line.length() > 0 && font.getStringBounds(candidate, FRC).getWidth() > MAX_TEXT_WIDTH) {
						lines.add(line.toString());
						width = Math.max(width, font.getStringBounds(line.toString(), FRC).getWidth());
						line = new StringBuilder(word);
					} else {
						line = new StringBuilder(candidate);
					}
				}
				lines.add(line.toString());
				width = Math.max(width, font.getStringBounds(line.toString(), FRC).getWidth());
			}
			// The height is the line count times the line height; for example, 3 lines at 13 give
			// 39.
			textFrame = new Rect2(x, INSETS.getTop(), width, lines.size() * lineHeight);
			// The taller of the text and the number sets the height. For example, with a number 10
			// wide and text 150 wide, the text starts at x = 18 and the width is 18 + 150 + 4 =
			// 172.
			size = new Delta2(textFrame.xMax() + INSETS.getRight(),
					Math.max(textFrame.yMax(), numberFrame.yMax()) + INSETS.getBottom());
		}
	}

	public AnnotationShape(AID key, Rect2 frame, FLDocument document, CanvasComponent canvas) {
		super(key, frame);
		this.document = document;
		this.theme = document.getDisplayTheme();
	}

	/**
	 * A sample note, not in any diagram, as previews show it.
	 */
	public AnnotationShape(Component owner, String text, int noteNumber, GraphFontSpec font, CanvasComponent.DisplayTheme theme) {
		// This shape has no key and no document; it is laid out once from the values passed in.
		super(null, Rect2.ZERO);
		this.document = null;
		this.theme = theme;
		this.text = text;
		this.noteNumber = noteNumber;
		this.font = font;
		applyTheme();
		setFrame(new Rect2(Point2.ZERO, layout().size));
	}

	public static GraphFontSpec getDefaultNoteFont() {
		return DEFAULT_NOTE_FONT;
	}

	private static String noteText(FLDocument document, EID eid) {
		return document.noteForElement(eid, false);
	}

	private static Integer noteNumber(FLDocument document, EID eid) {
		// When note numbers are hidden, the number becomes null and the layout leaves no room for
		// one.
		return document.isNoteNumbersVisible() ? document.displayedNoteNumberForElement(eid) : null;
	}

	/**
	 * The size the note of the element takes.
	 */
	public static Delta2 premeasure(FLDocument document, EID eid) {
		return new Layout(noteText(document, eid), noteNumber(document, eid), document.getDefaultNoteFont().generateFont()).size;
	}

	private Layout layout() {
		if (layout == null) {
			layout = new Layout(text, noteNumber, font.generateFont());
		}
		return layout;
	}

	public boolean syncToAttributes() {
		EID eid = ((AID) key()).eid();
		String newText = noteText(document, eid);
		Integer newNumber = noteNumber(document, eid);
		GraphFontSpec newFont = document.getDefaultNoteFont();
		// Any one of the three differing rebuilds the layout, but the theme is reapplied in every
		// case.
		boolean changed = ObjectUtils.different(newText, text) || ObjectUtils.different(newNumber, noteNumber) || ObjectUtils.different(newFont, font);
		text = newText;
		noteNumber = newNumber;
		font = newFont;
		if (changed) {
			layout = null;
			invalidateCache();
		}
		applyTheme();
		return changed;
	}

	public boolean setTheme(CanvasComponent.DisplayTheme newTheme) {
		// The themes are compared by identity.
		if (newTheme == theme) {
			return false;
		}
		theme = newTheme;
		applyTheme();
		return true;
	}

	private void applyTheme() {
		setFillColor(theme.getAnnotationFillColor());
		setOutlineColor(theme.getAnnotationBorderColor());
	}

	public Integer getNoteNumber() {
		return noteNumber;
	}

	public Vector<String> getNoteLines() {
		return layout().lines;
	}

	public Rect2 getNoteLayoutFrame() {
		// Layout frames are relative to the shape's origin, so they are offset to the current
		// frame.
		return layout().textFrame.add(frame().origin.x, frame().origin.y);
	}

	public Rect2 getNoteNumberFrame() {
		return layout().numberFrame.add(frame().origin.x, frame().origin.y);
	}

	@Override
	public void drawOver(Graphics2D g, boolean forComposite) {
		Layout l = layout();
		Point2 origin = frame().origin;
		AWT.setColor(g, theme.getDefaultTextColor());
		if (noteNumber != null && noteNumber.intValue() != 0) {
			g.setFont(NOTE_NUMBER_FONT);
			// The number's baseline uses the note font's ascent, so it lines up with the first
			// text line.
			g.drawString(noteNumber.toString(), (float) (origin.x + l.numberFrame.xMin()), (float) (origin.y + l.numberFrame.yMin() + l.ascent));
		}
		g.setFont(font.generateFont());
		double y = origin.y + l.textFrame.yMin() + l.ascent;
		for (String line : l.lines) {
			g.drawString(line, (float) (origin.x + l.textFrame.xMin()), (float) y);
			y += l.lineHeight;
		}
	}
}
