/*
 * Sizes and paints the note mark without keeping any state. Both draw methods go through the same
 * frame computation, so callers that hit-test with frame get exactly the area that is painted.
 */
package com.lannetia.display;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.ColorRGB;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * The mark that shows an element has a note: a small rounded box holding the note's number, or
 * a round dot when the note has no number.
 */
public class NoteIcon {
	public static final Font NOTE_NUMBER_FONT = new Font("SansSerif", Font.BOLD, 9);
	private static final double MIN_SIZE = 12.0;
	private static final double PADDING = 3.0;
	private static final ColorRGB FILL_COLOR = ColorRGB.YELLOW.lighten(0.5);
	private static final ColorRGB BORDER_COLOR = ColorRGB.ORANGE.darken(0.5);
	/**
	 * Fixed render context, so sizes do not depend on the screen.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private NoteIcon() {
	}

	/**
	 * The icon's frame at the origin.
	 */
	public static Rect2 frame(Integer noteNumber) {
		// With no number the icon is a 12 by 12 square, which draw turns into a circle.
		double width = MIN_SIZE;
		if (noteNumber != null) {
			Rectangle2D bounds = NOTE_NUMBER_FONT.getStringBounds(noteNumber.toString(), FRC);
			// Text 15 wide gives max(12, 15 + 6) = 21; a narrow single digit stays at 12.
			width = Math.max(MIN_SIZE, bounds.getWidth() + 2 * PADDING);
		}
		return new Rect2(0, 0, width, MIN_SIZE);
	}

	/**
	 * The icon's frame centred on the point.
	 */
	public static Rect2 frame(Point2 center, Integer noteNumber) {
		Rect2 frame = frame(noteNumber);
		// A 21 by 12 frame centred on (100, 50) gets the origin (89.5, 44).
		return frame.add(center.x - frame.size.dx / 2.0, center.y - frame.size.dy / 2.0);
	}

	public static void draw(Graphics2D g, Point2 center, Integer noteNumber) {
		draw(g, frame(center, noteNumber), noteNumber);
	}

	public static void draw(Graphics2D g, Rect2 frame, Integer noteNumber) {
		// Works on a copy, so the hint, stroke, colour and font set here do not leak into the
		// caller's graphics; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Corner arcs of 6, that is radius 3.
		java.awt.Shape shape = noteNumber == null ? new Ellipse2D.Double(frame.origin.x, frame.origin.y, frame.size.dx, frame.size.dy)
				: new RoundRectangle2D.Double(frame.origin.x, frame.origin.y, frame.size.dx, frame.size.dy, 6, 6);
		g2.setColor(FILL_COLOR.asColor());
		g2.fill(shape);
		g2.setColor(BORDER_COLOR.asColor());
		g2.setStroke(new BasicStroke(1.0f));
		g2.draw(shape);
		if (noteNumber != null) {
			String text = noteNumber.toString();
			Rectangle2D bounds = NOTE_NUMBER_FONT.getStringBounds(text, FRC);
			g2.setFont(NOTE_NUMBER_FONT);
			g2.setColor(java.awt.Color.BLACK);
			// getY is the negative ascent above the baseline, so the baseline is placed to put the
			// text's vertical middle on the frame's centre: with y = -9 and height 11 the baseline
			// is 3.5 below the centre.
			g2.drawString(text, (float) (frame.xCenter() - bounds.getWidth() / 2.0),
					(float) (frame.yCenter() - bounds.getY() - bounds.getHeight() / 2.0));
		}
		g2.dispose();
	}
}
