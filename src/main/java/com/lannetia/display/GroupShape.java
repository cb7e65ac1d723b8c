/*
 * Draws a group box on the graph canvas: a tinted rectangle whose fill and outline alpha deepen
 * with nesting, a disclosure triangle that toggles collapse, a wrapped title with an optional
 * symbol, project-management dates and duration at the bottom right, a key/value table of
 * user-defined attributes, and a note icon. GroupShape holds display state pulled from the
 * document in syncToAttributes and blends two instances in setInterpolation for animated
 * transitions. The nested Measurements class turns that state into sizes, insets and frames,
 * caching each result until a setter clears it. Setters return a changed flag, and invalidateCache
 * must run on the Swing event thread, so press handling defers its work with invokeLater. The
 * static premeasure methods run the same Measurements without a shape to size a group before it is
 * built.
 */
package com.lannetia.display;

import com.lorrerel.Disposer;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.Pair;
import com.lorrerel.RKey;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.BufferedImagePool;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.RBufferedImage;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RectShape;
import com.lorrerel.shape.widget.DisclosureTriangle;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.KeyValueTableDisplay;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.ButtonGestureHandler;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.text.AutoLayout;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Workweek;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Shape for one group element, keyed by its EID; the document supplies title, color, dates and
 * attributes, and the canvas is used for coordinate conversion and repaints.
 */
public class GroupShape extends RectShape implements PressHandler, GraphShape, NoteIconVisualImpl, ToolTipVisualImpl {
	
	private static final boolean DEBUG_LAYOUT = false;
	
	/**
	 * When true and not drawing at high quality, drawLabel copies the pooled title image from
	 * Measurements instead of laying the text out again.
	 */
	private static final boolean USE_TEXT_CACHE_IMAGE = true;
	private static final boolean USE_SYMBOL_CACHE_IMAGE = false;
	
	/**
	 * Minimum size of the title area; validateMeasurements raises the title area to at least this,
	 * and uses it alone when there is no title.
	 */
	public static final Delta2 MIN_SIZE = new Delta2(80, 80);
	/**
	 * Base margins; their sides seed the left, top, right and bottom insets in
	 * validateMeasurements, and the left side is also where the symbol sits when the group is
	 * expanded.
	 */
	private static final Insets2 MIN_INSETS = new Insets2(20);
	/**
	 * Padding around the laid-out title text: the title area is the text bounds grown by these,
	 * and drawing and hit testing align the text inside the title frame shrunk by them.
	 */
	private static final Insets2 TITLE_INSETS = new Insets2(16,8,12,0);
	/**
	 * Width at which the title wraps onto further lines.
	 */
	private static final double TITLE_MAX_WIDTH = 300;
	/**
	 * Scale passed to every Symbol size, frame and draw call in this file.
	 */
	private static final double SYMBOL_SCALE = 32;
	private static final int SYMBOL_GAP = 10;
	
	private static final double DATE_MARGIN = 4;
	private static final double UDA_PM_SPACING = 4;
	private static final double UDA_MARGIN = 6;
	private static final double UDA_MAX_WIDTH = 200;
	private static final Insets2 UDA_INSETS = new Insets2(2);
	
	/**
	 * Which tooltip the last overToolTipVisual hit chose; toolTipForVisual reads it back.
	 */
	private enum ToolTipKind {
		NONE,
		TITLE,
		USER_DEFINED_ATTRIBUTES
	};
	
	private static final double OUTLINE_WIDTH = 1.0;
	
	/**
	 * Base alphas for nesting depth one; setTheme deepens them per level with COLOR_BASE, and an
	 * expanded outline base of 0 stays 0 at every depth once clamped.
	 */
	private static final double EXPANDED_OUTLINE_ALPHA = 0.0;
	private static final double EXPANDED_FILL_ALPHA = 0.1;
	private static final double COLLAPSED_OUTLINE_ALPHA = 0.5;
	private static final double COLLAPSED_FILL_ALPHA = 0.1;
	private static final double COLLAPSED_DESATURATE_FRACTION = 0.5;
	/**
	 * Alpha deepening is COLOR_BASE - (COLOR_BASE - base)^depth, clamped to 0..1. For a fill base
	 * of 0.1, depth 1 gives 0.1, depth 2 gives 1.06 - 0.96^2 = 0.1384, depth 3 about 0.175.
	 */
	private static final double COLOR_BASE = 1.06;
	
	/**
	 * Null, so expanded groups get no outline color from setTheme.
	 */
	private static final ColorRGB EXPANDED_OUTLINE_COLOR = null;
	public static final ColorRGB EXPANDED_FILL_COLOR_DEFAULT = ColorRGB.BLUE; 
	/**
	 * Parallel to EXPANDED_FILL_COLOR_NAMES: the name at each index belongs to the color at the
	 * same index.
	 */
	public static final ColorRGB[] EXPANDED_FILL_COLORS = {ColorRGB.RED, ColorRGB.ORANGE, ColorRGB.YELLOW, ColorRGB.GREEN, ColorRGB.BLUE, ColorRGB.VIOLET};
	public static final String[] EXPANDED_FILL_COLOR_NAMES = {"fl.inspector.red", "fl.inspector.orange", "fl.inspector.yellow", "fl.inspector.green", "fl.inspector.blue", "fl.inspector.purple"}; 
	private static final ColorRGB MONOCHROME_OUTLINE_COLOR = ColorRGB.GRAY;
	private static final ColorRGB MONOCHROME_FILL_COLOR = ColorRGB.WHITE;
	
	/**
	 * Pixels of margin around the text in the cached title image; drawLabel widens its target
	 * rectangle by the same amount so the image lines up with the text position.
	 */
	private static final int TITLE_RENDER_SLOP = 2;

	/**
	 * One short-style formatter in the default format locale, shared by all instances and by the
	 * Measurements sizing code.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));

	private FLDocument document;
	private GraphComponent canvas;
	/**
	 * Caches title layout, symbol layout and all derived frames for this shape; both constructors
	 * create it.
	 */
	private Measurements measurements;
	private DisclosureTriangle disclosureTriangle;

	/**
	 * Null when the element has no note; otherwise the number the note icon shows.
	 */
	private Integer noteNumber;
	
	private CanvasComponent.DisplayTheme theme;
	private boolean isCollapsed;
	/**
	 * Fill alpha after nesting adjustment in setTheme; setColor applies it to each new fill, and
	 * setInterpolation overwrites it while animating.
	 */
	private double fillColorAlpha;
	private double outlineColorAlpha;
	private boolean projectMgmtVisible;
	private double projectMgmtOpacity;
	private FLDate startDate;
	private FLDate endDate;
	/**
	 * Held as Object; makeDurationString casts it to FLTimeInterval.
	 */
	private Object duration = null;
	/**
	 * Bit 1 shows the start and end dates and bit 4 shows the duration, both when drawing and when
	 * Measurements reserves space.
	 */
	private int projMgmtFlags = 0;
	private boolean userDefinedAttrsVisible;
	private SortedMap<String, Object> userDefinedAttributes;
	private double userDefinedAttrsOpacity;
	private ColorRGB userDefinedAttributesTextColor;
	private ColorRGB userDefinedAttributesGridColor;
	private ColorRGB userDefinedAttributesFillColor;
	private Symbol symbol;
	private double symbolOpacity;
	/**
	 * Set from the document in syncToAttributes; setTheme computes its own local depth instead of
	 * reading this.
	 */
	private int nestingDepth;
	/**
	 * Set by drawLabel when the drawn title is wider than the frame; overToolTipVisual offers a
	 * title tooltip only then, so it stays false until the first draw.
	 */
	private boolean showTitleTip;
	private boolean suppressHalo = false;
	
	/**
	 * Outline color before alpha: the theme's vertex border color when collapsed, null when
	 * expanded.
	 */
	private ColorRGB brightOutlineColor;
	/**
	 * Base group color before theme mapping, desaturation and alpha; getColor returns it and
	 * setInterpolation blends it.
	 */
	private ColorRGB brightFillColor;

	private ToolTipKind whichToolTip = ToolTipKind.NONE; 

	public static AbstractShape makeShape(EID eid, Rect2 frame, boolean isCollapsed, FLDocument document, GraphComponent canvas) {
		return new GroupShape(eid, frame, isCollapsed, document, canvas);
	}

	/**
	 * Snaps the frame to whole units and builds state for a document element. setTheme runs before
	 * measurements exists, which is why setTheme checks measurements for null; the opacities then
	 * start at 1 and the symbol at NO_SYMBOL, so Measurements has a symbol before anything reads
	 * sizes.
	 */
	public GroupShape(EID eid, Rect2 frame, boolean isCollapsed, FLDocument document, GraphComponent canvas) {
		super(eid, frame.integral());
		this.document = document;
		this.canvas = canvas;
		this.isCollapsed = isCollapsed;
		
		disclosureTriangle = new DisclosureTriangle();
		setOutlineWidth(OUTLINE_WIDTH);
		if (isCollapsed) {
			disclosureTriangle.setOpenFraction(0);
		} else {
			disclosureTriangle.setOpenFraction(1);
		}
		setTheme(document.getDisplayTheme());
		// Title, fonts and attributes start empty here; syncToAttributes fills them in from the
		// document.
		measurements = new Measurements(canvas, null, null, null, 0, 0, 0, null, frame);
		measurements.setTheme(theme);
		measurements.setSymbolVisibleFraction(1);
		measurements.setCollapseFraction(isCollapsed ? 1 : 0);
		setSymbolOpacity(1.0);
		setSymbol(Symbol.NO_SYMBOL);
		setUserDefinedAttrsOpacity(1.0);
		setProjectMgmtOpacity(1.0);
	}

	/**
	 * Builds a standalone shape with no document, sized by premeasure from the given title and
	 * fonts with its frame at the origin. The canvas field stays null, so drawLabel takes the
	 * non-canvas drawing paths.
	 */
	public GroupShape(JComponent c, String title, GraphFontSpec titleFontSpec, GraphFontSpec projMgmtFont, int projMgmtFlags, boolean isCollapsed, CanvasComponent.DisplayTheme theme) {
		super(null, new Rect2(Point2.ZERO, premeasure(c, title, titleFontSpec, projMgmtFont, projMgmtFlags, isCollapsed).a));
		this.document = null;
		this.isCollapsed = isCollapsed;
		disclosureTriangle = new DisclosureTriangle();
		setOutlineWidth(OUTLINE_WIDTH);
		if (this.isCollapsed) {
			disclosureTriangle.setOpenFraction(0);
		} else {
			disclosureTriangle.setOpenFraction(1);
		}
		// Falls back to the light theme when none is given.
		if (theme != null) {
			setTheme(theme);
		} else {
			setTheme(CanvasComponent.sLightModeTheme);
		}
		measurements = new Measurements(c, title, titleFontSpec, projMgmtFont, projMgmtFlags, 0, 0, null, frame());
		measurements.setTheme(this.theme);
		measurements.setSymbolVisibleFraction(1);
		measurements.setCollapseFraction(isCollapsed ? 1 : 0);
		setSymbolOpacity(1.0);
		setSymbol(Symbol.NO_SYMBOL);
		setUserDefinedAttrsOpacity(1.0);
		setProjectMgmtOpacity(1.0);

		// Set some obviously default values
		if (projMgmtFlags != 0) {
			// Both dates share one new FLDate and the duration is FLTimeInterval(8, 0, 0), so
			// every enabled field has a value to draw.
			setProjectMgmtVisible(true);
			setProjectMgmtOpacity(1.0);
			FLDate date = new FLDate();
			setStartDate(date);
			setEndDate(date);
			setProjMgmtFlags(projMgmtFlags);
			setDuration(new FLTimeInterval(8, 0, 0));
		}
	}

	/**
	 * Reapplies every theme-derived color and alpha when the theme differs from the current one,
	 * and returns whether it did. Collapsed and expanded groups start from different base alphas,
	 * then both alphas are deepened by nesting level.
	 */
	@Override
	public boolean setTheme(final CanvasComponent.DisplayTheme theme) {
		boolean changed = false;
		if (ObjectUtils.different(this.theme, theme)) {
			this.theme = theme;
			setLabelColor(theme.getGroupTitleColor());
			
			disclosureTriangle.setColors(theme.getDisclosureTriangleOpenColor(), theme.getDisclosureTriangleClosedColor(), theme.getDisclosureTrianglePressedColor());
			if (isCollapsed) {
				brightOutlineColor = theme.getVertexBorderColor();
				fillColorAlpha = COLLAPSED_FILL_ALPHA;
				outlineColorAlpha = COLLAPSED_OUTLINE_ALPHA;
			} else {
				brightOutlineColor = EXPANDED_OUTLINE_COLOR;
				fillColorAlpha = theme.getGroupFillAlpha();
				outlineColorAlpha = EXPANDED_OUTLINE_ALPHA;
			}
			// Local depth: 1 plus the document's nesting level for this group, or 1 without a
			// document; it shadows the field set by syncToAttributes.
			int nestingDepth = 1;
			if (document != null) {
				nestingDepth += document.groupNestingLevel(document.groupForKey((RKey) this.key()));
			}
			// Example: the collapsed outline base 0.5 at depth 2 gives 1.06 - 0.56^2 = 0.7464.
			outlineColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow(COLOR_BASE - outlineColorAlpha, nestingDepth), 0,1);
			fillColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow(COLOR_BASE - fillColorAlpha, nestingDepth), 0,1);
			setOutlineColor(brightOutlineColor != null ? brightOutlineColor.setA(outlineColorAlpha) : null);
			
			// Falls back to the default blue when there is no document or the document has no
			// color for this element.
			ColorRGB color = document != null ? document.colorForElement((EID) this.key()) : EXPANDED_FILL_COLOR_DEFAULT;
			if (color == null) {
				color = EXPANDED_FILL_COLOR_DEFAULT;
			}
			// Clearing the stored color makes setColor see a change and rebuild the fill with the
			// new alpha and theme mapping; otherwise an unchanged color would keep the old fill.
			brightFillColor = null;
			setColor(color);
			setUserDefinedAttributesTextColor(theme.getDefaultTextColor());
			setUserDefinedAttributesGridColor(theme.getUserDefinedAttributesGridColor());
			setUserDefinedAttributesFillColor(theme.getUserDefinedAttributesFillColor());
			// Null only during the first constructor, which calls this before creating
			// measurements.
			if (measurements != null) {
				measurements.setTheme(theme);
			}
			invalidateCachedImage();
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Gives the copy its own disclosure triangle, so animating the copy's open fraction or pressed
	 * state does not alter this shape's triangle.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		GroupShape that = (GroupShape) super.clone();
		that.disclosureTriangle = that.disclosureTriangle.duplicate();
		return that;
	}
	
	/**
	 * Opacity is applied while drawing rather than when compositing, and usesCachedImage reports
	 * no cached image for this shape.
	 */
	@Override
	public boolean usesOpacityForDraw() {
		return true;
	}
	
	@Override
	public boolean usesOpacityForComposite() {
		return false;
	}
	
	@Override
	public boolean usesCachedImage() {
		return false;
	}
	
	public Rect2 getSymbolFrame() {
		return measurements.getSymbolFrame();
	}
	
	/**
	 * Measurements keep date frames relative to the shape's bottom-right corner, so the corner is
	 * added here to get canvas coordinates.
	 */
	public Rect2 getStartDateFrame() {
		Delta2 origin = new Delta2(frame().xMax(), frame().yMax());	
		return measurements.getStartDateFrame().add(origin);
	}
	
	public Rect2 getEndDateFrame() {
		Delta2 origin = new Delta2(frame().xMax(), frame().yMax());	
		return measurements.getEndDateFrame().add(origin);
	}
	
	public Rect2 getDisclosureTriangleFrame() {
		return disclosureTriangleFrame();
	}
	
	public Rect2 getTitleFrame() {
		return measurements.getTitleFrame();
	}
	
	/**
	 * Returns the wrapped title lines positioned from the top-left of the text bounds after
	 * aligning them inside the inset title frame, the same placement drawLabel and
	 * overToolTipVisual use.
	 */
	public Vector<AutoLayout.Line> getTitleLines() {
		AutoLayout layout = measurements.getTitleLayout();
		Rect2 tf = measurements.getTitleFrame();
		Rect2 br = layout.getBounds().alignTo(tf.inset(TITLE_INSETS), 73);
		return layout.linesLeftJustified(br.xMin_yMin());
	}
	
	public GraphFontSpec getDateFontSpec() {
		return measurements.getDateFontSpec();
	}

	public Font getDateFont() {
		return getDateFontSpec().generateFont();
	}

	/**
	 * Same placement as overNoteIcon and drawNoteIcon use.
	 */
	public Rect2 getNoteIconFrame() {
		return NoteIcon.frame(noteNumber).alignTo(frame(), 292);
	}
	
	/**
	 * Lets callers hide the halo drawn by drawHalo; drawHaloOnly still draws it.
	 */
	public void setSuppressHalo(boolean suppress)
	{
		suppressHalo = suppress;
	}
	
	@Override
	public void drawHalo(Graphics2D g2, boolean clip) {
		if(!suppressHalo)
			super.drawHalo(g2, clip);
	}
	
	public void drawHaloOnly(Graphics2D g2, boolean clip)
	{
		super.drawHalo(g2, clip);
	}
	
	/**
	 * Draws decorations over the body in a fixed order: disclosure triangle, dates and duration,
	 * attribute table, then the note icon, which ends up on top.
	 */
	@Override
	public void drawOver(Graphics2D g2, boolean high_quality) {
		drawDisclosureTriangle(g2);
		if(isProjectMgmtVisible())
		{
			drawProjectMgmtInfo(g2, high_quality);
		}
		if(isUserDefinedAttrsVisible() && userDefinedAttributes != null)
			drawUserDefinedAttrsInfo(g2, high_quality);
		
		drawNoteIcon(g2);
	}
	
	/**
	 * Makes this shape the blend of s0 and s1 at fraction, 0 showing s0 and 1 showing s1; both
	 * must be GroupShapes. Continuous values (triangle openness, colors, alphas, visibility
	 * fractions) are blended, while discrete ones (symbol, font, dates, duration, flags, attribute
	 * map) switch from s0 to s1 at fraction 0.5.
	 */
	@Override
	public void setInterpolation(AbstractShape s0, AbstractShape s1, double fraction) {
		super.setInterpolation(s0, s1, fraction);
		GroupShape o0 = (GroupShape) s0;
		GroupShape o1 = (GroupShape) s1;
		
		disclosureTriangle.setOpenFraction(MathUtils.denormalize(fraction, o0.disclosureTriangle.openFraction(), o1.disclosureTriangle.openFraction()));
		
		Symbol symbol0 = o0.symbol;
		Symbol symbol1 = o1.symbol;
		Symbol symbol = symbol1;
		// True in the first half of the transition, when discrete values still come from s0.
		boolean isMorphing = fraction < 0.5;
		boolean isSymbolVisible0 = o0.isSymbolVisible();
		boolean isSymbolVisible1 = o1.isSymbolVisible();
		// When only one end shows a symbol, its space grows or shrinks with fraction: appearing at
		// fraction 0.3 gives a visible fraction of 0.3, disappearing gives 0.7.
		if (isSymbolVisible0 != isSymbolVisible1 && fraction < 1.0) {
			measurements.setSymbolVisibleFraction(isSymbolVisible1 ? fraction : 1 - fraction);
		} else {
			measurements.setSymbolVisibleFraction(isSymbolVisible1 ? 1.0 : 0.0);
		}
		
		double tempSymbolOpacity = 1.0;
		if (fraction < 1.0) {
			// Opacity only varies when the symbols differ. With both visible it follows
			// GeometryUtils.sawtoothDownThenUp and shows the old symbol before the midpoint; with
			// only one visible that symbol fades linearly, and s0's symbol is kept when it is the
			// one fading out.
			if (ObjectUtils.different(symbol0, symbol1)) {
				if (isSymbolVisible0 && isSymbolVisible1) {
					tempSymbolOpacity = GeometryUtils.sawtoothDownThenUp(fraction);
					if (isMorphing) {
						symbol = symbol0;
					}
				} else {
					if (isSymbolVisible1) {
						tempSymbolOpacity = fraction;
					} else {
						tempSymbolOpacity = 1 - fraction;
						symbol = symbol0;
					}
				}
			}
		}
		setSymbol(symbol);
		setSymbolOpacity(tempSymbolOpacity);
		
		ColorRGB c0 = o0.getColor();
		ColorRGB c1 = o1.getColor();
		// Collapsed groups rebuild their fill through setColor; expanded ones blend the
		// theme-mapped fills and alphas of both ends, and only rebuild the fill when the blended
		// color or alpha moved.
		if (isCollapsed) {
			setColor(c0.interpolate(c1, fraction));
		} else {
			ColorRGB color = c0.interpolate(c1, fraction);
			double fillAlpha = MathUtils.denormalize(fraction, o0.getFillColorAlpha(), o1.getFillColorAlpha());
			boolean colorChanged = ObjectUtils.different(color, brightFillColor);
			boolean fillAlphaChanged = ObjectUtils.different(fillAlpha, fillColorAlpha);
			if (colorChanged || fillAlphaChanged) {
				brightFillColor = color;
				fillColorAlpha = fillAlpha;
				setFillColor((theme.getGroupFillColor(c0).interpolate(theme.getGroupFillColor(c1), fraction)).setA(fillColorAlpha));
			}
		}
		setLabelColor(o0.labelColor().interpolate(o1.labelColor(), fraction));
		
		ColorRGB oc0 = o0.outlineColor();
		ColorRGB oc1 = o1.outlineColor();
		ColorRGB outlineColor = null;
		// If only one end has an outline, that color fades instead of blending with null: an
		// outline alpha of 0.5 on s0 at fraction 0.25 becomes 0.375.
		if (oc0 != null && oc1 != null) {
			outlineColor = oc0.interpolate(oc1, fraction);
		} else {
			if (oc0 != null) {
				outlineColor = oc0.setA(oc0.a * (1 - fraction));
			} else if (oc1 != null) {
				outlineColor = oc1.setA(oc1.a * fraction);
			}
		}
		setOutlineColor(outlineColor);
		
		boolean isCollapsed0 = o0.isCollapsed;
		boolean isCollapsed1 = o1.isCollapsed;
		// Collapse fraction runs from 0 expanded to 1 collapsed; Measurements uses it to slide the
		// symbol and shrink the left inset.
		if (isCollapsed0 != isCollapsed1) {
			measurements.setCollapseFraction(isCollapsed1 ? fraction : 1 - fraction);
		} else {
			measurements.setCollapseFraction(isCollapsed1 ? 1 : 0);
		}
		
		double tempProjMgmtOpacity = 1;
		boolean PMV0 = o0.isProjectMgmtVisible();
		boolean PMV1 = o1.isProjectMgmtVisible();
		// While the info is appearing or disappearing it is kept visible so it can be drawn
		// fading; setProjectMgmtVisible resets the Measurements fraction to 0 or 1, so the
		// fraction is set after it, and both size and opacity track fraction.
		if ((PMV0 != PMV1) && (fraction < 1.0)) {
			setProjectMgmtVisible(true);
			if(PMV1)
			{
				tempProjMgmtOpacity = fraction;
				measurements.setProjectMgmtVisibleFraction(fraction);
			}
			else
			{
				tempProjMgmtOpacity = 1 - fraction;
				measurements.setProjectMgmtVisibleFraction(1 - fraction);
			}
		} else {
			setProjectMgmtVisible(PMV1);
			measurements.setProjectMgmtVisibleFraction(PMV1 ? 1 : 0);
		}
		setProjectMgmtOpacity(tempProjMgmtOpacity);
	
		setTitleFontSpec(isMorphing ? o0.getTitleFontSpec() : o1.getTitleFontSpec());
		setStartDate(isMorphing ? o0.getStartDate() : o1.getStartDate());
		setEndDate(isMorphing ? o0.getEndDate() : o1.getEndDate());
		setDuration(isMorphing ? o0.getDuration() : o1.getDuration());
		setProjMgmtFlags(isMorphing ? o0.getProjMgmtFlags() : o1.getProjMgmtFlags());
		
		SortedMap<String, Object> udas0 = o0.getuserDefinedAttributes();
		SortedMap<String, Object> udas1 = o1.getuserDefinedAttributes();
		double tempUserDefinedAttrsOpacity = 1;
		SortedMap<String, Object> udas = udas1;
		boolean UDAV0 = o0.isUserDefinedAttrsVisible();
		boolean UDAV1 = o1.isUserDefinedAttrsVisible();
		// Attribute tables behave like symbols: crossfaded when both ends show different maps,
		// faded in or out when only one end shows them, with visibility kept on for as long as the
		// fading table has nonzero opacity.
		if (fraction < 1.0 && ObjectUtils.different(udas0, udas1)) {
			if (UDAV0 && UDAV1) {
				tempUserDefinedAttrsOpacity = GeometryUtils.sawtoothDownThenUp(fraction);
				if (isMorphing) {
					udas = udas0;
				}
				setUserDefinedAttrsVisible(true);
			} else if (UDAV1) {
				tempUserDefinedAttrsOpacity = fraction;
				setUserDefinedAttrsVisible(fraction > 0);
			} else {
				tempUserDefinedAttrsOpacity = 1 - fraction;
				udas = udas0;
				setUserDefinedAttrsVisible(fraction < 1.0);
			}
		} else {
			setUserDefinedAttrsVisible(UDAV1);
		}
		// The table's reserved space only animates when visibility itself differs between the
		// ends, whether or not the maps differ.
		if (UDAV0 != UDAV1 && fraction < 1.0) {
			measurements.setUserDefinedAttrsVisibleFraction(UDAV1 ? fraction : 1 - fraction);
		} else {
			measurements.setUserDefinedAttrsVisibleFraction(UDAV1 ? 1.0 : 0.0);
		}
		setUserDefinedAttributes(udas);
		setUserDefinedAttrsOpacity(tempUserDefinedAttrsOpacity);
		
		// These blends call interpolate on s0's colors directly, so both ends need these colors
		// set, which setTheme does.
		setUserDefinedAttributesTextColor(o0.getUserDefinedAttributesTextColor().interpolate(o1.getUserDefinedAttributesTextColor(), fraction));
		setUserDefinedAttributesGridColor(o0.getUserDefinedAttributesGridColor().interpolate(o1.getUserDefinedAttributesGridColor(), fraction));
		setUserDefinedAttributesFillColor(o0.getUserDefinedAttributesFillColor().interpolate(o1.getUserDefinedAttributesFillColor(), fraction));
	}
	
	/**
	 * The transition shape takes the new shape's title and collapsed flag directly, so the
	 * collapsed branches in setInterpolation and setColor follow the destination state.
	 */
	@Override
	public AbstractShape makeTransitionShape(AbstractShape newShape) {
		GroupShape shape = (GroupShape) super.makeTransitionShape(newShape);
		shape.setTitle(((GroupShape) newShape).getTitle());
		shape.isCollapsed = ((GroupShape) newShape).isCollapsed;
		return shape;
	}
	
	/**
	 * A fixed 14 by 14 square at the frame's top-left corner.
	 */
	private Rect2 disclosureTriangleFrame() {
		return new Rect2(frame().xMin_yMin(), new Delta2(14, 14));
	}
	
	/**
	 * Used for press testing; in gesture table mode the square's size is doubled from the same
	 * corner. Reads the document, so it needs one.
	 */
	private Rect2 disclosureTriangleHitFrame() {
		Rect2 trianglebounds = disclosureTriangleFrame();
		
		if(document.inGestureTableMode())
		{
			// Make hit area 4 times as big
			trianglebounds = new Rect2(trianglebounds.origin, trianglebounds.size.multiply(2));
		}
		
		return trianglebounds;
	}
	
	/**
	 * Handles a press that begins on the disclosure triangle; its button rectangle is the hit
	 * frame converted to viewport coordinates, matching the viewport point tested in
	 * getPressHandler.
	 */
	private class DisclosureTrianglePressHandler extends ButtonGestureHandler {
		public DisclosureTrianglePressHandler(GestureManager gestureManager, int modifiers, int clickCount) {
			super(gestureManager, canvas.convertUserToViewport(disclosureTriangleHitFrame()), modifiers, clickCount);
		}
		
		/**
		 * Selects this group and shows the pressed look. The work is posted with invokeLater so
		 * document and cache changes happen on the event thread, where invalidateCache asserts it
		 * runs.
		 */
		@Override
		protected void buttonDown(Point2 location, int modifiers, int clickCount) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					document.setSelection((EID) key());
					disclosureTriangle.setPressed(true);
					repaintDisclosureTriangle();
				}
			});
		}
		
		@Override
		protected void buttonUp(Point2 location, int modifiers, int clickCount) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					disclosureTriangle.setPressed(false);
					repaintDisclosureTriangle();
				}
			});
		}
		
		@Override
		protected void buttonAction(int modifiers, int clickCount) {
			// Bit 0x200 of clickCount is read here and passed as the recurse argument to
			// toggleGroupCollapsed.
			final boolean recurse = (clickCount & 0x200) != 0;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					document.toggleGroupCollapsed((EID) key(), recurse);
				}
			});
		}
	};
	
	private void drawDisclosureTriangle(Graphics2D g) {
		Rect2 bounds = disclosureTriangleFrame();
		disclosureTriangle.draw(g, bounds);
	}
	
	/**
	 * Repaints only the triangle's square, rounded out to whole pixels.
	 */
	private void repaintDisclosureTriangle() {
		canvas.repaint(disclosureTriangleFrame().integral().asRect2i());
	}
	
	/**
	 * Returns a handler only when the press lands in the triangle's hit frame after converting the
	 * viewport point to user coordinates; otherwise null.
	 */
	@Override
	public GestureHandler getPressHandler(GestureManager gestureManager, Point2 mousePt, int modifiers, int clickCount) {
		GestureHandler gh = null;
		Point2 ptu = canvas.convertViewportToUser(mousePt);
		if (disclosureTriangleHitFrame().contains(ptu)) {
			gh = new DisclosureTrianglePressHandler(gestureManager, modifiers, clickCount);
		}
		return gh;
	}

	public boolean hasNote() {
		return noteNumber != null;
	}

	/**
	 * Returns whether the number changed; null removes the note icon.
	 */
	public boolean setNoteNumber(Integer noteNumber) {
		boolean changed = false;
		if (ObjectUtils.different(noteNumber, this.noteNumber)) {
			this.noteNumber = noteNumber;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean overNoteIcon(Point2 location) {
		if (hasNote()) {
			return NoteIcon.frame(noteNumber).alignTo(frame(), 292).contains(location);
		}
		return false;
	}

	private void drawNoteIcon(Graphics2D g) {
		if (hasNote()) {
			Rect2 noteFrame = NoteIcon.frame(noteNumber).alignTo(frame(), 292);
			NoteIcon.draw(g, noteFrame, noteNumber);
		}
	}
	
	/**
	 * Hit-tests the title text, then the attribute table, and records the match in whichToolTip
	 * for the following toolTipForVisual call. The title only counts when the last drawLabel set
	 * showTitleTip.
	 */
	@Override
	public boolean overToolTipVisual(Point2 location) {
		if (showTitleTip) {
			Rect2 br = measurements.getTitleLayout().getBounds();
			if (br != null) {
				Rect2 tf = measurements.getTitleFrame();
				br = br.alignTo(tf.inset(TITLE_INSETS), 73);
				if (br.contains(location)) {
					whichToolTip = ToolTipKind.TITLE;
					return true;
				}
			}
		}
		if (userDefinedAttrsVisible && measurements.getUserDefinedAttrsFrame().contains(location)) {
			whichToolTip = ToolTipKind.USER_DEFINED_ATTRIBUTES;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the attribute table's tooltip wrapped in an HTML body when the last hit was the
	 * table, and the plain title otherwise.
	 */
	@Override
	public String toolTipForVisual() {
		if (whichToolTip == ToolTipKind.USER_DEFINED_ATTRIBUTES) {
			StringBuffer sb = new StringBuffer("<html><body>");
			sb.append(measurements.getUserDefinedAttrsDisplay().toolTip());
			sb.append("</body></html>");
			return sb.toString();
		}
		return getTitle();
	}
	
	public String getTitle() {
		return this.label();
	}
	
	/**
	 * Stores the title as the shape's label; the setLabel override also hands it to measurements
	 * so the title layout is rebuilt.
	 */
	public boolean setTitle(String title) {
		boolean changed = false;
		if (ObjectUtils.different(title, getTitle())) {
			this.setLabel(title);
			changed = true;
		}
		return changed;
	}
	
	public Symbol getSymbol() {
		return symbol;
	}
	
	/**
	 * Compared by identity with Symbol.NO_SYMBOL, which marks the absence of a symbol.
	 */
	public boolean isSymbolVisible() {
		return getSymbol() != Symbol.NO_SYMBOL;
	}
	
	/**
	 * Measurements resets its symbol and title layouts for the new symbol, which changes the
	 * insets and size.
	 */
	public boolean setSymbol(Symbol symbol) {
		boolean changed = false;
		if (ObjectUtils.different(symbol, getSymbol())) {
			invalidateCache();
			this.symbol = symbol;
			measurements.setSymbol(symbol);
			changed = true;
		}
		return changed;
	}
	
	/**
	 * The opacity set here is applied by drawLabel when it draws the symbol.
	 */
	public boolean setSymbolOpacity(double opacity) {
		boolean changed = false;
		if (symbolOpacity != opacity) {
			symbolOpacity = opacity;
			invalidateCache();
		}
		return changed;
	}
	
	public ColorRGB getColor() {
		return brightFillColor;
	}
	
	/**
	 * Stores the base color and derives the fill: collapsed groups desaturate it by half, expanded
	 * ones map it through the theme, and both then get the current fillColorAlpha.
	 */
	public boolean setColor(ColorRGB brightFillColor) {
		boolean changed = false;
		if (ObjectUtils.different(brightFillColor, this.brightFillColor)) {
			this.brightFillColor = brightFillColor;
			ColorRGB fillColor;
			if (isCollapsed) {
				fillColor = brightFillColor.desaturate(COLLAPSED_DESATURATE_FRACTION);
			} else {
				fillColor = theme.getGroupFillColor(brightFillColor);
			}
			setFillColor(fillColor.setA(fillColorAlpha));
			changed = true;
		}
		return changed;
	}
	
	public double getFillColorAlpha() {
		return fillColorAlpha;
	}
	
	/**
	 * Sets the Measurements fraction to exactly 0 or 1; setInterpolation sets intermediate
	 * fractions after calling this.
	 */
	public boolean setProjectMgmtVisible(boolean b) {
		boolean changed = false;
		if (b != projectMgmtVisible) {
			projectMgmtVisible = b;
			measurements.setProjectMgmtVisibleFraction(projectMgmtVisible ? 1 : 0);
			invalidateCache();
			changed = true;
		}
		return changed;
	}
	
	public boolean isProjectMgmtVisible() {
		return projectMgmtVisible;
	}
	
	public boolean setProjectMgmtOpacity(double opacity) {
		boolean changed = false;
		if (projectMgmtOpacity != opacity) {
			projectMgmtOpacity = opacity;
			invalidateCache();
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Creates a date on first use when none is set, so formatting never sees null.
	 */
	public FLDate getStartDate() {
		if (startDate == null) {
			startDate = new FLDate();
		}
		return startDate;
	}
	
	public String getStartDateString() {
		return dateFormat.format(getStartDate().date());
	}
	
	/**
	 * Returns whether the stored date was replaced.
	 */
	public boolean setStartDate(FLDate date) {
		boolean changed = false;
		if (!ObjectUtils.same(startDate, date)) {
			startDate = date;
			invalidateCache();
			changed = true;
		}
		return changed;
	}
	
	public FLDate getEndDate() {
		if (endDate == null) {
			endDate = new FLDate();
		}
		return endDate;
	}
	
	public String getEndDateString() {
		return dateFormat.format(getEndDate().date());
	}
	
	public boolean setEndDate(FLDate date) {
		boolean changed = false;
		if (!ObjectUtils.same(endDate, date)) {
			endDate = date;
			invalidateCache();
			changed = true;
		}
		return changed;
	}
	
	public int getProjMgmtFlags()
	{
		return projMgmtFlags;
	}
	
	/**
	 * New flags also go to measurements, since they decide how many text lines the bottom area
	 * reserves.
	 */
	public boolean setProjMgmtFlags(int flags)
	{
		boolean changed = projMgmtFlags != flags;
		if(changed)
		{
			projMgmtFlags = flags;
			measurements.setProjMgmtFlags(projMgmtFlags);
			invalidateCache();
		}

		return changed;
	}
	
	public Object getDuration() {
		return duration;
	}
	
	public boolean setDuration(Object o) {
		boolean changed = ObjectUtils.different(this.duration, o);
		if(changed) {
			this.duration = o;
			invalidateCache();
		}
		return changed;
	}
	
	/**
	 * Formats the duration in seconds using the document's hours per working day, or 8 hours
	 * without a document; duration must be an FLTimeInterval.
	 */
	private String makeDurationString() {
		int sec = ((FLTimeInterval) duration).toSeconds();
		return EntityShape.flTimeFormat.format(sec, document != null ? ((Workweek) document.getStandardWorkweek()).getHoursPerDay() : 8.0);
	}
	
	/**
	 * Draws the dates and duration right-aligned in frames relative to the bottom-right corner,
	 * shifted by offset, with each baseline one ascent below its frame's top. Example: frame xMax
	 * 200 and a frame xMax of -4 give a right edge of 196, so text 50 wide starts at 146. The
	 * composite at projectMgmtOpacity is restored in finally even if drawing throws.
	 */
	private void drawProjectMgmtInfo(Graphics2D g, boolean high_quality) {
		String startDateString = dateFormat.format(getStartDate().date());
		String endDateString = dateFormat.format(getEndDate().date());
		
		Delta2 offset = new Delta2(frame().xMax(), frame().yMax());
		
		g.setColor(labelColor().asColor());

		Disposer d = AWT.saveComposite(g, projectMgmtOpacity);
		try {
			g.setColor(labelColor().asColor());

			g.setFont(getDateFont());
			FontMetrics fm = g.getFontMetrics();
			
			if((projMgmtFlags & 1) != 0)
			{
				// Draw end date
				java.awt.geom.Rectangle2D r = fm.getStringBounds(endDateString, g);
				Rect2 endDfr = measurements.getEndDateFrame().add(offset);
				g.drawString(endDateString, (float) (endDfr.xMax() - r.getWidth()), (float) (endDfr.yMin() + fm.getAscent()));
				
				// Draw start date
				java.awt.geom.Rectangle2D sr = fm.getStringBounds(startDateString, g);
				Rect2 startDfr = measurements.getStartDateFrame().add(offset);
				g.drawString(startDateString, (float) (startDfr.xMax() - sr.getWidth()), (float) (startDfr.yMin() + fm.getAscent()));
			}
			
			if((projMgmtFlags & 4) != 0)
			{
				String durString = makeDurationString();
				java.awt.geom.Rectangle2D dr = fm.getStringBounds(durString, g);
				Rect2 durDfr = measurements.getDurationFrame().add(offset);

				g.drawString(durString, (float) (durDfr.xMax() - dr.getWidth()), (float) (durDfr.yMin() + fm.getAscent()));
			}
		} finally {
			d.dispose();
		}
	}
	
	/**
	 * Hands the map to measurements, which rebuilds the table display at its next measurement.
	 */
	public boolean setUserDefinedAttributes(SortedMap<String, Object> udas) {
		boolean changed = ObjectUtils.different(udas, this.userDefinedAttributes);
		if (changed) {
			this.userDefinedAttributes = udas;
			measurements.setUserDefinedAttributes(udas);
		}
		return changed;
	}
	
	public boolean isUserDefinedAttrsVisible() {
		return userDefinedAttrsVisible;
	}

	public SortedMap<String, Object> getuserDefinedAttributes() {
		return userDefinedAttributes;
	}
	
	public boolean setUserDefinedAttrsVisible(boolean visible) {
		boolean changed = false;
		if (visible != userDefinedAttrsVisible) {
			userDefinedAttrsVisible = visible;
			measurements.setUserDefinedAttrsVisibleFraction(userDefinedAttrsVisible ? 1 : 0);
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public boolean setUserDefinedAttrsOpacity(double opacity) {
		boolean changed = false;
		if (userDefinedAttrsOpacity != opacity) {
			userDefinedAttrsOpacity = opacity;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	 public ColorRGB getUserDefinedAttributesTextColor() {
	 	return userDefinedAttributesTextColor;
	 }
	 
	 /**
	  * These three color setters compare by reference, so an equal but distinct ColorRGB counts as
	  * a change.
	  */
	 public boolean setUserDefinedAttributesTextColor(ColorRGB c) {
	 	boolean changed = false;
	 	if (userDefinedAttributesTextColor != c) {
	 		userDefinedAttributesTextColor = c;
	 		invalidateCache();
	 		changed = true;
	 	}
	 	return changed;
	 }
	 
	 public ColorRGB getUserDefinedAttributesGridColor() {
	 	return userDefinedAttributesGridColor;
	 }
	 
	 public boolean setUserDefinedAttributesGridColor(ColorRGB c) {
	 	boolean changed = false;
	 	if (userDefinedAttributesGridColor != c) {
	 		userDefinedAttributesGridColor = c;
	 		invalidateCache();
	 		changed = true;
	 	}
	 	return changed;
	 }
	 
	 public ColorRGB getUserDefinedAttributesFillColor() {
	 	return userDefinedAttributesFillColor;
	 }
	 
	 public boolean setUserDefinedAttributesFillColor(ColorRGB c) {
	 	 boolean changed = false;
	 	 if (userDefinedAttributesFillColor != c) {
	 	 	 userDefinedAttributesFillColor = c;
	 	 	 invalidateCache();
	 	 	 changed = true;
	 	 }
		 return changed;
	 }
	 
	 public int getNestingDepth() {
	 	 return nestingDepth;
	 }
	
	/**
	 * Applies the current colors to the table display owned by measurements, then draws it in its
	 * frame under a composite at userDefinedAttrsOpacity that is restored in finally.
	 */
	private void drawUserDefinedAttrsInfo(Graphics2D g, boolean high_quality) {
		KeyValueTableDisplay udaDisplay = measurements.getUserDefinedAttrsDisplay();
		udaDisplay.setTextColor(getUserDefinedAttributesTextColor());
		udaDisplay.setBackColor(getUserDefinedAttributesFillColor());
		udaDisplay.setGridColor(getUserDefinedAttributesGridColor());
		udaDisplay.setBorderColor(theme.getUserDefinedAttributesBorderColor());
		Disposer d = AWT.saveComposite(g, userDefinedAttrsOpacity);
		try {
			udaDisplay.draw(g, measurements.getUserDefinedAttrsFrame());
		} finally {
			d.dispose();
		}
	}
	
	/**
	 * Pulls every displayed value from the document for this element and returns whether any
	 * changed. The non-short-circuit | makes every setter run even after an earlier one reports a
	 * change; with || the later values would not be updated.
	 */
	@Override
	public boolean syncToAttributes() {
		boolean changed = false;
		
		EID eid = (EID) key();
		nestingDepth = document.groupNestingLevel(document.graph().vertexForEID(eid));
		changed = changed | setTheme(document.getDisplayTheme());
		changed = changed | setNoteNumber(document.displayedNoteNumberForElement(eid));
		changed = changed | setTitle(document.titleForElement(eid));
		changed = changed | setSymbol(document.inheritedSymbolForElement(eid));
		changed = changed | setTitleFontSpec(document.getGroupTitleFont());
		changed = changed | setProjectMgmtVisible(document.isProjectManagementVisible());
		changed = changed | setProjMgmtFlags(document.getProjectManagementShown());
		changed = changed | setStartDate((FLDate) document.getStartDate(eid));
		changed = changed | setEndDate((FLDate) document.getEndDate(eid));
		changed = changed | setDuration(document.getDuration(eid));
		boolean UDAV = document.isUserDefinedAttributesVisible(eid);
		changed = changed | setUserDefinedAttrsVisible(UDAV);
		// When attributes are hidden the map becomes null, which removes the table from the
		// measurements.
		changed = changed | setUserDefinedAttributes(UDAV ? document.getUserDefinedAttributesNoPrefix(eid) : null);  
		
		return changed;
	}

	/**
	 * Computes the size and insets a group would need before a shape exists, using the document
	 * window's graph component for font metrics and the same settings syncToAttributes reads. No
	 * frame is given, so the attribute table uses UDA_MAX_WIDTH.
	 */
	public static Pair<Delta2, Insets2> premeasure(FLDocument document, EID eid) {
		GraphComponent c = document.myDocumentController().myWindow().internalGetGraphComponent();
		String title = document.titleForElement(eid);

		double projMgmtFraction = document.isProjectManagementVisible() ? 1 : 0;
		int projMgmtFlags = document.getProjectManagementShown();
		GraphFontSpec titleFontSpec = document.getGroupTitleFont();
		GraphFontSpec projMgmtFont = document.getProjectManagementFont();

		boolean UDAV = document.isUserDefinedAttributesVisible(eid);
		double UDAF = UDAV ? 1 : 0;
		SortedMap<String, Object> udas = null;
		if (UDAV) {
			udas = document.getUserDefinedAttributesNoPrefix(eid); 
		}

		Measurements m = new Measurements(c, title, titleFontSpec, projMgmtFont, projMgmtFlags, projMgmtFraction, UDAF, udas, null);
		m.setCollapseFraction(document.isCollapsed(eid) ? 1 : 0);
		m.setSymbol(document.inheritedSymbolForElement(eid));
		m.setSymbolVisibleFraction(1);
		return new Pair<Delta2, Insets2>(m.getSize(), m.getInsets());
	}

	/**
	 * Sizing for the standalone constructor, with project management and attributes hidden and no
	 * symbol.
	 */
	private static Pair<Delta2, Insets2> premeasure(JComponent c, String title, GraphFontSpec titleFontSpec, GraphFontSpec projMgmtFont, int projMgmtFlags, boolean isCollapsed) {
		Measurements m = new Measurements(c, title, titleFontSpec, projMgmtFont, projMgmtFlags, 0, 0, null, null);
		m.setCollapseFraction(isCollapsed ? 1 : 0);
		m.setSymbol(Symbol.NO_SYMBOL);
		return new Pair<Delta2, Insets2>(m.getSize(), m.getInsets());
	}

	/**
	 * Asserts the event thread, so the setters that invalidate the cache must be called there.
	 */
	@Override
	public void invalidateCache(boolean propagate) {
		assert SwingUtilities.isEventDispatchThread();
		super.invalidateCache(propagate);
	}

	/**
	 * Save-ink mode fills white. A highlight replaces the fill, desaturated and darkened by a
	 * quarter at half alpha, and desaturated again by half when the document reports the group
	 * collapsed; otherwise the fill from setColor is used. The highlight branch reads the
	 * document, so it needs one.
	 */
	@Override
	public void drawFill(Graphics2D g2, boolean clip) {
		ColorRGB cfill;
		if (GraphComponent.getSaveInk()) {
			cfill = MONOCHROME_FILL_COLOR;
		} else {
			ColorRGB chi = this.highlightColor();
			if (chi != null) {
				cfill = chi.desaturate(0.25).darken(0.25).setA(0.5);
				if (document.isCollapsed((EID) key())) {
					cfill = cfill.desaturate(0.5);
				}
			} else {
				cfill = fillColor();
			}
		}
		AWT.setColor(g2, cfill);
		g2.fill(fillArea());
	}

	/**
	 * Save-ink mode fills a gray ring, the fill shape minus the frame inset by OUTLINE_WIDTH,
	 * giving a border one unit wide. Otherwise a highlight outline is the highlight darkened by
	 * half at full alpha, and nothing is drawn when the shape has no outline.
	 */
	@Override
	public void drawOutline(Graphics2D g2, boolean clip) {
		if (GraphComponent.getSaveInk()) {
			AWT.setColor(g2, MONOCHROME_OUTLINE_COLOR);
			Area area = new Area(this.fillShape());
			Rect2 interiorRect = this.frame().inset(OUTLINE_WIDTH);
			Shape interiorShape = new Rectangle2D.Double(interiorRect.origin.x, interiorRect.origin.y, interiorRect.size.dx, interiorRect.size.dy);
			Area interiorArea = new Area(interiorShape);
			area.subtract(interiorArea);
			g2.fill(area);
		} else {
			if (this.hasOutline()) {
				ColorRGB coutline;
				ColorRGB chi = this.highlightColor();
				if (chi != null) {
					coutline = chi.darken(0.5).setA(1.0);
				} else {
					coutline = this.outlineColor();
				}
				AWT.setColor(g2, coutline);
				g2.fill(outlineArea());
			}
		}
	}
	
	public GraphFontSpec getTitleFontSpec() {
		return measurements.getTitleFontSpec();
	}
	
	/**
	 * Compares with equals against the current spec; returns whether measurements received the new
	 * one.
	 */
	public boolean setTitleFontSpec(GraphFontSpec titleFontSpec) {
		boolean changed = false;
		if (!measurements.getTitleFontSpec().equals(titleFontSpec)) {
			measurements.setTitleFontSpec(titleFontSpec);
			invalidateCache();
			changed = true;
		}
		return changed;
	}
	
	@Override
	public void setLabel(String label) {
		super.setLabel(label);
		measurements.setTitle(label);
	}

	/**
	 * Snaps the frame to whole units before storing it in both the shape and measurements, keeping
	 * the two frames equal.
	 */
	@Override
	public void setFrame(Rect2 frame) {
		Rect2 frame2 = frame.integral();
		super.setFrame(frame2);
		measurements.setFrame(frame2);
	}

	/**
	 * Draws the title clipped to the title frame, then the symbol clipped to its own frame,
	 * restoring the clip after each. The title is aligned inside the title frame shrunk by
	 * TITLE_INSETS, and each of the three title paths records in showTitleTip whether the text is
	 * wider than the shape.
	 */
	@Override
	public void drawLabel(Graphics2D g, boolean highQuality) {
		AutoLayout layout = measurements.getTitleLayout();
		Rect2 bounds = layout.getBounds();
		if (bounds != null) {
			Rect2 titleFrame = measurements.getTitleFrame();
			Rect2 symbolFrame = measurements.getSymbolFrame();
			Shape savedClip;

			savedClip = g.getClip();
			g.clip(titleFrame.integral().asRectangle());

			Rect2 titleRect = bounds.alignTo(titleFrame.inset(TITLE_INSETS), 73);

			// Canvas mode draws each wrapped line as a substring of the title at that line's
			// position, in a font generated with size argument 12.
			if ((canvas != null) && canvas.drawWrappedTextAsChars()) {
				// Draw line-wrapped text character-by-character in canvas itself
				AWT.setColor(g, labelColor());
				AWT.setFont(g, measurements.getTitleFontSpec().generateFont(12));
				String label = getTitle();
				Vector<AutoLayout.Line> lines = getTitleLines();
				for (AutoLayout.Line line: lines) {
					line.getPosition().add(titleRect.origin.x, titleRect.origin.y);
					g.drawString(label.substring(line.getStart(), line.getStart() + line.getCount()), (float) line.getPosition().x, (float) line.getPosition().y);
				}
				showTitleTip = titleRect.size.dx > frame().dx();
			} else {
				// The cached image holds the title drawn in the theme's group title color with
				// TITLE_RENDER_SLOP padding, so the destination corner moves out by that padding,
				// and only the image's active size is copied at one-to-one scale. The color set by
				// setLabelColor does not reach this path.
				if (USE_TEXT_CACHE_IMAGE && ! highQuality) {
					RBufferedImage image = measurements.getTitleImage();
					Rect2i irect = titleRect.integral().asRect2i();
					Point2i upperLeft = irect.inset(-TITLE_RENDER_SLOP).origin;
					Delta2i size = image.getActiveSize();
					g.drawImage(
							image, 
							upperLeft.x, upperLeft.y, upperLeft.x + size.dx, upperLeft.y + size.dy, 
							0, 0, size.dx, size.dy, 
							null);
					// Example: a title image 140 wide on a frame 120 wide enables the title
					// tooltip.
					showTitleTip = size.dx > frame().dx();
				} else {
					AWT.setColor(g, labelColor());
					layout.drawLeftJustified(g, titleRect.origin);
					showTitleTip = titleRect.size.dx > frame().dx();
				}
			}
			
			g.setClip(savedClip);
			
			// The symbol is drawn at the point from Measurements so its bounds land on the symbol
			// frame, with symbolOpacity applied.
			if (isSymbolVisible()) {
				savedClip = g.getClip();
				g.clip(symbolFrame.integral().asRectangle());

				Symbol symbol = getSymbol();
				Point2 symbolPoint = measurements.getSymbolPoint();
				symbol.draw(g, symbolPoint, SYMBOL_SCALE, symbolOpacity);
				
				g.setClip(savedClip);

			}
		}
	}

	public static GraphFontSpec getDefaultTitleFont() {
		return Measurements.DEFAULT_TITLE_FONT;
	}
	
	/**
	 * Lazily computes and caches the group's layout: title wrap, symbol size, date and duration
	 * line frames, attribute table, and overall size and insets. Setters store a value only when
	 * it differs and then clear what depends on it; getters validate on demand. Clearing cascades:
	 * title or symbol layout changes clear measurements, which clear all derived frames.
	 */
	private static class Measurements {
		private CanvasComponent.DisplayTheme theme;

		/**
		 * False until the title has been wrapped with the current title and font.
		 */
		private boolean titleLayoutValid;
		private AutoLayout titleLayout;
		private String title;
		private Delta2 titleAreaSize;
		private GraphFontSpec titleFontSpec;
		private Font titleFont;
		private GraphFontSpec dateFontSpec;
		private Font dateFont;
		private FontRenderContext fontRenderContext;
		/**
		 * Pooled image of the rendered title; returned to the pool whenever it is invalidated.
		 */
		private RBufferedImage titleImage;
		private double projectMgmtVisibleFraction;
		private Delta2 projectMgmtAreaSize;
		
		/**
		 * Shared by all instances: computed once, from the date font of the first Measurements
		 * that validates, with entries for one, two and three text lines.
		 */
		private static Delta2[] maxProjectMgmtAreaSizes;
		private static double projectMgmtTextLeading;
		private static double projectMgmtTextHeight;
		private static double projectMgmtTextWidth;

		private Rect2 startDateFrame;
		private Rect2 endDateFrame;
		private Rect2 durationFrame;

		private int projMgmtFlags;
		private double userDefinedAttrsVisibleFraction;
		private Delta2 userDefinedAttrsSize;
		private SortedMap<String, Object> userDefinedAttributes;
		private Rect2 userDefinedAttrsFrame;
		private KeyValueTableDisplay udaDisplay;

		private boolean symbolLayoutValid;
		private Symbol symbol;
		private Delta2 symbolAreaSize;
		private RBufferedImage symbolImage;
		private double symbolVisibleFraction;
		/**
		 * 0 expanded to 1 collapsed; slides the symbol from the left inset toward the center and
		 * shrinks the left inset.
		 */
		private double collapseFraction;

		/**
		 * When false, size, insets and the visible area sizes are recomputed on next access.
		 */
		private boolean measurementsValid;
		private Delta2 size;
		private Insets2 insets;
		private Rect2 frame;
		/**
		 * Cached derived frames: the title frame is in canvas coordinates, while date and duration
		 * frames are relative to the bottom-right corner.
		 */
		private Rect2 titleFrame;

		public static final GraphFontSpec DEFAULT_TITLE_FONT = new GraphFontSpec("SansSerif", Font.BOLD, 11);
		public static final GraphFontSpec DEFAULT_DATE_FONT = new GraphFontSpec("SansSerif", 0, 11);
		
		/**
		 * Takes its FontRenderContext from the component's Graphics so text is measured as that
		 * component renders it. Sets the frame first when given, then routes each value through
		 * its setter, with default fonts for missing specs. The symbol is left unset, so setSymbol
		 * must be called before size or insets are read.
		 */
		public Measurements(JComponent c, String title, GraphFontSpec titleFontSpec, GraphFontSpec dateFontSpec, int projMgmtFlags, double projMgmtVisibleFraction, double userDefinedAttrsVisibleFraction, SortedMap<String, Object> udas, Rect2 frame) {
			Graphics ig = c.getGraphics();
			Graphics2D g = (Graphics2D) ig;
			fontRenderContext = g.getFontRenderContext();
			if (frame != null) {
				setFrame(frame);
			}
			setTitle(title);
			setTitleFontSpec(titleFontSpec != null ? titleFontSpec : DEFAULT_TITLE_FONT);
			setProjectMgmtVisibleFraction(projMgmtVisibleFraction);
			setDateFontSpec(dateFontSpec != null ? dateFontSpec : DEFAULT_DATE_FONT);
			setProjMgmtFlags(projMgmtFlags);
			setUserDefinedAttrsVisibleFraction(userDefinedAttrsVisibleFraction);
			setUserDefinedAttributes(udas);
		}

		public void invalidateFrames() {
			titleFrame = null;
			startDateFrame = null;
			endDateFrame = null;
			durationFrame = null;
			userDefinedAttrsFrame = null;
		}

		public void invalidateMeasurements() {
			measurementsValid = false;
			invalidateFrames();
		}

		/**
		 * Returns the image to the shared pool before dropping the reference.
		 */
		public void invalidateSymbolImage() {
			if (symbolImage != null) {
				BufferedImagePool.defaultBufferedImagePool().release(symbolImage);
				symbolImage = null;
			}
		}

		public void invalidateSymbolLayout() {
			symbolLayoutValid = false;
			invalidateSymbolImage();
			invalidateMeasurements();
		}

		/**
		 * Returns the image to the shared pool before dropping the reference.
		 */
		public void invalidateTitleImage() {
			if (titleImage != null) {
				BufferedImagePool.defaultBufferedImagePool().release(titleImage);
				titleImage = null;
			}
		}

		public void invalidateTitleLayout() {
			titleLayoutValid = false;
			invalidateTitleImage();
			invalidateMeasurements();
		}

		/**
		 * Only clears the instance font; the static project-management metrics already computed
		 * are kept.
		 */
		public void invalidateDateFont() {
			dateFont = null;
			invalidateMeasurements();
		}

		public void setTitle(String title) {
			if (ObjectUtils.different(this.title, title)) {
				this.title = title;
				invalidateTitleLayout();
			}
		}

		public String getTitle() {
			return title;
		}

		public GraphFontSpec getTitleFontSpec() {
			return titleFontSpec;
		}

		public void setTitleFontSpec(GraphFontSpec titleFontSpec) {
			if (ObjectUtils.different(this.titleFontSpec, titleFontSpec)) {
				this.titleFontSpec = titleFontSpec;
				invalidateTitleLayout();
			}
		}

		/**
		 * Only the title image depends on the theme, since the title color is baked into it.
		 */
		public void setTheme(CanvasComponent.DisplayTheme theme) {
			if (ObjectUtils.different(this.theme, theme)) {
				this.theme = theme;
				invalidateTitleImage();
			}
		}

		public GraphFontSpec getDateFontSpec() {
			return dateFontSpec;
		}

		public void setDateFontSpec(GraphFontSpec dateFontSpec) {
			if (ObjectUtils.different(this.dateFontSpec, dateFontSpec)) {
				this.dateFontSpec = dateFontSpec;
				invalidateDateFont();
			}
		}

		private Font getDateFont() {
			if (dateFont == null) {
				dateFont = dateFontSpec.generateFont();
			}
			return dateFont;
		}

		/**
		 * A symbol change resets both symbol and title layouts, their images and all measurements.
		 */
		public void setSymbol(Symbol symbol) {
			if (ObjectUtils.different(this.symbol, symbol)) {
				this.symbol = symbol;
				invalidateSymbolLayout();
				invalidateTitleLayout();
			}
		}

		public void setSymbolVisibleFraction(double symbolVisibleFraction) {
			if (this.symbolVisibleFraction != symbolVisibleFraction) {
				this.symbolVisibleFraction = symbolVisibleFraction;
				invalidateMeasurements();
			}
		}

		/**
		 * Collapse affects the left inset and symbol position, so it resets the symbol layout and
		 * through it all measurements.
		 */
		public void setCollapseFraction(double collapseFraction) {
			if (this.collapseFraction != collapseFraction) {
				this.collapseFraction = collapseFraction;
				invalidateSymbolLayout();
			}
		}

		/**
		 * Wraps the title at TITLE_MAX_WIDTH with a fixed font size and first-line cap height, and
		 * stores the text bounds grown by TITLE_INSETS as titleAreaSize.
		 */
		private void validateTitleLayout() {
			if (!titleLayoutValid) {
				titleFont = titleFontSpec.generateFont();
				titleLayout = new AutoLayout(fontRenderContext, titleFont, new EntityShape.FixedFontSizeFunctor(titleFontSpec.size));
				titleLayout.setFirstLineUsesCapHeight(true);
				Rect2 temp = titleLayout.layoutWithMaximum(title, TITLE_MAX_WIDTH);
				titleAreaSize = temp.size.inset(TITLE_INSETS.negate());
				titleLayoutValid = true;
			}
		}

		/**
		 * Renders the title once into a pooled ABGR image covering the text bounds plus
		 * TITLE_RENDER_SLOP on each side, translated so that padded corner maps to pixel zero.
		 * Example: bounds at (0,-10) sized 100 by 14 become a region 104 by 18 whose corner is
		 * (-2,-12).
		 */
		private void validateTitleImage() {
			if (titleImage == null) {
				validateTitleLayout();
				Rect2i renderBounds = titleLayout.getBounds().integral().asRect2i();
				renderBounds = renderBounds.inset(-TITLE_RENDER_SLOP);
				titleImage = BufferedImagePool.defaultBufferedImagePool().acquire(
						renderBounds.size, 
						renderBounds.size.multiply(1.5),
						BufferedImage.TYPE_4BYTE_ABGR
				);
				Graphics2D g = titleImage.getContext();
				AWT.setHighQualityRenderingHints(g);
				g.translate(-renderBounds.origin.x,  -renderBounds.origin.y);

				g.setColor(theme.getGroupTitleColor().asColor());
				titleLayout.drawLeftJustified(g, Point2.ZERO);
			}
		}

		private void validateSymbolLayout() {
			if (!symbolLayoutValid) {
				symbolAreaSize = symbol.getSize(SYMBOL_SCALE);
				symbolLayoutValid = true;
			}
		}

		/**
		 * Same approach as the title image: the symbol is drawn once into a pooled image
		 * translated to its screen frame.
		 */
		private void validateSymbolImage() {
			if (symbolImage == null) {
				validateSymbolLayout();
				Rect2i renderBounds = symbol.getScreenFrame(Point2.ZERO, SYMBOL_SCALE);
				symbolImage = BufferedImagePool.defaultBufferedImagePool().acquire(
						renderBounds.size, 
						renderBounds.size.multiply(1.5),
						BufferedImage.TYPE_4BYTE_ABGR
				);
				Graphics2D g = symbolImage.getContext();
				AWT.setHighQualityRenderingHints(g);
				g.translate(-renderBounds.origin.x,  -renderBounds.origin.y);
				symbol.draw(g, Point2.ZERO, SYMBOL_SCALE);
			}
		}
		
		/**
		 * Measures a date formatted from a fixed sample date in the date font on a scratch image
		 * and records text width, height (ascent plus descent) and leading. Entry i covers i+1
		 * lines: lines × height + (lines - 1) × leading, so height 14 and leading 2 give entries
		 * 14, 30 and 46 tall, all as wide as the sample date.
		 */
		private void validateMaxProjectMgmtAreaSize() {	
			if(maxProjectMgmtAreaSizes == null)
			{
				maxProjectMgmtAreaSizes = new Delta2[3];
				
				// Get some metrics to work with
				BufferedImage dummyImage = new BufferedImage(64,64,BufferedImage.TYPE_4BYTE_ABGR);
				Graphics g = dummyImage.getGraphics();
				g.setFont(getDateFont());
				FontMetrics fm = g.getFontMetrics();
				FLDate maxDate = new FLDate(2222, 1, 22);
				projectMgmtTextWidth = fm.getStringBounds(dateFormat.format(maxDate.date()), g).getWidth();
				projectMgmtTextHeight = fm.getAscent() + fm.getDescent();
				projectMgmtTextLeading = fm.getLeading();
				
				for(int i = 0; i < 3; ++i) {
					int lines = i + 1;
					maxProjectMgmtAreaSizes[i] = new Delta2(projectMgmtTextWidth, lines * projectMgmtTextHeight + (lines-1) * projectMgmtTextLeading);
				}
			}
		}

		/**
		 * Computes size and insets. Size is the largest of the title area (at least MIN_SIZE), the
		 * bottom block of dates and attribute table, and the symbol column; insets reserve the
		 * title height at the top, the bottom block at the bottom and the symbol at the left.
		 */
		private void validateMeasurements() {
			if (!measurementsValid) {
				validateTitleLayout();
				validateSymbolLayout();
				validateMaxProjectMgmtAreaSize();
				double leftSize, topSize, bottomSize;
				Delta2 titleSize;
				double symbolSize;
				
				leftSize = MIN_INSETS.min.dx;
				topSize = MIN_INSETS.min.dy;
				bottomSize = MIN_INSETS.max.dy;
				titleSize = MIN_SIZE;
				
				if (title != null) {
					topSize = MIN_INSETS.min.dy + titleAreaSize.dy;
					titleSize = titleAreaSize;
					titleSize = titleSize.clampGreaterEqual(MIN_SIZE);
				}
				
				Delta2 projectMgmtSize;
				
				// Dates take two lines, duration one
				int projMgmtModeIdx = -1;
				if((projMgmtFlags & 1) != 0)
				{
					projMgmtModeIdx += 2;
				}
				if((projMgmtFlags & 4) != 0)
				{
					++projMgmtModeIdx;
				}
				
				Delta2 maxProjectMgmtAreaSize;
				if(projMgmtModeIdx >= 0)
				{
					double width = maxProjectMgmtAreaSizes[projMgmtModeIdx].dx;
					maxProjectMgmtAreaSize = new Delta2(width, maxProjectMgmtAreaSizes[projMgmtModeIdx].dy);
				}
				else
				{
					maxProjectMgmtAreaSize = Delta2.ZERO;
				}
				
				// Scaled by the visible fraction so the area grows smoothly: at 0.5 a three-line
				// area 46 tall reserves 23.
				projectMgmtAreaSize = Delta2.ZERO.interpolate(maxProjectMgmtAreaSize, projectMgmtVisibleFraction);
				
				// User defined attributes
				Delta2 maxUDAAreaSize;
				// The table is rebuilt from the map on each measurement, using the frame width
				// less 12 when a frame exists and UDA_MAX_WIDTH otherwise, and its size is then
				// scaled by its visible fraction.
				if (userDefinedAttributes != null) {
					double width;
					if (getFrame() != null) {
						width = getFrame().width() - 12;
					} else {
						width = UDA_MAX_WIDTH;
					}
					udaDisplay = new KeyValueTableDisplay(
						userDefinedAttributes,
						1,
						(int)width,
						(int)(width / 2),
						UDA_INSETS,
						this.getDateFont(),
						fontRenderContext
					);
					maxUDAAreaSize = udaDisplay.getSize();
				} else {
					maxUDAAreaSize = Delta2.ZERO;
				}
				userDefinedAttrsSize = Delta2.ZERO.interpolate(maxUDAAreaSize, userDefinedAttrsVisibleFraction);

				// The spacing between date lines and table applies only when both take space; the
				// bottom block is as wide as the wider of the two.
				boolean udaBelowProjectMgmt = projectMgmtVisibleFraction > 0 && userDefinedAttrsSize.height() > 0;
				projectMgmtSize = new Delta2(
							Math.max(projectMgmtAreaSize.width(), userDefinedAttrsSize.width()),
							projectMgmtAreaSize.height() + userDefinedAttrsSize.height() + (
									udaBelowProjectMgmt
									? UDA_PM_SPACING
									: 0
							)
				);
				
				size = titleSize;
				size = size.clampGreaterEqual(projectMgmtSize);
				
				// Example: a two-line date area 30 tall and no table add 30 to the base bottom
				// inset.
				bottomSize = MIN_INSETS.max.dy + projectMgmtSize.dy; 
				// The symbol adds to the left inset in proportion to its visible fraction and how
				// expanded the group is: with a left inset of 20 and a symbol 32 wide, fully
				// visible and expanded gives 20 + 52 = 72, half collapsed 46, collapsed 20. The
				// symbol column also sets a minimum size tall enough for the symbol plus top and
				// bottom insets.
				if (isSymbolVisible() && symbolVisibleFraction > 0) {
					leftSize = MIN_INSETS.min.dx + (symbolAreaSize.width() + MIN_INSETS.min.dx) * symbolVisibleFraction * (1 - collapseFraction);
					symbolSize = symbolVisibleFraction * symbolAreaSize.width() + MIN_INSETS.min.dx + MIN_INSETS.max.dx;
					Delta2 symbolBounds = new Delta2(symbolSize, (symbolAreaSize.height() + topSize + bottomSize) * symbolVisibleFraction);
					size = size.clampGreaterEqual(symbolBounds);
				}
				
				// The right inset stays the base right margin in every case.
				insets = new Insets2(leftSize,topSize,MIN_INSETS.max.dx,bottomSize);
				measurementsValid = true;
			}
		}

		private boolean isSymbolVisible() {
			return symbol != Symbol.NO_SYMBOL;
		}

		public RBufferedImage getSymbolImage() {
			validateSymbolImage();
			return symbolImage;
		}

		public Symbol getSymbol() {
			return symbol;
		}

		public AutoLayout getTitleLayout() {
			validateTitleLayout();
			return titleLayout;
		}

		public RBufferedImage getTitleImage() {
			validateTitleImage();
			return titleImage;
		}
		
		/**
		 * The display is rebuilt by validateMeasurements and is null when there are no attributes.
		 */
		public KeyValueTableDisplay getUserDefinedAttrsDisplay() {
			validateMeasurements();
			return udaDisplay;
		}

		public Delta2 getSize() {
			validateMeasurements();
			return size;
		}

		public Insets2 getInsets() {
			validateMeasurements();
			return insets;
		}

		/**
		 * A width change alters the attribute table's width and so every measurement; a move or a
		 * height-only change only clears the cached frames.
		 */
		public void setFrame(Rect2 frame) {
			if (ObjectUtils.different(this.frame, frame)) {
				boolean widthChanged = this.frame == null || frame == null || this.frame.width() != frame.width();
				this.frame = frame;
				if (widthChanged) {
					invalidateMeasurements();
				} else {
					invalidateFrames();
				}
			}
		}

		public Rect2 getFrame() {
			return frame;
		}

		/**
		 * Spans the full frame width at the frame's top with the measured title area height; needs
		 * a frame.
		 */
		public Rect2 getTitleFrame() {
			if (titleFrame == null) {
				validateMeasurements();
				Delta2 titleSize = new Delta2(frame.size.dx, titleAreaSize.dy);
				titleFrame = new Rect2(frame.origin, titleSize);
			}
			return titleFrame;
		}

		public void setProjectMgmtVisibleFraction(double f) {
			if(projectMgmtVisibleFraction != f) {
				projectMgmtVisibleFraction = f;
				invalidateMeasurements();
			}
		}
		
		public void setProjMgmtFlags(int flags) {
			if(projMgmtFlags != flags) {
				projMgmtFlags = flags;
				invalidateMeasurements();
			}
		}

		/**
		 * The start date sits one text line plus leading above the end date, with the same left
		 * edge and width.
		 */
		public Rect2 getStartDateFrame() {
			if(startDateFrame == null) {
				Rect2 endFrame = getEndDateFrame();
				startDateFrame = new Rect2(
					endFrame.xMin(), 
					endFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight,
					projectMgmtTextWidth,
					projectMgmtTextHeight
				);
			}
			
			return startDateFrame;
		}
		
		/**
		 * The end date sits one text line plus leading above the duration frame.
		 */
		public Rect2 getEndDateFrame() {
			if(endDateFrame == null) {
				Rect2 durationFrame = getDurationFrame();
				endDateFrame = new Rect2(
					durationFrame.xMin(), 
					durationFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight,
					projectMgmtTextWidth,
					projectMgmtTextHeight
				);
			}
			
			return endDateFrame;
		}
		
		/**
		 * Bottom of the stacked frames, relative to the bottom-right corner and UDA_PM_SPACING in
		 * from it. Example with text width 60, height 14, leading 2: duration at y -20, end date
		 * -36, start date -52; a hidden duration is zero-height at -4, moving the end date to -20.
		 * Validating here ensures the static text metrics exist for all three frames.
		 */
		public Rect2 getDurationFrame() {
			if(durationFrame == null) {
				validateMeasurements();
				
				if((projMgmtFlags & 4) != 0) {
					// Duration field visible
					durationFrame = new Rect2( 
						-(UDA_PM_SPACING + projectMgmtTextWidth),
						-(UDA_PM_SPACING + projectMgmtTextLeading + projectMgmtTextHeight), 
						projectMgmtTextWidth,
						projectMgmtTextHeight
					);
				}
				else {
					// Duration field hidden: zero-height frame at the margin
					durationFrame = new Rect2( 
						-(UDA_PM_SPACING + projectMgmtTextWidth),
						-UDA_PM_SPACING,
						projectMgmtTextWidth,
						0
					);
				}
			}
			
			return durationFrame;
		}
		
		public void setUserDefinedAttrsVisibleFraction(double f) {
			if (userDefinedAttrsVisibleFraction != f) {
				userDefinedAttrsVisibleFraction = f;
				invalidateMeasurements();
			}
		}
		
		public void setUserDefinedAttributes(SortedMap<String, Object> udas) {
			if (ObjectUtils.different(this.userDefinedAttributes, udas)) {
				this.userDefinedAttributes = udas;
				invalidateMeasurements();
			}
		}
		
		/**
		 * Places the table in canvas coordinates UDA_MARGIN in from the left, with its top at yMax
		 * - UDA_MARGIN - (date area + spacing + table height), so it sits above the date lines.
		 * Example: yMax 300, dates 30, table 40 give a top of 220 and a bottom of 260.
		 */
		public Rect2 getUserDefinedAttrsFrame() {
			if (userDefinedAttrsFrame == null) {
				validateMeasurements();
				double height = projectMgmtAreaSize.dy > 0 ? projectMgmtAreaSize.dy + UDA_PM_SPACING : 0; 
				height += this.userDefinedAttrsSize.height();
				userDefinedAttrsFrame = new Rect2(
						new Point2(getFrame().xMin() + UDA_MARGIN, getFrame().yMax() - UDA_MARGIN - height),
						this.userDefinedAttrsSize
				);
			}
			return userDefinedAttrsFrame;
		}

		/**
		 * Symbol bounds at SYMBOL_SCALE for a symbol drawn from the origin; null when there is no
		 * symbol.
		 */
		private Rect2 getSymbolSourceBounds() {
			Rect2 bounds = null;
			if (isSymbolVisible()) {
				bounds = symbol.getFrame(Point2.ZERO, SYMBOL_SCALE);
			}
			return bounds;
		}

		/**
		 * Slides the symbol horizontally from the left inset when expanded to the center of the
		 * frame when collapsed, by collapseFraction, and centers it vertically. Example: frame
		 * width 200 and symbol width 40 give a centered offset of 80. Returns null without a
		 * symbol.
		 */
		public Rect2 getSymbolFrame() {
			Rect2 r = null;
			if (isSymbolVisible()) {
				Rect2 bounds = getSymbolSourceBounds();

				double symbolMin = MIN_INSETS.getLeft();
				double symbolMax = (getFrame().width() - bounds.width()) / 2;
				r = new Rect2(
						frame.origin.x + symbolMin + collapseFraction * (symbolMax - symbolMin),
						frame.yCenter() - bounds.size.height() / 2, 
						bounds.width(), 
						bounds.height()
				);

			}
			return r;
		}

		/**
		 * Drawing point that puts the symbol's source bounds, which need not start at zero, onto
		 * the symbol frame.
		 */
		public Point2 getSymbolPoint() {
			return getSymbolFrame().origin.subtract(getSymbolSourceBounds().origin.asDelta2());
		}
	}
}
