/*
 * Draws a graph junctor as a circle filled with its operator's colour and labelled with the
 * operator's abbreviation. When user-defined attributes are shown, it becomes a rounded rectangle
 * instead, with a small label oval at the top and a key/value table below it. syncToAttributes
 * pulls the theme, note, operator, attribute visibility and attributes from the document, and each
 * setter invalidates caches only when its value changes. The nested Measurements helper lazily
 * works out the enlarged size and the table frame, and drawing and tooltips read from it.
 * setInterpolation blends two JunctorShapes for animated transitions, and part hit-testing finds
 * predecessor and successor strips beside the shape according to the document's layout
 * orientation.
 */
package com.lannetia.display;

import com.lorrerel.Disposer;
import com.lorrerel.ObjectUtils;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractRectShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.OvalShape;
import com.lorrerel.ui.ClickMagnet;
import com.lorrerel.ui.KeyValueTableDisplay;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lannetia.app.FLDocument;
import com.lannetia.logicgraph.operator.Operator;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Ellipse2D;
import java.util.SortedMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class JunctorShape extends AbstractRectShape implements PressHandler, GraphShape, ClickMagnet, NoteIconVisualImpl, ToolTipVisualImpl {

	public static final Delta2 SIZE = new Delta2(20, 20);

	private static final double OUTLINE_WIDTH = 1.25;
	
	public static final double LABEL_FONT_SIZE = 8.0;
	public static final Font SINGLE_CHAR_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 15);
	private static final Delta2 SINGLE_CHAR_FUDGE = new Delta2(0.0, -1.0);
	public static final int LABEL_STYLE = 1;

	private static final double CORNER_DIAMETER = 30;

	
	private FLDocument document;
	private CanvasComponent canvas;
	private Integer noteNumber;
	private Operator operator;
	private String lastPart;
	private boolean userDefinedAttrsVisible;
	private SortedMap<String, Object> userDefinedAttrs;
	private double userDefinedAttrsOpacity;
	private ColorRGB userDefinedAttributesTextColor;
	private ColorRGB userDefinedAttributesGridColor;
	private ColorRGB userDefinedAttributesFillColor;	
	private Measurements measurements;

	private OvalShape labelOvalShape;
	
	/**
	 * Held by reference so setTheme can skip work when the same theme arrives again; the outline
	 * and table colours are derived from it.
	 */
	CanvasComponent.DisplayTheme theme;

	private static final double UDA_SIDE_MARGIN = 6.0;
	private static final double UDA_TOP_MARGIN = 10.0;
	private static final double UDA_OVAL_TOP_MARGIN = 4.0;
	private static final double UDA_MAX_WIDTH = 200.0;
	private static final Insets2 UDA_INSETS = new Insets2(2.0);
		
	public static AbstractShape makeShape(EID eid, Rect2 frame, FLDocument document, CanvasComponent canvas) {
		return new JunctorShape(eid, frame, document, canvas);
	}
	
	/**
	 * The theme is applied before document and canvas are stored. Measurements starts at fraction
	 * 0 with no attributes, so a new shape measures as the plain 20x20 circle until attributes
	 * arrive.
	 */
	public JunctorShape(EID eid, Rect2 frame, FLDocument document, CanvasComponent canvas) {
		super(eid, frame);
		setTheme(document.getDisplayTheme());
		setOutlineWidth(OUTLINE_WIDTH);
		setLabelStyle(LABEL_STYLE);
		setLabelFontSize(LABEL_FONT_SIZE);
		setLabelFontName("SansSerif");
		setUserDefinedAttrsOpacity(1.0);
		this.document = document;
		this.canvas = canvas;
		this.measurements = new Measurements(canvas, 0, null, frame);
	}

	public static AbstractShape makeHoistEdgeCapShape(AID aid, EID eid, Rect2 frame, FLDocument document) {
		return new JunctorHoistEdgeCapShape(aid, eid, frame, document);
	}
	
	public static Delta2 hoistEdgeCapSize() {
		return JunctorHoistEdgeCapShape.SIZE;
	}
	
	/**
	 * Must run on the Swing event thread. It drops the lazily built label oval so that drawLabel
	 * rebuilds it against the current frame and operator colour.
	 */
	@Override
	public void invalidateCache(boolean invalidateCachedImage) {
		assert SwingUtilities.isEventDispatchThread();
		super.invalidateCache(invalidateCachedImage);
		labelOvalShape = null;
	}
	
	/**
	 * Snaps clicks that land near the shape onto it. For example, with frame x 100..120, a click
	 * at x=125 is within the 10-unit grown frame (90..130), so it is clamped into the 3-unit
	 * shrunken frame (103..117) and becomes x=117; a click at x=135 is returned unchanged.
	 */
	public Point2 magnetizeClick(Point2 point) {
		Rect2 frame = frame();
		if (frame.inset(-10).contains(point)) {
			return point.clampInside(frame.inset(3));
		} else {
			return point;
		}
	}
	
	public GestureHandler getPressHandler(GestureManager gestureManager, Point2 point, int modifiersEx, int clickCount) {
		return null;
	}
	
	/**
	 * Expects an operator to be set when the table is hidden, since its colour is read here. With
	 * the table shown, the body takes the theme's entity fill and the operator colour moves to the
	 * small label oval.
	 */
	public void draw(Graphics2D g, boolean isPrinting) {
		if (userDefinedAttrsVisible && userDefinedAttrs != null) {
			setFillColor(theme.getEntityDefaultFillColor());
		} else {
			setFillColor(operator.getColor());
		}
		super.draw(g, isPrinting);
	}
	
	/**
	 * The table is painted over the body, and the note icon is drawn last so it stays on top of
	 * the table.
	 */
	public void drawOver(Graphics2D g, boolean isPrinting) {
		if (isUserDefinedAttrsVisible() && userDefinedAttrs != null) {
			drawUserDefinedAttrsInfo(g, isPrinting);
		}
		drawNoteIcon(g);
	}

	public boolean hasNote() {
		return noteNumber != null;
	}
	
	/**
	 * Returns true only when the number actually changed, so syncToAttributes can report whether
	 * anything needs redrawing; null clears the note.
	 */
	public boolean setNoteNumber(Integer noteNumber) {
		boolean noteNumberChanged = false;
		if (ObjectUtils.different(noteNumber, this.noteNumber)) {
			this.noteNumber = noteNumber;
			invalidateCache();
			noteNumberChanged = true;
		}
		return noteNumberChanged;
	}
	
	/**
	 * With no Graphics2D passed in, it borrows one from the document's canvas so layout can be
	 * measured outside painting. The result is Rect2.ZERO when there is no label, which drawLabel
	 * treats as nothing to draw.
	 */
	public Rect2 getTitleFrame(Graphics2D g) {
		if (g == null) {
			g = (Graphics2D) document.getCanvasComponent().getGraphics();
		}
		Rect2 titleFrame = Rect2.ZERO;
		if (hasLabel()) {
			final String label = label();
			boolean isSingleCharLabel = label.length() == 1;
			Font font = isSingleCharLabel ? SINGLE_CHAR_LABEL_FONT : labelFont();
			g.setFont(font);
			FontRenderContext frc = g.getFontRenderContext();
			double boundsHeight;
			// A one-character label is sized by its own glyph in the 15-point font, so it sits
			// visually centred; longer labels use a fixed cap height so every label has the same
			// height whatever letters it contains.
			if (isSingleCharLabel) {
				GlyphVector gv = font.createGlyphVector(frc, label);
				boundsHeight = gv.getVisualBounds().getHeight();
			} else {
				// get height based on taller full-height uppercase letters
				GlyphVector gv = font.createGlyphVector(frc, "XOM");
				boundsHeight = gv.getVisualBounds().getHeight();
			}
			Rect2 stringBounds = AWT.getStringBounds(frc, font, label);
			stringBounds = stringBounds.setHeight(boundsHeight);
			// Once the attribute table is shown, the label is placed inside the small oval at the
			// top rather than in the shape's own frame.
			if (labelOvalShape != null) {
				titleFrame = stringBounds.alignTo(labelOvalShape.frame(), 146);
			} else {
				titleFrame = alignLabel(stringBounds);
			}
		}
		return titleFrame;
	}
		
	/**
	 * The oval is built only when the attribute table is showing and there is a label. It is then
	 * reused until invalidateCache clears it, while its outline colour is refreshed on every call
	 * so theme changes appear without a rebuild.
	 */
	public void drawLabel(Graphics2D g, boolean isPrinting) {
		if (labelOvalShape == null && hasLabel() && userDefinedAttrsVisible && userDefinedAttrs != null) {
			// Centres a 20x20 oval horizontally, 4 units below the top edge. For example, a
			// 92-wide frame at x=100 gives an oval from x=136 to 156.
			Rect2 ovalFrame = new Rect2(frame().xMin() + (frame().width() - SIZE.width()) / 2, frame().yMin() + UDA_OVAL_TOP_MARGIN, SIZE); 
			labelOvalShape = new OvalShape<>(key(), ovalFrame);
			labelOvalShape.setOutlineWidth(OUTLINE_WIDTH);
			labelOvalShape.setLabelStyle(LABEL_STYLE);
			labelOvalShape.setLabelFontSize(LABEL_FONT_SIZE);
			labelOvalShape.setLabelFontName("SansSerif");
			labelOvalShape.setFillColor(operator.getColor());
		} 
		if (labelOvalShape != null) {
			labelOvalShape.setOutlineColor(theme.getVertexBorderColor());
			labelOvalShape.draw(g, isPrinting);
		}
		Rect2 titleFrame = getTitleFrame(g);
		if (!titleFrame.isEmpty()) {
			boolean isSingleCharLabel = label().length() == 1;
			// Nudges single-character labels up by one unit to match the larger font's baseline.
			Delta2 fudgeDelta = isSingleCharLabel ? SINGLE_CHAR_FUDGE : Delta2.ZERO;
			AWT.setColor(g, labelColor());
			Point2 drawPoint = titleFrame.xMin_yMax().add(fudgeDelta);
			// Canvases that ask for text drawn as characters get a raw Graphics2D.drawString call;
			// otherwise the AWT helper draws the text.
			if (canvas != null && canvas.drawWrappedTextAsChars()) {
				g.drawString(label(), (float)drawPoint.x, (float)drawPoint.y);
			} else {
				AWT.drawString(g, label(), drawPoint);
			}
		}
	}

	public Rect2 getNoteIconFrame() {
		return NoteIcon.frame(noteNumber).alignTo(frame(), 292);
	}
	
	private void drawNoteIcon(Graphics2D g) {
		if (hasNote()) {
			Rect2 r = NoteIcon.frame(noteNumber).alignTo(frame(), 292);
			NoteIcon.draw(g, r, noteNumber);
		}
	}

	/**
	 * The table's colours are pushed in on every draw, so interpolated or theme-changed colours
	 * apply at once. The saved composite applies the current opacity, and the finally block
	 * restores it even if table drawing throws.
	 */
	private void drawUserDefinedAttrsInfo(Graphics2D g, boolean isPrinting) {
		KeyValueTableDisplay table = measurements.getUserDefinedAttrsDisplay();
		table.setTextColor(getUserDefinedAttributesTextColor());
		table.setBackColor(getUserDefinedAttributesFillColor());
		table.setGridColor(getUserDefinedAttributesGridColor());
		table.setBorderColor(theme.getUserDefinedAttributesBorderColor());
		Disposer tempComposite = AWT.saveComposite(g, userDefinedAttrsOpacity);
		try {
			table.draw(g, measurements.getUserDefinedAttrsFrame());
		} finally {
			tempComposite.dispose();
		}		
	}
		
	/**
	 * Uses the same placement as drawNoteIcon and getNoteIconFrame, so the hit area matches what
	 * is drawn.
	 */
	public boolean overNoteIcon(Point2 point) {
		if (hasNote()) {
			return NoteIcon.frame(noteNumber).alignTo(frame(), 292).contains(point);
		} else {
			return false;
		}
	}

	public Operator getOperator() {
		return operator;
	}
	
	/**
	 * Only the visibility flag is checked; the table frame comes from Measurements and so tracks
	 * the latest frame and visible fraction.
	 */
	public boolean overToolTipVisual(Point2 point) {
		if (userDefinedAttrsVisible) {
			return measurements.getUserDefinedAttrsFrame().contains(point);
		} else {
			return false;
		}
	}

	/**
	 * Wrapping the table's tooltip in html tags makes Swing render it as HTML.
	 */
	public String toolTipForVisual() {
		StringBuffer buffer = new StringBuffer("<html><body>");
		buffer.append(measurements.getUserDefinedAttrsDisplay().toolTip());
		buffer.append("</body></html>");
		return buffer.toString();
	}
	
	/**
	 * A new operator recolours the body and replaces the label with the operator's abbreviation; a
	 * null operator would fail at getColor.
	 */
	public boolean setOperator(Operator operator) {
		boolean operatorChanged = false;
		if (!ObjectUtils.same(operator, getOperator())) {
			this.operator = operator;
			setFillColor(operator.getColor());
			setLabel(operator.getAbbreviation());
			invalidateCache();
			operatorChanged = true;
	
		}
		return operatorChanged;
	}

	public CanvasComponent.DisplayTheme getTheme() {
		return theme;
	}
	
	/**
	 * The outline and the three table colours all come from the theme, so a theme change restyles
	 * everything. Only the cached image is invalidated here, not the full cache.
	 */
	public boolean setTheme(CanvasComponent.DisplayTheme theme) {
		boolean themeChanged = false;
		if (ObjectUtils.different(this.theme, theme)) {
			this.theme = theme;
			setOutlineColor(theme.getVertexBorderColor());
			setUserDefinedAttributesTextColor(theme.getDefaultTextColor());
			setUserDefinedAttributesGridColor(theme.getUserDefinedAttributesGridColor());
			setUserDefinedAttributesFillColor(theme.getUserDefinedAttributesFillColor());
			invalidateCachedImage();
			themeChanged = true;
		}
		return themeChanged;
	}
	
	public boolean isUserDefinedAttrsVisible() {
		return userDefinedAttrsVisible;
	}

	/**
	 * Pushes the visible fraction straight to 1 or 0 so the measured size snaps; setInterpolation
	 * overrides the fraction afterwards to animate it.
	 */
	public boolean setUserDefinedAttrsVisible(boolean userDefinedAttrsVisible) {
		boolean attrsVisibilityChanged = false;
		if (!ObjectUtils.same(userDefinedAttrsVisible, isUserDefinedAttrsVisible())) {
			this.userDefinedAttrsVisible = userDefinedAttrsVisible;
			measurements.setUserDefinedAttrsVisibleFraction(this.userDefinedAttrsVisible ? 1.0 : 0.0);
			invalidateCache();
			attrsVisibilityChanged = true;
		}
		return attrsVisibilityChanged;
	}

	public SortedMap<String, Object> getUserDefinedAttrs() {
		return userDefinedAttrs;
	}
	
	/**
	 * Passes the map on to Measurements, which rebuilds the table and size on the next query.
	 */
	public boolean setUserDefinedAttrs(SortedMap<String, Object> userDefinedAttributes) {
		boolean attrsChanged = false;
		if (!ObjectUtils.same(userDefinedAttributes, getUserDefinedAttrs())) {
			this.userDefinedAttrs = userDefinedAttributes;
			measurements.setUserDefinedAttributes(userDefinedAttrs);
			invalidateCache();
			attrsChanged = true;
		}
		return attrsChanged;
	}
	
	/**
	 * The value is used as the composite alpha when drawing the table; 1.0 is fully opaque.
	 */
	public boolean setUserDefinedAttrsOpacity(double userDefinedAttrsOpacity) {
		boolean changed = false;
		if (this.userDefinedAttrsOpacity != userDefinedAttrsOpacity) {
			this.userDefinedAttrsOpacity = userDefinedAttrsOpacity;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public ColorRGB getUserDefinedAttributesTextColor() {
		return userDefinedAttributesTextColor;
	}

	public boolean setUserDefinedAttributesTextColor(ColorRGB userDefinedAttributesTextColor) {
		boolean changed = false;
		if (this.userDefinedAttributesTextColor != userDefinedAttributesTextColor) {
			this.userDefinedAttributesTextColor = userDefinedAttributesTextColor;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public ColorRGB getUserDefinedAttributesGridColor() {
		return userDefinedAttributesGridColor;
	}

	public boolean setUserDefinedAttributesGridColor(ColorRGB userDefinedAttributesGridColor) {
		boolean changed = false;
		if (this.userDefinedAttributesGridColor != userDefinedAttributesGridColor) {
			this.userDefinedAttributesGridColor = userDefinedAttributesGridColor;
			invalidateCache();
			changed = true;
		}
		return changed;
	}
	
	public ColorRGB getUserDefinedAttributesFillColor() {
		return userDefinedAttributesFillColor;
	}

	public boolean setUserDefinedAttributesFillColor(ColorRGB userDefinedAttributesFillColor) {
		boolean changed = false;
		if (this.userDefinedAttributesFillColor != userDefinedAttributesFillColor) {
			this.userDefinedAttributesFillColor = userDefinedAttributesFillColor;
			invalidateCache();
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Keeps Measurements' frame in step so the table position is recomputed after a move or
	 * resize.
	 */
	public void setFrame(Rect2 frame) {
		super.setFrame(frame);
		measurements.setFrame(frame);
	}
	
	/**
	 * Uses |= rather than || so every setter runs even after an earlier one reports a change; the
	 * result is true if any of them changed.
	 */
	public boolean syncToAttributes() {
		EID eid = (EID) key();
		boolean attrsChanged = false;
		attrsChanged |= setTheme(document.getDisplayTheme());
		attrsChanged |= setNoteNumber(document.displayedNoteNumberForElement(eid));
		attrsChanged |= setOperator(document.junctorOperator(eid));
		attrsChanged |= setUserDefinedAttrsVisible(document.isUserDefinedAttributesVisible(eid));
		attrsChanged |= setUserDefinedAttrs(document.getUserDefinedAttributesNoPrefix(eid));
		return attrsChanged;
	}
	
	/**
	 * Both shapes must be JunctorShapes, and the cast fails otherwise. The theme and label jump
	 * from source to target at the halfway point, and when the labels differ the label colour is
	 * faded between black and clear to mask the swap.
	 */
	public void setInterpolation(AbstractShape s1, AbstractShape s2, double interpolation) {
		super.setInterpolation(s1, s2, interpolation);
		JunctorShape js1 = (JunctorShape) s1;
		JunctorShape js2 = (JunctorShape) s2;
		boolean use1 = interpolation < 0.5;
		setTheme(use1 ? js1.getTheme() : js2.getTheme());
		String s1Label = js1.label();
		String s2Label = js2.label();
		if (ObjectUtils.different(s1Label, s2Label)) {
			double labelInterpolation = GeometryUtils.sawtoothUpThenDown(interpolation);
			ColorRGB color = ColorRGB.interpolate(ColorRGB.BLACK, ColorRGB.CLEAR, labelInterpolation);
			setLabelColor(color);
			if (use1) {
				setLabel(s1Label);
			} else {
				setLabel(s2Label);
			}
		}
		SortedMap<String, Object> udas1 = js1.getUserDefinedAttrs(); 
		SortedMap<String, Object> udas2 = js2.getUserDefinedAttrs();
		boolean visible1 = js1.isUserDefinedAttrsVisible();
		boolean visible2 = js2.isUserDefinedAttrsVisible();
		SortedMap<String, Object> udas;
		double udaBoxInterpolation;
		// Either the animation is finished or both ends carry the same attributes, so the target's
		// table is shown fully opaque with no fading.
		if (interpolation >= 1.0 || !ObjectUtils.different(udas1, udas2)) {
			udaBoxInterpolation = 1.0;
			udas = udas2;
			setUserDefinedAttrsVisible(visible2);
		} else if (visible1 && visible2) {
			udaBoxInterpolation = GeometryUtils.sawtoothDownThenUp(interpolation);
			udas = use1 ? udas1 : udas2;
			setUserDefinedAttrsVisible(true);
		} else if (visible2) {
			udaBoxInterpolation = interpolation;
			udas = udas2;
			setUserDefinedAttrsVisible(interpolation > 0.0);
		} else {
			// The table is disappearing: at 0.25 the opacity is 0.75 and the source's attributes
			// stay visible until the end.
			udaBoxInterpolation = 1.0 - interpolation;
			udas = udas1;
			setUserDefinedAttrsVisible(interpolation < 1.0);
		}
		// This runs after setUserDefinedAttrsVisible, which resets the fraction to 0 or 1, so the
		// table's size grows or shrinks with the animation. For example, appearing at 0.3 gives a
		// fraction of 0.3.
		if (visible1 != visible2 && interpolation < 1.0) {
			measurements.setUserDefinedAttrsVisibleFraction(visible2 ? interpolation : 1.0 - interpolation);
		} else {
			measurements.setUserDefinedAttrsVisibleFraction(visible2 ? 1.0 : 0.0);
		}
		setUserDefinedAttrs(udas);
		setUserDefinedAttrsOpacity(udaBoxInterpolation);
		// Relies on both shapes having table colours, which their themes set in the constructor.
		ColorRGB textColor = js1.getUserDefinedAttributesTextColor().interpolate(js2.getUserDefinedAttributesTextColor(), interpolation);
		setUserDefinedAttributesTextColor(textColor);
		ColorRGB gridColor = js1.getUserDefinedAttributesGridColor().interpolate(js2.getUserDefinedAttributesGridColor(), interpolation);
		setUserDefinedAttributesGridColor(gridColor);
		ColorRGB fillColor = js1.getUserDefinedAttributesFillColor().interpolate(js2.getUserDefinedAttributesFillColor(), interpolation);
		setUserDefinedAttributesFillColor(fillColor);
	}
		
	public AbstractShape makeTransitionShape(AbstractShape targetShape) {
		return (JunctorShape) super.makeTransitionShape( targetShape);
	}

	/**
	 * Clears lastPart first, so a hit inside the body or a miss always reports no part. For
	 * example, with left-to-right layout, frame x 100..120 and y 50..70, the point (95, 60) is 5
	 * away and level with the frame, giving "predecessor". The point (95, 45) is level with
	 * nothing, so it misses.
	 */
	public boolean isPartHitByPoint(Point2 point) {
		lastPart = null;
		if (isHitByPoint(point)) {
			// point is inside of vertex
			return true;
		} else if (distanceFromPoint(point) <= 10.0) {
			LayoutEngine.Orientation orientation = document.getOrientation();
			Rect2 frame = frame();
			// point is not in vertex, but pretty close to it
			// try to see if it's close to predecessor or successor parts of vertex
			switch (orientation) {
			case LEFT_TO_RIGHT:
			case INNER_TO_OUTER:
			case OUTER_TO_INNER:
				if (frame.yMin() <= point.y && point.y <= frame.yMax()) {
					if (point.x < frame.xMin()) {
						lastPart = "predecessor";
					} else if (point.x > frame.xMax()) {
						lastPart = "successor";						
					}
				}
				break;
			// Mirrors the left-to-right case, because successors lie to the left.
			case RIGHT_TO_LEFT:
				if (frame.yMin() <= point.y && point.y <= frame.yMax()) {
					if (point.x < frame.xMin()) {
						lastPart = "successor";
					} else if (point.x > frame.xMax()) {
						lastPart = "predecessor";						
					}
				}
				break;
			case TOP_TO_BOTTOM:
				if (frame.xMin() <= point.x && point.x <= frame.xMax()) {
					if (point.y < frame.yMin()) {
						lastPart = "predecessor";
					} else if (point.y > frame.yMax()) {
						lastPart = "successor";						
					}
				}
				break;
			// Mirrors the top-to-bottom case, because successors lie above.
			case BOTTOM_TO_TOP:
				if (frame.xMin() <= point.x && point.x <= frame.xMax()) {
					if (point.y < frame.yMin()) {
						lastPart = "successor";
					} else if (point.y > frame.yMax()) {
						lastPart = "predecessor";						
					}
				}
				break;
			}
			if (lastPart != null) {
				return true;
			}
		}
		return false;
	}

	public String lastPartHit() {
		return lastPart;
	}

	/**
	 * Grows the frame by 10 on each side so it covers both 10-unit part strips.
	 */
	protected Rect2 generatePartFrame() {
		Rect2 frame = frame();
		return frame.inset(-10.0);
	}

	/**
	 * Throws if part() is null. Any value other than "successor" takes the predecessor branch. For
	 * example, left-to-right with frame x 100..120 gives a successor strip at x 120..130, full
	 * height, with rounded corners.
	 */
	public Shape generatePartShape() {
		LayoutEngine.Orientation orientation = document.getOrientation();
		String part = part();
		Rect2 frame = frame();
		Rect2 r = null;
		boolean inner = part.equals("successor");
		switch (orientation) {
		case LEFT_TO_RIGHT:
		case INNER_TO_OUTER:
		case OUTER_TO_INNER:
			if (inner) {
				r = new Rect2(frame.xMax(), frame.yMin(), 10.0, frame.height());
			} else {
				r = new Rect2(frame.xMin() - 10.0, frame.yMin(), 10.0, frame.height());
				
			}
			break;
		case RIGHT_TO_LEFT:
			if (inner) {
				r = new Rect2(frame.xMin() - 10.0, frame.yMin(), 10.0, frame.height());
			} else {
				r = new Rect2(frame.xMax(), frame.yMin(), 10.0, frame.height());
				
			}
			break;
		case TOP_TO_BOTTOM:
			if (inner) {
				r = new Rect2(frame.xMin(), frame.yMax(), frame.width(), 10.0);
			} else {
				r = new Rect2(frame.xMin(), frame.yMin() - 10.0, frame.width(), 10.0);
				
			}
			break;
		case BOTTOM_TO_TOP:
			if (inner) {
				r = new Rect2(frame.xMin(), frame.yMin() - 10.0, frame.width(), 10.0);
			} else {
				r = new Rect2(frame.xMin(), frame.yMax(), frame.width(), 10.0);
				
			}
			break;
		}
		return AWT.roundRectangleShape(r, 10.0);
	}

	/**
	 * The half-unit growth on each side lets the fill meet the outline. The rounded rectangle is
	 * used only when the table is actually shown.
	 */
	public Shape generateFillShape() {
		if (isUserDefinedAttrsVisible() && getUserDefinedAttrs() != null) {
			Rect2 frame = frame().inset(-0.5);
			return AWT.roundRectangleShape(frame, CORNER_DIAMETER);
		} else {
			Rect2 frame = frame().inset(-0.5);
			return new Ellipse2D.Double(frame.origin.x, frame.origin.y, frame.size.dx, frame.size.dy);
		}
	}
	
	/**
	 * Adding twice the outline width to the corner diameter keeps the outline's corners concentric
	 * with the fill's: 30 + 2 × 1.25 = 32.5.
	 */
	public Shape generateOutlineShape() {
		if (isUserDefinedAttrsVisible() && getUserDefinedAttrs() != null) {
			Rect2 r = outlineFrame().inset(-0.5);
			double percent = (outlineWidth()) * 2;
			return AWT.roundRectangleShape(r, CORNER_DIAMETER + percent);
		} else {
			Rect2 r = outlineFrame().inset(-0.5);
			return new Ellipse2D.Double(r.origin.x, r.origin.y, r.size.dx, r.size.dy);
		}		
	}
	
	/**
	 * The halo adds both the outline and halo widths on each side, so its corner diameter grows by
	 * twice their sum.
	 */
	public Shape generateHaloShape() {
		if (isUserDefinedAttrsVisible() && getUserDefinedAttrs() != null) {
			Rect2 r = haloFrame().inset(-0.5);
			double percent = (outlineWidth() + haloWidth()) * 2;
			return AWT.roundRectangleShape(r, CORNER_DIAMETER + percent);
		} else {
			Rect2 r = haloFrame().inset(-0.5);
			return new Ellipse2D.Double(r.origin.x, r.origin.y, r.size.dx, r.size.dy);
		}		
	}

	public Shape generateShadowShape() {
		return null;
	}
	
	/**
	 * A 12x12 oval cap filled with the theme background and outlined in the vertex border colour.
	 * Its tooltip names the junctor's operator, or is null when the document has none.
	 */
	private static class JunctorHoistEdgeCapShape extends OvalShape implements GraphShape {
		
		public static final Delta2 SIZE = new Delta2(12, 12);
		
		private static final double OUTLINE_WIDTH = 1.25;
		
		private FLDocument document;
		private EID eid;
		private CanvasComponent.DisplayTheme theme;
		
		public JunctorHoistEdgeCapShape(AID aid, EID eid, Rect2 frame, FLDocument document) {
			super(aid, frame);
			this.eid = eid;
			this.document = document;
			setOutlineWidth(OUTLINE_WIDTH);
			setTheme(document.getDisplayTheme());
		}
		
		public boolean setTheme(CanvasComponent.DisplayTheme theme) {
			boolean themeChanged = false;
			if (ObjectUtils.different(this.theme, theme)) {
				this.theme = theme;
				setOutlineColor(theme.getVertexBorderColor());
				setFillColor(theme.getBackgroundColor());
				invalidateCachedImage();
				themeChanged = true;
			}
			return themeChanged;
		}
		
		public String getTooltip() {
			VertexOperator operator = document.junctorOperator(eid);
			if (operator != null) {
				return operator.getName();
			} else {
				return null;
			}
		}

		public boolean syncToAttributes() {
			boolean attrsChanged = false;
			attrsChanged |= setTheme(document.getDisplayTheme());
			return attrsChanged;
		}
		
	}
		
	/**
	 * Lazily computes the shape's overall size and the attribute table's frame. Size inputs reset
	 * both; a frame change resets only the table frame.
	 */
	private static class Measurements {
		
		private static final Font UDA_FONT = new Font("SansSerif", Font.PLAIN, 11);	
		private boolean measurementsValid;
		private Delta2 size;
		Rect2 frame;
		private FontRenderContext fontRenderContext;
		private double userDefinedAttrsVisibleFraction;
		private Delta2 userDefinedAttrsSize;
		private SortedMap<String, Object> userDefinedAttributes;
		private Rect2 userDefinedAttrsFrame;
		private KeyValueTableDisplay udaDisplay;

		/**
		 * Needs a component that can supply a Graphics2D to obtain the font render context. The
		 * size is not yet valid, so the first query measures even if the setters see no change.
		 */
		public Measurements(JComponent measureComponent, double userDefinedAttrsVisibleFraction, SortedMap<String, Object> userDefinedAttributes, Rect2 frame) {
			this.fontRenderContext = ((Graphics2D)measureComponent.getGraphics()).getFontRenderContext();
			setUserDefinedAttrsVisibleFraction(userDefinedAttrsVisibleFraction);
			setUserDefinedAttributes(userDefinedAttributes);
			if (frame != null) {
				setFrame(frame);
			}
		}
		
		/**
		 * The table frame depends only on position, so a move need not rebuild the table.
		 */
		public void invalidateFrames() {
			userDefinedAttrsFrame = null;
		}
		
		public void invalidateMeasurements() {
			measurementsValid = false;
			invalidateFrames();
		}
		
		/**
		 * Starts from the 20x20 base and scales the table by the visible fraction. For example, an
		 * 80x40 table at fraction 1 gives width max(20, 80+12)=92 and height 20+40+10+6=76. At
		 * fraction 0.5 it gives 52 by 56, and with no table the size stays 20x20.
		 */
		private void validateMeasurements() {
			if (!measurementsValid) {
				size = SIZE;
				Delta2 udaDisplaySize;
				if (userDefinedAttributes != null) {
					udaDisplay = new KeyValueTableDisplay(userDefinedAttributes, 1, 
														  (int) UDA_MAX_WIDTH, 100, UDA_INSETS, UDA_FONT, fontRenderContext); 
					udaDisplaySize = udaDisplay.getSize();
				} else {
					udaDisplaySize = Delta2.ZERO;
				}
				userDefinedAttrsSize = Delta2.ZERO.interpolate(udaDisplaySize, userDefinedAttrsVisibleFraction);
				double dx = Math.max(size.dx, userDefinedAttrsSize.dx + (userDefinedAttrsSize.dy > 0.0 ? UDA_SIDE_MARGIN * 2 : 0.0));
				double dy = size.dy + userDefinedAttrsSize.dy + (userDefinedAttrsSize.dy > 0.0 ? UDA_TOP_MARGIN : 0.0);
				if (userDefinedAttrsSize.dy > 0.0) {
					dy += UDA_SIDE_MARGIN;
				}
				size = new Delta2(dx, dy);
				measurementsValid = true;
			}
		}
		
		public Delta2 getSize() {
			validateMeasurements();
			return size;
		}
		
		public void setFrame(Rect2 frame) {
			if (ObjectUtils.different(this.frame, frame)) {
				this.frame = frame;
				invalidateFrames();
			}
		}
		
		public Rect2 getFrame() {
			return frame;
		}
		
		public KeyValueTableDisplay getUserDefinedAttrsDisplay() {
			validateMeasurements();
			return udaDisplay;
		}
		
		/**
		 * Centres the table under the label oval, 30 units below the top edge (10-unit margin plus
		 * the oval's 20). For example, a 92-wide frame at x=100 puts the table's left edge at
		 * 146−40=106 when the table is 80 wide.
		 */
		public Rect2 getUserDefinedAttrsFrame() {
			if (userDefinedAttrsFrame == null) {
				validateMeasurements();
				userDefinedAttrsFrame = new Rect2(new Point2(getFrame().xCenter() - userDefinedAttrsSize.dx / 2, getFrame().yMin() + UDA_TOP_MARGIN + SIZE.dy), userDefinedAttrsSize);
			}
			return userDefinedAttrsFrame;
		}

		public void setUserDefinedAttrsVisibleFraction(
				double userDefinedAttributesVisibleFraction) {
			if (this.userDefinedAttrsVisibleFraction != userDefinedAttributesVisibleFraction) {
				this.userDefinedAttrsVisibleFraction = userDefinedAttributesVisibleFraction;
				invalidateMeasurements();
			}
		}

		public void setUserDefinedAttributes(
				SortedMap<String, Object> userDefinedAttributes) {
			if (ObjectUtils.different(this.userDefinedAttributes, userDefinedAttributes)) {
				this.userDefinedAttributes = userDefinedAttributes;
				invalidateMeasurements();
			}
		}
		
	}
	
	/**
	 * Returns null for any shape that is not a hoist edge cap.
	 */
	public static String hoistEdgeCapTooltip(AbstractShape edgeCapShape) {
		String tooltip = null;
		if (edgeCapShape instanceof JunctorHoistEdgeCapShape) {
			tooltip = ((JunctorHoistEdgeCapShape)edgeCapShape).getTooltip();
		}
		return tooltip;
	}
	
	/**
	 * Sizes a junctor before its shape exists, using the graph component's fonts. Attributes are
	 * fetched only when they are visible; otherwise the result is the plain 20x20 size.
	 */
	public static Delta2 premeasure(FLDocument document, EID eid) {
		GraphComponent graphComponent = document.myDocumentController().myWindow().internalGetGraphComponent();
		boolean udasVisible = document.isUserDefinedAttributesVisible(eid);
		double udasVisibleFraction = udasVisible ? 1.0 : 0.0;
		SortedMap<String, Object> udas = udasVisible ? document.getUserDefinedAttributesNoPrefix(eid) : null;
		return new Measurements(graphComponent, udasVisibleFraction, udas, null).getSize();
	}
	
	/**
	 * With fraction 0 and no attributes, this always yields the base 20x20 size.
	 */
	private static Delta2 premeasure(JComponent graphComponent) {
		return new Measurements(graphComponent, 0.0, null, null).getSize();
	}

}
