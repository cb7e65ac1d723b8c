/*
 * Draws an entity's edge end as a rounded tab, filled with the entity class's colour and outlined
 * in the theme's vertex border colour. premeasure sizes the tab before any shape exists, from the
 * same ID text and font that getEntityIDTextFrame and drawOver later use, so the laid-out size
 * matches what is drawn. syncToAttributes pulls the theme, fill colour and ID text from the
 * document and reports whether any of them changed. The cached idText is null whenever IDs are
 * hidden, and every method treats that null as "no text".
 */
package com.lannetia.display;

import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.RoundRectShape;
import com.lannetia.app.FLDocument;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * The end of an edge whose entity lies outside the hoisted group: a small tab in the entity
 * class's colour, showing the entity's ID when IDs are shown, with the entity's title as its tool
 * tip.
 */
public class EntityEdgeCapShape extends RoundRectShape<RKey> implements GraphShape {
	/**
	 * One font for measuring and drawing, so premeasure, the text frame and drawOver agree on the
	 * text's size.
	 */
	private static final Font CAP_FONT = new Font("SansSerif", Font.BOLD, 9);
	/**
	 * The smallest cap; a longer ID widens it, but the height stays 12.
	 */
	private static final Delta2 MIN_SIZE = new Delta2(16, 12);
	private static final double PADDING = 3.0;
	private static final double OUTLINE_WIDTH = 1.25;
	private static final double CORNER_RADIUS = 4.0;
	/**
	 * Identity transform, antialiased, fractional metrics: measurements do not depend on any
	 * screen's graphics.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private final FLDocument document;
	private final EID entityID;
	private CanvasComponent.DisplayTheme theme;
	private String idText;

	public EntityEdgeCapShape(AID key, EID entityID, Rect2 frame, FLDocument document) {
		super(key, frame, CORNER_RADIUS);
		this.entityID = entityID;
		this.document = document;
		setOutlineWidth(OUTLINE_WIDTH);
		// Loads theme, fill and ID text now, so the shape can be drawn before anyone syncs it.
		syncToAttributes();
	}

	public static Font getCapFont() {
		return CAP_FONT;
	}

	private static String idText(FLDocument document, EID entityID) {
		return document.isEntityIDVisible() ? Integer.toString(document.typeIDForElement(entityID)) : null;
	}

	/**
	 * For example, an ID 14 wide gives max(16, 14 + 6) = 20 by 12, while an ID 8 wide stays at the
	 * minimum of 16 by 12.
	 */
	public static Delta2 premeasure(FLDocument document, EID entityID) {
		String text = idText(document, entityID);
		if (text == null) {
			return MIN_SIZE;
		}
		Rectangle2D bounds = CAP_FONT.getStringBounds(text, FRC);
		return new Delta2(Math.max(MIN_SIZE.dx, bounds.getWidth() + 2 * PADDING), MIN_SIZE.dy);
	}

	public boolean setTheme(CanvasComponent.DisplayTheme newTheme) {
		// An unchanged theme returns false and keeps the cached image, so repeated syncs cost
		// nothing.
		if (ObjectUtils.same(theme, newTheme)) {
			return false;
		}
		theme = newTheme;
		setOutlineColor(theme.getVertexBorderColor());
		invalidateCachedImage();
		return true;
	}

	public boolean syncToAttributes() {
		boolean changed = setTheme(document.getDisplayTheme());
		ColorRGB color = document.getEntityClass(entityID).getColor();
		// Setting only on a real difference keeps the returned flag true for actual changes alone.
		if (ObjectUtils.different(color, fillColor())) {
			setFillColor(color);
			changed = true;
		}
		String text = idText(document, entityID);
		if (ObjectUtils.different(text, idText)) {
			idText = text;
			// The ID text decides the text frame, so the cache is dropped as well as the flag set.
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public String getTooltip() {
		return document.titleForElement(entityID);
	}

	/**
	 * Where the ID is drawn, or an empty frame at the centre when no ID is shown.
	 */
	public Rect2 getEntityIDTextFrame() {
		if (idText == null) {
			return new Rect2(frame().center(), Delta2.ZERO);
		}
		Rectangle2D bounds = CAP_FONT.getStringBounds(idText, FRC);
		// The height is the uppercase height rather than the string's full bounds, so the frame
		// hugs the digits.
		return new Rect2(0, 0, bounds.getWidth(), AWT.getUppercaseHeight(FRC, CAP_FONT)).alignTo(frame(), 18);
	}

	@Override
	public void drawOver(Graphics2D g, boolean forComposite) {
		if (idText != null) {
			Rect2 textFrame = getEntityIDTextFrame();
			g.setFont(CAP_FONT);
			AWT.setColor(g, theme.getDefaultTextColor());
			// The baseline sits on the frame's bottom edge; the digits of an ID rest on the
			// baseline, so they fill the frame.
			g.drawString(idText, (float) textFrame.xMin(), (float) textFrame.yMax());
		}
	}
}
