/*
 * Draws, measures and hit-tests one row of a chart's row header for a single document element: its
 * index, note icon, a disclosure triangle for groups, symbol and title, then optional class,
 * confidence, ID, effort, start, finish, completion and resource columns. syncToAttributes copies
 * the element's state from the document through setters that report whether anything changed, and
 * when something did, measurements rebuilds every column rectangle and divider offset from the
 * canvas's column table. drawOver then paints only from those cached fields and records which
 * texts it had to truncate, which overRowTip and tooltipForRow read afterwards. getPressHandler
 * routes presses to inner handlers that edit confidence or completion through a document overlay
 * or toggle a group's collapsed state, and setInterpolation blends two rows for animation.
 */
package com.lannetia.display;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.StringUtils;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RectShape;
import com.lorrerel.shape.widget.CompletionSpinner;
import com.lorrerel.shape.widget.DisclosureTriangle;
import com.lorrerel.shape.widget.FuzzyBooleanSpinner;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.ButtonGestureHandler;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.handler.SpinnerPressHandler;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.FLTimeIntervalFormat;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Each instance caches a snapshot of its element's displayed attributes, so painting reads fields
 * only; element kind checks (entity, group, can have dates, effort or resources) still go to the
 * document at draw and hit time, so a column appears only when its show flag is set and the
 * element kind allows it.
 */
public class ChartRowShape extends RectShape<RKey>
	implements PressHandler, GraphShape, NoteIconVisualImpl, ChartRowTipImpl {

	private DisclosureTriangle disclosureTriangle;

	/**
	 * Both spinners are widgets shared between painting and the press handlers; drawOver resets
	 * their value, display type and enabled state before every draw, and clone duplicates them so
	 * a copied row does not share that mutable state.
	 */
	private Spinner confidenceSpinner = new FuzzyBooleanSpinner();
	private Spinner completionSpinner = new CompletionSpinner();
	/**
	 * Drag step for both spinner press handlers, which also pass the fixed range 0.0 to 1.0.
	 */
	private static final double CONSTRAIN_QUANTA = 0.05;

	/**
	 * Padding added to the spinner height in premeasure to give the row height; a spinner 16 tall
	 * gives a row 20 tall.
	 */
	public static final double 	INNER_Y_MARGIN = 4;

	/**
	 * The DateFormat to use when formatting dates in the ChartRow
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance(
		DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));

	/**
	 * The FLTimeFormat to use when formatting times in the ChartRow
	 */
	private static final FLTimeIntervalFormat flTimeFormat = new FLTimeIntervalFormat(10);

	private FLDocument document;
	private DecisionGraph graph;
	private ChartComponent canvas;

	private EID key;

	private CanvasComponent.DisplayTheme theme;

	/**
	 * Zero-based row position, drawn as index + 1; setInterpolation treats -1 as a row with no
	 * position.
	 */
	private int index;
	private Symbol symbol;
	private Icon icon;
	private Integer noteNumber;
	private String title;
	/**
	 * This and the other truncated flags are written during drawOver, so overRowTip and
	 * tooltipForRow reflect the most recent paint rather than the current attributes.
	 */
	private boolean titleTruncated;
	private ColorRGB textColor;
	private EntityClass entityClass;
	private ColorRGB entityClassColor;
	private String entityClassName;
	private boolean entityClassNameTruncated;
	private int entityID;
	private double confidence;
	/**
	 * Spinner state is package-private, unlike the other attributes, and is pushed into the shared
	 * spinner just before each draw or press.
	 */
	boolean confidenceSpinnerEnabled;
	Spinner.DisplayType confidenceDisplayType;
	private FLDate startDate;
	private FLDate preferStartDate;
	private FLDate endDate;
	private FLDate preferEndDate;
	/**
	 * When true, both dates are drawn in the theme-independent date error color instead of the
	 * text color.
	 */
	private boolean preferDateError;
	private Object effort;
	private double completion;
	boolean completionSpinnerEnabled;
	Spinner.DisplayType completionDisplayType;
	private Object resource;
	/**
	 * Derived from resource by setResource through resourcesAsString; this full text is what
	 * tooltips show when the drawn copy was shortened.
	 */
	private String resourceString;
	private boolean resourceStringTruncated;
	/**
	 * 0.0 for closed and 1.0 for open; syncToAttributes sets it from the group's collapsed state
	 * and drawOver hands it to the disclosure triangle.
	 */
	private double disclosureFraction;
	private boolean showConfidence;
	private boolean showEntityID;
	private boolean showClass;
	private boolean showStartDate;
	private boolean showEndDate;
	private boolean showEffort;
	private boolean showCompletion;
	private boolean showResources;
	/**
	 * X offsets of the vertical divider lines, relative to the frame's left edge, filled by
	 * measurements and drawn by drawOver.
	 */
	private double[] lines;

	/**
	 * Built by measurements; a column's rectangles are only rebuilt while that column is shown,
	 * and disclosureRect is only built for groups.
	 */
	private Rect2 indexRect;
	private Rect2 noteRect;
	private Rect2 disclosureRect;
	private Rect2 symbolRect;
	private Rect2 titleRect;
	private Rect2 classColorRect;
	private Rect2 classNameRect;
	private Rect2 confidenceRect;
	private Rect2 entityIDRect;
	private Rect2 startDateRect;
	private Rect2 endDateRect;
	private Rect2 effortRect;
	private Rect2 completionRect;
	private Rect2 resourcesRect;

	public ChartRowShape(EID key, Rect2 rect, FLDocument document,
		ChartComponent canvas, int index) {
		super(key, rect);

		this.index = -1;

		this.document = document;
		this.canvas = canvas;
		graph = document.graph();

		this.key = key;
		this.index = index;

		disclosureTriangle = new DisclosureTriangle();

		// Theme colors are applied before the first measurement so fill, outline, text and
		// triangle colors are in place from the start.
		this.setTheme(document.getDisplayTheme());

		// All show flags are still false and symbol is null here, so only the index, note, title
		// and, for groups, disclosure rectangles exist until syncToAttributes turns columns on.
		measurements();
	}

	@Override
	protected Object clone()
		throws CloneNotSupportedException {
		// The superclass copy is shallow; only the two spinners are replaced with duplicates.
		ChartRowShape rowShape = (ChartRowShape) super.clone();
		rowShape.confidenceSpinner = this.confidenceSpinner.duplicate();
		rowShape.completionSpinner = this.completionSpinner.duplicate();
		return rowShape;
	}

	/**
	 * Reports false, so this shape does not ask the framework for a cached image of itself.
	 */
	public boolean usesCachedImage() {
		return false;
	}

	public void setHaloColor(ColorRGB color) {
		super.setHaloColor(color);
		// A non-null halo color marks selection and switches the fill to the theme's row select
		// color; clearing it restores the background color.
		this.setFillColor((color != null) ? theme.getChartRowSelectColor()
			: theme.getBackgroundColor());
	}

		/**
		 * Paints each part left to right from cached fields and rectangles, in the row font and
		 * text color; date cells may switch to the bold font and are set back afterwards so later
		 * parts keep the plain font.
		 */
		public void drawOver(Graphics2D g, boolean showMarks) {
			FontRenderContext frc = g.getFontRenderContext();
			Font font = ChartComponent.getRowFont();
			Font boldFont = ChartComponent.getRowBoldFont();

			double ascent = AWT.getAscent(frc, font);

			// index
			g.setFont(font);
			AWT.setColor(g, textColor);
			// The index is right-aligned in its cell: with xMax 30 and a string 12 wide, drawing
			// starts at x = 18.
			String indexStr = Integer.toString(index + 1);
			Rectangle2D indexStrBounds = font.getStringBounds(indexStr, frc);
			g.drawString(indexStr,
						 (int)(indexRect.xMax() - indexStrBounds.getWidth()),
						 (int)(indexRect.yMin() + ascent));

			// note
			if (noteNumber != null) {
				NoteIcon.draw(g, noteRect, noteNumber);
				// NoteIcon.draw may change the font, so the row font is set again for the parts
				// that follow.
				g.setFont(font);
			}

			// disclosure triangle
			if (disclosureRect != null) {
				disclosureTriangle.setOpenFraction(disclosureFraction);
				disclosureTriangle.draw(g, disclosureRect);
			}

			// symbol
			if (symbolRect != null) {
				// icon is created in measurements alongside symbolRect, so a non-null rect means
				// an icon is ready.
				icon.paintIcon(canvas, g, (int) symbolRect.xMin(),
					(int) symbolRect.yMin());
			}

			// title
			if (title != null) {
				String s = StringUtils
					.truncateWithEllipsis(title, font, frc, (int) titleRect.width());

				// Comparing the shortened text with the full title records whether a tooltip is
				// needed over the title cell.
				titleTruncated = !s.equals(title);

				AWT.setColor(g, textColor);
				g.drawString(s, (int) titleRect.xMin(), (int) (titleRect.yMin() + ascent));
			} else {
				titleTruncated = false;
			}

			// Class block
			if (showClass && document.isEntity(key)) {
				// The class column is only painted for entities, as a color swatch followed by the
				// class name.
				AWT.setColor(g, entityClassColor);
				AWT.fill(g, classColorRect);

				// A bright swatch gets an outline in the text color so it stays visible against a
				// light row.
				if (entityClassColor.isBrightColor()) {
					AWT.setColor(g, textColor);
					AWT.drawRect(g, classColorRect);
				}

				AWT.setColor(g, textColor);

				String s = StringUtils.truncateWithEllipsis(entityClassName, font, frc,
					(int) classNameRect.width());

				entityClassNameTruncated = !s.equals(entityClassName);

				g.drawString(s, (int) classNameRect.xMin(), (int) (classNameRect.yMin() + ascent));
			} else {
				entityClassNameTruncated = false;
			}

			// Confidence spinner
			if (showConfidence) {
				if (document.isEntity(key)) {
					// The shared spinner is reloaded with this row's value, display type and
					// enabled state on every draw because other rows and press handlers also set
					// it.
					confidenceSpinner.setValue(confidence);
					confidenceSpinner.setDisplayType(confidenceDisplayType);
					confidenceSpinner.setEnabled(confidenceSpinnerEnabled);
					confidenceSpinner.draw(g, confidenceRect, false);
				}
			}

			// Entity ID
			if (showEntityID) {
				if (document.isEntity(key)) {
					String entityIDString = Integer.toString(entityID);
					Rectangle2D entityIDBounds = font.getStringBounds(entityIDString, frc);

					AWT.setColor(g, textColor);
					// The ID is right-aligned within its cell, like the index.
					AWT.drawString(g, entityIDString, new Point2(entityIDRect.xMax()
						- entityIDBounds.getWidth(), entityIDRect.yMin() + ascent));
				}
			}

			// Effort
			String effortStr = makeEffortString(g, font, frc);
			// makeEffortString returns null when the column is hidden or the element can't have
			// effort; otherwise the text is centered: in a 60-wide cell a 40-wide string starts 10
			// in from the left.
			if (effortStr != null) {
				Rectangle2D effortBounds = font.getStringBounds(effortStr, frc);
				AWT.setColor(g, textColor);
				AWT.drawString(g, effortStr, new Point2(effortRect.xMin()
					+ (effortRect.width() - effortBounds.getWidth()) / 2.0, effortRect.yMin()
					+ ascent));
			}

			// Start Date
			if (showStartDate && document.canElementHaveDates(key) && (startDate != null)) {
				String startDateStr = dateFormat.format(startDate.date());
				Rectangle2D startDateBounds = null;
				// A preferred start date makes the shown date bold, and the bounds are measured
				// with the same bold font so centering stays correct.
				if (preferStartDate != null) {
					g.setFont(boldFont);
					startDateBounds = boldFont.getStringBounds(startDateStr, frc);
				} else {
					startDateBounds = font.getStringBounds(startDateStr, frc);
				}
				// The error flag overrides the text color for the date.
				AWT.setColor(g, preferDateError ? EntityShape.DARK_DATE_ERROR_COLOR : textColor);
				AWT.drawString(g, startDateStr, new Point2(startDateRect.xMin()
					+ (startDateRect.width() - startDateBounds.getWidth()) / 2.0, startDateRect.yMin()
					+ ascent));
				// Restores the plain font only when it was switched to bold.
				if (preferStartDate != null) {
					g.setFont(font);
				}
			}

			// End Date
			if (showEndDate && document.canElementHaveDates(key) && (endDate != null)) {
				String endDateStr = dateFormat.format(endDate.date());
				Rectangle2D endDateBounds = null;
				if (preferEndDate != null) {
					g.setFont(boldFont);
					endDateBounds = boldFont.getStringBounds(endDateStr, frc);
				} else {
					endDateBounds = font.getStringBounds(endDateStr, frc);
				}
				AWT.setColor(g, preferDateError ? EntityShape.DARK_DATE_ERROR_COLOR : textColor);
				AWT.drawString(g, endDateStr, new Point2(endDateRect.xMin()
					+ (endDateRect.width() - endDateBounds.getWidth()) / 2.0, endDateRect
					.yMin()
					+ ascent));
				if (preferEndDate != null) {
					g.setFont(font);
				}
			}

			// Completion
			if (showCompletion && document.isEntity(key)) {
				completionSpinner.setValue(completion);
				completionSpinner.setDisplayType(completionDisplayType);
				completionSpinner.setEnabled(completionSpinnerEnabled);
				completionSpinner.draw(g, completionRect, false);
			}

			// Resources
			resourceStringTruncated = false;
			// The flag is cleared first so a hidden column or a non-resource element never leaves
			// a stale tooltip flag from an earlier paint.
			String resourceStr = makeResourceString(g, font, frc);
			if (resourceStr != null) {
				// makeResourceString returns the ellipsis-shortened text, so any difference from
				// resourceString means the cell was truncated.
				resourceStringTruncated = !resourceStr.equals(resourceString);
				AWT.setColor(g, textColor);
				AWT.drawString(g, resourceStr, new Point2(resourcesRect.xMin(), resourcesRect
					.yMin()
					+ ascent));
			}

			// vertical grid lines between columns
			AWT.setColor(g, theme.getChartGridColor());
			// A divider is drawn at the frame's left edge, then one at each offset in lines, each
			// spanning the full frame height.
			int xStart = (int) frame().xMin();
			int yStart = (int) frame().yMin();
			int height = (int) frame().height();
			g.drawLine(xStart, yStart, xStart, yStart + height);
			for (int i = 0; i < lines.length; i++) {
				int x = (int) lines[i];
				g.drawLine(xStart + x, yStart, xStart + x, yStart + height);
			}
		}

	/**
	 * Variant for callers without a graphics context; the three-argument form fetches the font
	 * render context from the canvas itself.
	 */
	public String makeResourceString() {
		return makeResourceString(null, null, null);
	}

	/**
	 * Returns null unless the resource column is shown, the element can have resources and a
	 * resource string exists; otherwise returns the string shortened with an ellipsis to fit
	 * resourcesRect.
	 */
	public String makeResourceString(Graphics2D g, Font f, FontRenderContext frc) {
		String s = null;

		if (showResources && document.canElementHaveResources(key) && (resourceString != null)) {
			// Without a graphics context the canvas graphics and the row font stand in for
			// measuring, so the result matches what drawOver would draw.
			if (g == null) {
				Graphics2D tmpG = (Graphics2D) canvas.getGraphics();
				frc = tmpG.getFontRenderContext();
				f = ChartComponent.getRowFont();
			}

			s = resourceString;
			s = StringUtils.truncateWithEllipsis(s, f, frc, (int) resourcesRect.width());
		}
		return s;
	}

	/**
	 * Uses the same visibility conditions as drawOver, so a null result means no start date is
	 * painted.
	 */
	public String getStartDateString() {
		String s = (showStartDate && document.canElementHaveDates(key) && (startDate != null)) ? dateFormat
			.format(startDate.date())
			: null;
		return s;
	}

	public String getFinishDateString() {
		String s = (showEndDate && document.canElementHaveDates(key) && (endDate != null)) ? dateFormat
			.format(endDate.date())
			: null;
		return s;
	}

	public String makeEffortString() {
		return makeEffortString(null, null, null);
	}

	/**
	 * Returns null unless the effort column is shown and the element can have effort; null or zero
	 * effort is formatted as 0 seconds, using the document's standard workweek hours per day.
	 */
	public String makeEffortString(Graphics2D g, Font f, FontRenderContext frc) {
		String s = null;

		if (showEffort && document.canElementHaveEffort(key)) {
			if (g == null) {
				Graphics2D tmpG = (Graphics2D) canvas.getGraphics();
				frc = tmpG.getFontRenderContext();
				f = ChartComponent.getRowFont();
			}

			// effortIsZero checks null before the cast, so a missing effort never reaches the
			// FLTimeInterval cast.
			int effortSeconds = effortIsZero(effort) ? 0 : ((FLTimeInterval) effort).toSeconds();
			Workweek standardWorkweek = (Workweek) document.getStandardWorkweek();
			s = ChartRowShape.flTimeFormat.format(effortSeconds, standardWorkweek
				.getHoursPerDay());
			Rectangle2D r = f.getStringBounds(s, frc);
			// Switches to the format call with the extra true argument only when the text is more
			// than 4 wider than the cell: a 50-wide cell keeps a 53-wide string (50 < 49 is false)
			// but reformats a 56-wide one (50 < 52).
			if (this.effortRect.width() < r.getWidth() - 4.0) {
				s = ChartRowShape.flTimeFormat.format(effortSeconds, standardWorkweek
					.getHoursPerDay(), true);
			}
		}
		return s;
	}

	/**
	 * Checks the confidence cell first, then completion, then the disclosure triangle; a press
	 * anywhere else returns null, so the caller gets no handler.
	 */
	public GestureHandler getPressHandler(GestureManager gm, Point2 hit,
		int button, int modifiers) {
		GestureHandler gh = null;
		Point2 p = hit;
		// confidenceRect is only read when showConfidence is true, because it is only built while
		// that column is shown.
		if (showConfidence && confidenceRect.contains(p)) {
			if (confidenceSpinnerEnabled) {
				// The shared spinner is loaded with this row's value and display type before the
				// handler is built, since the handler drives that same spinner instance.
				confidenceSpinner.setDisplayType(confidenceDisplayType);
				confidenceSpinner.setValue(confidence);
				gh = new EntityConfidenceSpinnerPressHandler(gm, hit, modifiers);
			} else {
				// A disabled spinner gets a plain button handler over its rectangle instead of a
				// spinner handler, so a press there never edits the value.
				gh = new ButtonGestureHandler(gm, confidenceRect, button, modifiers);
			}
		} else if (showCompletion && completionRect.contains(p)) {
			if (completionSpinnerEnabled) {
				completionSpinner.setDisplayType(completionDisplayType);
				completionSpinner.setValue(completion);
				gh = new EntityCompletionSpinnerPressHandler(gm, hit, modifiers);
			} else {
				gh = new ButtonGestureHandler(gm, completionRect, button, modifiers);
			}
		} else if (disclosureRect != null && disclosureRect.contains(hit)) {
			// disclosureRect is only non-null for rows measured as groups.
			gh = new DisclosureTrianglePressHandler(gm, button, modifiers);
		} else if ((titleRect != null && titleRect.contains(p)) || noteNumber == null
			|| noteRect.contains(p)) {
		}
		return gh;
	}

	public boolean overNoteIcon(Point2 location) {
		// Returns false whenever there is no note number, so noteRect is never tested for a row
		// without a note.
		return (noteNumber != null) && noteRect.contains(location);
	}

	/**
	 * True only over a cell whose text was shortened in the last paint; the checks run title,
	 * class name, then resources, matching tooltipForRow.
	 */
	public boolean overRowTip(Point2 location) {
		if (titleTruncated && titleRect.contains(location)) {
			return true;
		} else if (entityClassNameTruncated && classNameRect.contains(location)) {
			return true;
		} else if (resourceStringTruncated && resourcesRect.contains(location)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the full text of the truncated cell under the location, using the same order as
	 * overRowTip, or null when none applies.
	 */
	public String tooltipForRow(Point2 location) {
		if (titleTruncated && titleRect.contains(location)) {
			return title;
		} else if (entityClassNameTruncated && classNameRect.contains(location)) {
			return entityClassName;
		} else if (resourceStringTruncated && resourcesRect.contains(location)) {
			return resourceString;
		}

		return null;
	}

	private void repaintDisclosureTriangle() {
		// Repaints only the triangle's area, rounded out to whole pixels, rather than the whole
		// row.
		canvas.repaint(disclosureRect.integral().asRect2i());
	}

	// hit testing
	public Object partHit(Point2 hit) {
		// The title cell wins over the note icon when both contain the point; null means neither
		// was hit.
		Object part = null;
		if (titleRect.contains(hit)) {
			part = "row-title";
		} else if (noteNumber != null && noteRect.contains(hit)) {
			part = "row-note";
		}
		return part;
	}

	private boolean setNoteNumber(Integer number) {
		// Like the other setters here, this returns true only when the value changed and
		// invalidates the cache only then, so syncToAttributes can OR the results together.
		boolean result = ObjectUtils.different(this.noteNumber, number);
		if (result) {
			this.noteNumber = number;
			invalidateCache();
		}
		return result;
	}

	public Integer getNoteNumber() {
		return noteNumber;
	}

	public boolean hasNoteNumber() {
		// Both null and 0 count as having no note, while getNoteRect and overNoteIcon only test
		// for null.
		return (noteNumber != null) && (noteNumber != 0);
	}

	public Rect2 getNoteRect() {
		// Null when there is no note number, so callers never get a rectangle for an icon that
		// isn't drawn.
		return noteNumber != null ? noteRect : null;
	}

	public boolean setTheme(CanvasComponent.DisplayTheme theme) {
		// On a change the triangle colors, fill, text color and outline are all reset from the new
		// theme and the cached image is invalidated.
		boolean result = ObjectUtils.different(this.theme, theme);
		if (result) {
			this.theme = theme;
			disclosureTriangle.setColors(theme.getDisclosureTriangleOpenColor(),
				theme.getDisclosureTriangleClosedColor(), theme.getDisclosureTrianglePressedColor());
			this.setFillColor(theme.getBackgroundColor());
			setTextColor(theme.getDefaultTextColor());
			this.setOutlineColor(theme.getChartGridColor());
			invalidateCachedImage();
			result = true;
		}
		return result;
	}

	public CanvasComponent.DisplayTheme getTheme() {
		return theme;
	}

	private boolean setIndex(int index) {
		boolean result = this.index != index;
		if (result) {
			this.index = index;
			invalidateCache();
		}
		return result;
	}

	public int getIndex() {
		return index;
	}

	public Rect2 getIndexRect() {
		return indexRect;
	}

	private boolean setTitle(String title) {
		boolean result = ObjectUtils.different(this.title, title);
		if (result) {
			this.title = title;
			invalidateCache();
		}
		return result;
	}

	public String getTitle() {
		return title;
	}

	private boolean setTextColor(ColorRGB c) {
		boolean result = ObjectUtils.different(this.textColor, c);
		if (result) {
			this.textColor = c;
			invalidateCache();
		}
		return result;
	}

	public ColorRGB getTextColor() {
		return textColor;
	}

	public Rect2 getTitleRect() {
		return title != null ? titleRect : null;
	}

	private boolean setSymbol(Symbol symbol) {
		boolean result = ObjectUtils.different(this.symbol, symbol);
		if (result) {
			this.symbol = symbol;
			invalidateCache();
		}
		return result;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public Rect2 getSymbolRect() {
		return symbol != null ? symbolRect : null;
	}

	public Rect2 getDisclosureRect() {
		// Mirrors measurements, which only builds disclosureRect for groups.
		return document.isGroup(key) ? disclosureRect : null;
	}

	private boolean setEntityIDVisible(boolean visible) {
		boolean result = showEntityID != visible;
		if (result) {
			showEntityID = visible;
			invalidateCache();
		}
		return result;
	}

	private boolean setEntityID(int id) {
		boolean result = entityID != id;
		if (result) {
			entityID = id;
		}
		return result;
	}

	public Rect2 getEntityIDRect() {
		return showEntityID && document.isEntity(key) ? entityIDRect : null;
	}

	private boolean setConfidenceVisible(boolean visible) {
		boolean result = showConfidence != visible;
		if (result) {
			showConfidence = visible;
			invalidateCache();
		}
		return result;
	}

	public boolean getConfidenceVisible() {
		return showConfidence;
	}

	private boolean setConfidenceSpinnerEnabled(boolean enabled) {
		boolean result = false;
		if (enabled != confidenceSpinnerEnabled) {
			confidenceSpinnerEnabled = enabled;
			invalidateCache();
			result = true;
		}
		return result;
	}

	private boolean setConfidence(Object value) {
		boolean result = false;
		// Any confidence value is reduced to a double by FuzzyBoolean.doubleValue, and the
		// approximate comparison avoids cache invalidation for tiny floating-point differences.
		double conf = FuzzyBoolean.doubleValue(value);
		if (!MathUtils.approximatelyEquals(conf, confidence)) {
			confidence = conf;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public double getConfidence() {
		return confidence;
	}

	public boolean setConfidenceDisplayType(Spinner.DisplayType type) {
		boolean result = false;
		if (confidenceDisplayType != type) {
			confidenceDisplayType = type;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public Rect2 getConfidenceSpinnerRect() {
		return showConfidence && document.isEntity(key) ? confidenceRect : null;
	}

	private boolean setStartDateVisible(boolean visible) {
		boolean result = (showStartDate != visible);
		if (result) {
			showStartDate = visible;
			invalidateCache();
		}
		return result;
	}

	public boolean getStartDateVisible() {
		return showStartDate;
	}

	public boolean setStartDate(FLDate date) {
		boolean result = false;
		if (!ObjectUtils.same(startDate, date)) {
			startDate = date;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public FLDate getStartDate() {
		return startDate;
	}

	public boolean setPreferStartDate(FLDate date) {
		boolean result = false;
		if (!ObjectUtils.same(preferStartDate, date)) {
			preferStartDate = date;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public FLDate getPreferStartDate() {
		return preferStartDate;
	}

	public Rect2 getStartDateRect() {
		return showStartDate && document.canElementHaveDates(key) ? startDateRect : null;
	}

	private boolean setEndDateVisible(boolean visible) {
		boolean result = (showEndDate != visible);
		if (result) {
			showEndDate = visible;
			invalidateCache();
		}
		return result;
	}

	public boolean getEndDateVisible() {
		return showEndDate;
	}

	public boolean setEndDate(FLDate date) {
		boolean result = false;
		if (!ObjectUtils.same(endDate, date)) {
			endDate = date;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public FLDate getEndDate() {
		return endDate;
	}

	public boolean setPreferEndDate(FLDate date) {
		boolean result = false;
		if (!ObjectUtils.same(preferEndDate, date)) {
			preferEndDate = date;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public FLDate getPreferEndDate() {
		return preferEndDate;
	}

	public Rect2 getEndDateRect() {
		return showEndDate && document.canElementHaveDates(key) ? endDateRect : null;
	}

	public boolean isCompletionSpinnerEnabled() {
		return completionSpinnerEnabled;
	}

	private boolean setCompletionSpinnerEnabled(boolean enabled) {
		boolean result = false;
		if (enabled != completionSpinnerEnabled) {
			completionSpinnerEnabled = enabled;
			invalidateCache();
			result = true;
		}
		return result;
	}

	private boolean setCompletionVisible(boolean visible) {
		boolean result = (showCompletion != visible);
		if (result) {
			showCompletion = visible;
			invalidateCache();
		}
		return result;
	}

	public boolean getCompletionVisible() {
		return showCompletion;
	}

	private boolean setCompletion(Object value) {
		boolean result = false;
		// Completion is read through FuzzyBoolean.doubleValue, the same as confidence, and
		// compared approximately.
		double completionValue = FuzzyBoolean.doubleValue(value);
		if (!MathUtils.approximatelyEquals(completionValue, completion)) {
			completion = completionValue;
			invalidateCache();
			result = true;
		}
		return result;
	}

	private double getCompletion() {
		return completion;
	}

	public boolean setCompletionDisplayType(Spinner.DisplayType type) {
		boolean result = false;
		if (completionDisplayType != type) {
			completionDisplayType = type;
			invalidateCache();
			result = true;
		}
		return result;
	}

	private Spinner.DisplayType getCompletionDisplayType() {
		return completionDisplayType;
	}

	public Rect2 getCompletionRect() {
		return showCompletion && document.isEntity(key) ? completionRect : null;
	}

	private boolean setEffortVisible(boolean visible) {
		boolean result = (showEffort != visible);
		if (result) {
			showEffort = visible;
			invalidateCache();
		}
		return result;
	}

	public boolean getEffortVisible() {
		return showEffort;
	}

	/**
	 * Null counts as zero effort; any other object is cast to FLTimeInterval, so a value of
	 * another type raises ClassCastException.
	 */
	public static boolean effortIsZero(Object e) {
		if (e == null) {
			return true;
		}

		FLTimeInterval effort = (FLTimeInterval) e;
		return effort.toSeconds() == 0;
	}

	public boolean setEffort(Object newEffort) {
		// Effort is compared as an object; zero effort still differs from null here even though
		// both format as 0 seconds.
		boolean result = ObjectUtils.different(effort, newEffort);
		if (result) {
			effort = newEffort;
			invalidateCache();
		}
		return result;
	}

	public Object getEffort() {
		return effort;
	}

	public Rect2 getEffortRect() {
		return showEffort && document.canElementHaveEffort(key) ? effortRect : null;
	}

	public boolean getPreferDateError() {
		return preferDateError;
	}

	public boolean setPreferDateError(boolean error) {
		boolean result = false;
		if (preferDateError != error) {
			preferDateError = error;
			invalidateCache();
			result = true;
		}
		return result;
	}

	private boolean setResourceVisible(boolean visible) {
		boolean result = (showResources != visible);
		if (result) {
			showResources = visible;
			invalidateCache();
		}
		return result;
	}

	public boolean getResourceVisible() {
		return showResources;
	}

	/**
	 * Joins the short names of a Resource array with semicolons placed only between names: two
	 * resources named A and B give "A;B", an empty array gives "" and anything that is not a
	 * Resource array, including null, gives null.
	 */
	public static String resourcesAsString(Object o) {
		String s = null;
		if (o instanceof Resource[]) {
			StringBuffer sb = new StringBuffer();
			for (Resource r : ((Resource[]) o)) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(r.getShortName());
			}
			s = sb.toString();
		}
		return s;
	}

	public Object getResource() {
		return resource;
	}

	public boolean setResource(Object newResource) {
		boolean result = ObjectUtils.different(resource, newResource);
		if (result) {
			resource = newResource;
			// The display string is recomputed only when the resource object changes, keeping it
			// in step with resource.
			this.resourceString = resourcesAsString(resource);
			invalidateCache();
		}
		return result;
	}

	public Rect2 getResourcesRect() {
		return showResources && document.canElementHaveResources(key) ? resourcesRect : null;
	}

	private boolean setEntityClassVisible(boolean visible) {
		boolean result = (showClass != visible);
		if (result) {
			showClass = visible;
			invalidateCache();
		}
		return result;
	}

	public boolean getEntityClassVisible() {
		return showClass;
	}

	/**
	 * Reports a change if either the class reference or its name or color changed, since a class
	 * can keep its identity while its attributes change.
	 */
	public boolean setEntityClass(EntityClass eClass) {
		boolean result = false;

		if (ObjectUtils.different(entityClass, eClass)) {
			entityClass = eClass;
			invalidateCache();
			result = true;
		}

		result |= updateEntityClassAttributes(eClass);

		return result;
	}

	public EntityClass getEntityClass() {
		return entityClass;
	}

	private boolean updateEntityClassAttributes(EntityClass eClass) {
		// The non-short-circuit | makes both setters run even when the name already changed; with
		// || a color change would be skipped.
		boolean result = setClassName(EntityClass.getName(eClass))
			| setClassBackgroundColor(EntityClass.getBackgroundColor(eClass));

		if (result) {
			invalidateCache();
		}

		return result;
	}

	public boolean setClassName(String className) {
		boolean result = false;
		if (ObjectUtils.different(className, entityClassName)) {
			entityClassName = className;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public Rect2 getClassNameRect() {
		return showClass && document.isEntity(key) ? classNameRect : null;
	}

	public boolean setClassBackgroundColor(ColorRGB color) {
		boolean result = false;
		if (ObjectUtils.different(color, entityClassColor)) {
			entityClassColor = color;
			invalidateCache();
			result = true;
		}
		return result;
	}

	public Rect2 getClassColorRect() {
		return showClass && document.isEntity(key) ? classColorRect : null;
	}

	private boolean setDisclosureFraction(double fraction) {
		boolean result = (disclosureFraction != fraction);
		if (result) {
			disclosureFraction = fraction;
			invalidateCache();
		}
		return result;
	}

	/**
	 * Pulls every displayed attribute for this element from the document, canvas and application,
	 * and re-measures the row only when at least one setter reported a change; returns whether
	 * anything changed.
	 */
	public boolean syncToAttributes() {
		boolean result = false;

		EID eid = (EID) key();

		// The theme is applied before the text color is read from theme, so the text color comes
		// from the current theme; | rather than || makes every setter run.
		result |= setTheme(document.getDisplayTheme()) | setTextColor(theme.getDefaultTextColor())
			| setIndex(document.getChartRowIndex(eid)) | setNoteNumber(document
				.displayedNoteNumberForElement(eid));

		String title;

		// A junctor row shows its operator's ASCII abbreviation as its title instead of a document
		// title.
		if (document.isJunctor(key)) {
			title = document.junctorOperator(key).getAsciiAbbreviation();
		} else {
			title = document.titleForElement(key);
		}

		// Values that don't apply to the element kind are set to null, 0 or false, so a row that
		// stops being an entity clears its old entity values; column visibility comes from the
		// canvas.
		result |= setTitle(title)
			| setSymbol(document.canElementHaveSymbol(eid) ? document
				.inheritedSymbolForElement(eid) : null) | setEntityIDVisible(
			document.isEntityIDVisible()) | setEntityID(document.isEntityIDVisible()
			&& document.isEntity(eid) ? document.typeIDForElement(eid) : 0)
			| setConfidence(document.isEntity(eid) ? document.getConfidence(eid) : null)
			| setConfidenceSpinnerEnabled(document.canAdjustConfidence(eid))
			| setConfidenceVisible(document.isConfidenceVisible())
			| setConfidenceDisplayType(FLApplication.myApp().getSpinnerDisplayType())
			| setCompletion(document.isEntity(eid) ? document.getCompletion(eid) : null)
			| setCompletionSpinnerEnabled(document.canAdjustCompletion(eid))
			| setCompletionDisplayType(FLApplication.myApp().getSpinnerDisplayType())
			| setCompletionVisible(canvas.showCompletionColumn())
			| setStartDateVisible(canvas.showStartDateColumn())
			| setStartDate(document.canElementHaveDates(eid) ? (FLDate) document.getStartDate(eid) : null)
			| setPreferStartDate(document.canElementHaveDates(eid) ? (FLDate) document.getPreferStartDate(eid)
				: null) | setEndDateVisible(canvas.showEndDateColumn())
			| setEndDate(document.canElementHaveDates(eid) ? (FLDate) document.getEndDate(eid) : null)
			| setPreferEndDate(document.canElementHaveDates(eid) ? (FLDate) document.getPreferEndDate(eid)
				: null) | setEffortVisible(canvas.showEffortColumn())
			| setEffort((document.isEntity(key)) ? document.getEffort(eid) : null)
			| setPreferDateError(document.isEntity(eid) ? document.getPreferDateError(eid) : false)
			| setResourceVisible(canvas.showResourcesColumn())
			| setResource(document.isEntity(key) ? document.getResources(eid) : null)
			| setEntityClassVisible(canvas.showClassColumn())
			| setEntityClass(document.isEntity(key) ? document.getEntityClass(eid) : null)
			| setDisclosureFraction(
				document.isGroup(key) ? document.isCollapsed(key) ? 0.0 : 1.0 : 0.0);

		// measurements needs the updated show flags and symbol, so it runs after all setters.
		if (result) {
			measurements();
		}

		return result;
	}

	/**
	 * Blends two rows for an animation step: confidence, completion and text color are
	 * interpolated, while every discrete attribute switches from the source row to the target row
	 * at fraction 0.5.
	 */
	public void setInterpolation(AbstractShape fromShape, AbstractShape toShape,
		double fraction) {
		super.setInterpolation(fromShape, toShape, fraction);

		ChartRowShape fromRow = (ChartRowShape) fromShape;
		ChartRowShape toRow = (ChartRowShape) toShape;

		setConfidence(MathUtils.denormalize(fraction, fromRow.getConfidence(), toRow
			.getConfidence()));

		setCompletion(MathUtils.denormalize(fraction, fromRow.getCompletion(), toRow
			.getCompletion()));

		// Below half way the discrete values come from fromRow, from 0.5 on from toRow.
		boolean interpFrom = fraction < 0.5;

		int fromIndex = fromRow.getIndex();
		int toIndex = toRow.getIndex();
		// && binds tighter than ||, so the source index is used when it is valid and we are before
		// half way, or when the target has no index: at fraction 0.7 with indices 3 and -1 the
		// result is 3; at 0.2 with -1 and 5 it is 5.
		int index = interpFrom && fromIndex != -1 || toIndex == -1 ? fromIndex : toIndex;
		setIndex(index);

		setTitle(interpFrom ? fromRow.getTitle() : toRow.getTitle());
		setTextColor(fromRow.getTextColor().interpolate(toRow.getTextColor(), fraction));
		setNoteNumber(interpFrom ? fromRow.getNoteNumber() : toRow.getNoteNumber());
		setCompletionVisible(interpFrom ? fromRow.getCompletionVisible() : toRow
			.getCompletionVisible());
		setCompletionDisplayType(interpFrom ? fromRow.getCompletionDisplayType() : toRow
			.getCompletionDisplayType());

		EntityClass fromClass = fromRow.getEntityClass();
		EntityClass toClass = toRow.getEntityClass();
		setEntityClassVisible(interpFrom ? fromRow.getEntityClassVisible() : toRow
			.getEntityClassVisible());
		// Because the field is assigned first, setEntityClass sees no change in the class
		// reference and only the name and color updates can mark a change.
		entityClass = interpFrom ? fromClass : toClass;

		setEntityClass(entityClass);
		setEffortVisible(interpFrom ? fromRow.getEffortVisible() : toRow.getEffortVisible());
		setEffort(interpFrom ? fromRow.getEffort() : toRow.getEffort());
		setStartDateVisible(interpFrom ? fromRow.getStartDateVisible() : toRow
			.getStartDateVisible());
		setStartDate(interpFrom ? fromRow.getStartDate() : toRow.getStartDate());
		setPreferStartDate(interpFrom ? fromRow.getPreferStartDate() : toRow.getPreferStartDate());
		setEndDateVisible(interpFrom ? fromRow.getEndDateVisible() : toRow.getEndDateVisible());
		setEndDate(interpFrom ? fromRow.getEndDate() : toRow.getEndDate());
		setPreferEndDate(interpFrom ? fromRow.getPreferEndDate() : toRow.getPreferEndDate());
		setPreferDateError(interpFrom ? fromRow.getPreferDateError() : toRow.getPreferDateError());
		setSymbol(interpFrom ? fromRow.getSymbol() : toRow.getSymbol());
		setResource(interpFrom ? fromRow.getResource() : toRow.getResource());
		setCompletionSpinnerEnabled(interpFrom ? fromRow.isCompletionSpinnerEnabled() : toRow
			.isCompletionSpinnerEnabled());

		// Re-measures every frame since visibility, symbol and frame may all differ between the
		// two rows.
		measurements();
	}

	/**
	 * Handles presses on a group's disclosure triangle: down selects the row and shows the pressed
	 * state, up clears it, and the button action toggles the group's collapsed state.
	 */
	private class DisclosureTrianglePressHandler extends ButtonGestureHandler {
		public DisclosureTrianglePressHandler(GestureManager gm, int button, int modifiers) {
			super(gm, disclosureRect, button, modifiers);
		}

		protected void buttonDown(final Point2 p, final int button, final int modifiers) {
			// All work is posted to the Swing event thread with invokeLater instead of running
			// inside the gesture callback.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					document.setSelection((EID) key());
					disclosureTriangle.setPressed(true);
					ChartRowShape.this.repaintDisclosureTriangle();
				}
			});
		}

		protected void buttonUp(Point2 lastP, int button, int modifiers) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					disclosureTriangle.setPressed(false);
					ChartRowShape.this.repaintDisclosureTriangle();
				}
			});
		}

		protected void buttonAction(int button, int modifiers) {
			// When bit 0x200 of the modifiers is set, the collapse toggle is applied recursively.
			final boolean recurse = (modifiers & 0x200) != 0;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					document.toggleGroupCollapsed((EID) key(), recurse);
				}
			});
		}
	}

	/**
	 * Drags the confidence spinner to edit the entity's confidence through a document overlay:
	 * begin opens the overlay, each value is written into it, and the gesture ends in commit or
	 * rollback.
	 */
	private class EntityConfidenceSpinnerPressHandler extends SpinnerPressHandler {
		private Runnable postOp = new Runnable() {
			public void run() {
				NotificationCenter.defaultCenter().postNotification(
					new Notification("CONFIDENCE_CHANGED", document));
			}
		};

		public EntityConfidenceSpinnerPressHandler(GestureManager gm, Point2 m, int aModifiers) {
			// Uses the shared confidence spinner and its cell, a range of 0.0 to 1.0 and a step of
			// CONSTRAIN_QUANTA.
			super(gm, m, aModifiers, confidenceSpinner, confidenceRect, 0.0, 1.0, CONSTRAIN_QUANTA);
		}

		/**
		 * Selects the row's element before opening the overlay; an OverlayException is printed and
		 * the gesture carries on.
		 */
		protected void begin() {
			document.setSelection((EID) key());
			try {
				document.beginOverlay((EID) key(), FLRes.r.get("fl.edit.confidence"));
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Repaints only the spinner's cell in the canvas's row header view.
		 */
		protected void spinnerNeedsRedraw() {
			JComponent view = (JComponent) canvas.getRowHeaderView();
			view.repaint(confidenceRect.integral().asRectangle());
		}

		protected void setOutputValue(double value) {
			// The spinner's double is turned into a FuzzyBoolean before it is stored as the
			// overlay confidence.
			FuzzyBoolean fb = FuzzyBoolean.getInstance(value);
			try {
				document.setConfidenceOverlay((EID) key(), fb);
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Discards the overlay edits and clears the spinner's pressed look.
		 */
		protected void rollback() {
			try {
				document.rollbackOverlay();
				confidenceSpinner.setPressed(false);
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		/**
		 * postOp is handed to commitOverlay and, once that returns, is also run here, posting the
		 * confidence change notification for the document.
		 */
		protected void commit() {
			try {
				document.commitOverlay(postOp);
				postOp.run();
				confidenceSpinner.setPressed(false);
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same overlay protocol as the confidence handler, but writes the raw spinner value as
	 * completion and posts a project management change notification on commit.
	 */
	private class EntityCompletionSpinnerPressHandler extends SpinnerPressHandler {
		private Runnable postOp = new Runnable() {
			public void run() {
				NotificationCenter.defaultCenter().postNotification(
					new Notification("PROJECT_MANAGEMENT_CHANGED", document));
			}
		};

		public EntityCompletionSpinnerPressHandler(GestureManager gm, Point2 m, int aModifiers) {
			super(gm, m, aModifiers, completionSpinner, completionRect, 0.0, 1.0,
				CONSTRAIN_QUANTA);
		}

		protected void begin() {
			document.setSelection((EID) key());
			try {
				document.beginOverlay((EID) key(), FLRes.r.get("fl.edit.completion"));
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		protected void spinnerNeedsRedraw() {
			JComponent view = (JComponent) canvas.getRowHeaderView();
			view.repaint(completionRect.integral().asRectangle());
		}

		/**
		 * The spinner value, already within 0.0 to 1.0, is stored as the completion overlay
		 * without conversion.
		 */
		protected void setOutputValue(double value) {
			try {
				document.setCompletionOverlay((EID) key(), value);
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		protected void rollback() {
			try {
				document.rollbackOverlay();
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}

		/**
		 * postOp is passed to commitOverlay and then run here after it returns.
		 */
		protected void commit() {
			try {
				document.commitOverlay(postOp);
				postOp.run();
			} catch (OverlayException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds every cell rectangle and the divider offsets from the canvas's column table; cells
	 * are vertically centered in the frame, and only shown columns get new rectangles.
	 */
	private void measurements() {
		Rect2 frame = frame();
		Graphics2D g = (Graphics2D) canvas.getGraphics();
		FontRenderContext frc = g.getFontRenderContext();
		Font font = canvas.getFont();
		// Text cells are one line tall, ascent plus descent of the canvas font.
		double lineHeight = AWT.getAscent(frc, font) + AWT.getDescent(frc, font);

		// bit mask of the optional columns that are shown
		int explicitColumns = 0;

		// Each shown optional column sets one bit for the canvas's column table: confidence 1, ID
		// 2, class 4, effort 8, start 0x10, finish 0x20, completion 0x40, resources 0x80; showing
		// class and effort gives 12.
		if (showConfidence) {
			explicitColumns |= 1;
		}
		if (showEntityID) {
			explicitColumns |= 2;
		}
		if (showClass) {
			explicitColumns |= 4;
		}
		if (showEffort) {
			explicitColumns |= 8;
		}
		if (showStartDate) {
			explicitColumns |= 0x10;
		}
		if (showEndDate) {
			explicitColumns |= 0x20;
		}
		if (showCompletion) {
			explicitColumns |= 0x40;
		}
		if (showResources) {
			explicitColumns |= 0x80;
		}

		// The returned map holds Integer values keyed by names such as "index-left", "title-width"
		// and "class-line"; every key read below must be present or the unboxing fails.
		HashMap columnValues = canvas.determineColumnsExplicit(explicitColumns);

		// Line locations

		int lineIndex = 0;
		// Three fixed dividers (after index, after note, and the final right edge) plus one per
		// shown column: with only the class column shown, lines gets 4 entries.
		int maxLines = 3;
		double left = frame.xMin();

		if (showConfidence) {
			++maxLines;
		}
		if (showEntityID) {
			++maxLines;
		}
		if (showClass) {
			++maxLines;
		}
		if (showEffort) {
			++maxLines;
		}
		if (showStartDate) {
			++maxLines;
		}
		if (showEndDate) {
			++maxLines;
		}
		if (showCompletion) {
			++maxLines;
		}
		if (showResources) {
			++maxLines;
		}

		lines = new double[maxLines];

		double y;
		double w;
		double x;

		// Vertical centering: a 24-high frame with 14-high text puts the cell top 5 below the
		// frame top.
		indexRect = new Rect2(((Integer) columnValues.get("index-left")).intValue(),
			frame.yMin() + (frame.height() - lineHeight) / 2.0,
			((Integer) columnValues.get("index-width")).intValue(), lineHeight);
		lines[lineIndex++] = ((Integer) columnValues.get("index-line")).intValue();

		// The note icon is a fixed 10 by 10 square, centered the same way: 7 below the top of a
		// 24-high frame.
		noteRect = new Rect2(((Integer) columnValues.get("note-left")).intValue(), frame.yMin()
			+ (frame.height() - 10.0) / 2.0, 10.0, 10.0);
		lines[lineIndex++] = ((Integer) columnValues.get("note-line")).intValue();

		// Only groups get a disclosure rectangle, sized to the canvas's disclosure triangle.
		if (document.isGroup(key)) {
			y = (frame.height() - ChartComponent.DISCLOSURE_TRIANGLE_SIZE.height()) / 2.0;
			disclosureRect = new Rect2(((Integer) columnValues.get("disclosure-left")).intValue(), frame
				.yMin()
				+ y, ChartComponent.DISCLOSURE_TRIANGLE_SIZE.width(),
				ChartComponent.DISCLOSURE_TRIANGLE_SIZE.height());
		}

		x = ((Integer) columnValues.get("title-left")).intValue();

		// Junctors, rows without a symbol and rows with NO_SYMBOL get no icon and the title starts
		// at the title column's left edge.
		if (document.isJunctor(key) || (symbol == null) || (symbol == Symbol.NO_SYMBOL)) {
			w = 0;
			symbolRect = null;
		} else {
			icon = symbol.createIcon(ChartComponent.ICON_SIZE, 15.25);
			symbolRect = new Rect2(x, frame.yMin() + (frame.height() - icon.getIconHeight()) / 2.0,
				icon.getIconWidth(), icon.getIconHeight());
			// The icon plus a 3-pixel gap shifts the title right and is subtracted from the title
			// width: a 16-wide icon moves the title 19 right and narrows it by 19.
			w = icon.getIconWidth() + 3;
			x += w;
		}
		titleRect = new Rect2(x, frame.yMin() + (frame.height() - lineHeight) / 2.0,
			((Integer) columnValues.get("title-width")).intValue() - (int) w, lineHeight);

		// lineTag names the right edge of the previous column; each shown column puts that edge in
		// lines as its own left divider and then becomes the previous column.
		String lineTag = "title-line";

		if (showClass) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			classColorRect = new Rect2(((Integer) columnValues.get("class-color")).intValue(), frame
				.yMin()
				+ (frame.height() - lineHeight) / 2.0, 6, lineHeight);
			classNameRect = new Rect2(((Integer) columnValues.get("class-left")).intValue(), frame
				.yMin()
				+ (frame.height() - lineHeight) / 2.0, ((Integer) columnValues.get("class-width"))
				.intValue(), lineHeight);
			x += classNameRect.width() + 8.0 + 2.0;
			lineTag = "class-line";
		}

		if (showConfidence) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			confidenceRect = new Rect2(((Integer) columnValues.get("confidence-left")).intValue(),
				frame.yMin() + (frame.height() - ChartComponent.SPINNER_SIZE.height()) / 2.0,
				ChartComponent.SPINNER_SIZE.width(), ChartComponent.SPINNER_SIZE.height());
			lineTag = "confidence-line";
		}

		if (showEntityID) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			entityIDRect = new Rect2(((Integer) columnValues.get("eid-left")).intValue(), frame
				.yMin()
				+ (frame.height() - lineHeight) / 2.0, ((Integer) columnValues.get("eid-width"))
				.intValue(), lineHeight);
			lineTag = "eid-line";
		}

		if (showEffort) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			effortRect = new Rect2(((Integer) columnValues.get("effort-left")).intValue(), frame
				.yMin()
				+ (frame.height() - lineHeight) / 2.0, ((Integer) columnValues.get("effort-width"))
				.intValue(), lineHeight);
			lineTag = "effort-line";
		}

		if (showStartDate) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			x += 3.0;
			startDateRect = new Rect2(((Integer) columnValues.get("start-left")).intValue(), frame
				.yMin()
				+ (frame.height() - lineHeight) / 2.0, ((Integer) columnValues.get("start-width"))
				.intValue(), lineHeight);
			lineTag = "start-line";
		}

		if (showEndDate) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			x += 3.0;
			endDateRect = new Rect2(((Integer) columnValues.get("finish-left")).intValue(), frame
				.yMin()
				+ (frame.height() - lineHeight) / 2.0, ((Integer) columnValues.get("finish-width"))
				.intValue(), lineHeight);
			lineTag = "finish-line";
		}

		if (showCompletion) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			completionRect = new Rect2(((Integer) columnValues.get("completion-left")).intValue(),
				frame.yMin() + (frame.height() - ChartComponent.SPINNER_SIZE.height()) / 2.0,
				ChartComponent.SPINNER_SIZE.width(), ChartComponent.SPINNER_SIZE.height());
			lineTag = "completion-line";
		}

		if (showResources) {
			lines[lineIndex++] = ((Integer) columnValues.get(lineTag)).intValue();
			resourcesRect = new Rect2(((Integer) columnValues.get("resource-left")).intValue(),
				frame.yMin() + (frame.height() - lineHeight) / 2.0,
				((Integer) columnValues.get("resource-width")).intValue(), lineHeight);
			lineTag = "resource-line";
		}

		// The last tag is the right edge of the rightmost shown column: with only class shown,
		// lines holds the index, note, title and class line values in that order.
		lines[lineIndex] = ((Integer) columnValues.get(lineTag)).intValue();
	}

	/**
	 * Gives the full row size before any row exists: width from the canvas's "total-width" column
	 * value, height the spinner height plus INNER_Y_MARGIN.
	 */
	public static Delta2 premeasure(FLDocument document, ChartComponent canvas) {
		HashMap columnValues = canvas.determineColumns();
		return new Delta2(((Integer) columnValues.get("total-width")).intValue(), ChartComponent.SPINNER_SIZE.height()
			+ ChartRowShape.INNER_Y_MARGIN);
	}
}
