/*
 * Renders one graph entity as a rounded rectangle with an optional class-name band and ID number,
 * a symbol, a wrapped title, confidence and completion spinners, right-aligned project management
 * text and a table of user-defined attributes, and handles clicks, tooltips, edge-part hits and
 * animated transitions for it. syncToAttributes pulls every shown value from the FLDocument
 * through change-detecting setters, each of which reports whether anything changed and invalidates
 * the shape's cache. All geometry lives in the nested Measurements, which caches layouts, sizes
 * and frames behind validity flags and null fields, so setters only invalidate and getters
 * recompute on demand. The static premeasure methods size an entity with a throwaway Measurements
 * before any shape exists. The two spinner press handlers write edits back through a document
 * overlay that is begun, updated, then committed or rolled back.
 */
package com.lannetia.display;

import static com.lorrerel.MathUtils.approximatelyEquals;
import static com.lorrerel.ObjectUtils.different;
import static com.lorrerel.ObjectUtils.same;

import com.lorrerel.Disposer;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.MathUtils;
import com.lorrerel.Res;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.BufferedImagePool;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.RBufferedImage;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RoundRectShape;
import com.lorrerel.shape.widget.CompletionSpinner;
import com.lorrerel.shape.widget.FuzzyBooleanSpinner;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.symbol.BitmapSymbolGenerator;
import com.lorrerel.symbol.SVGSymbolGenerator;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.ClickMagnet;
import com.lorrerel.ui.KeyValueTableDisplay;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.ButtonGestureHandler;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.handler.SpinnerPressHandler;
import com.lorrerel.ui.text.AutoLayout;
import com.lorrerel.ui.text.BasicFontSizeFunctor;
import com.lorrerel.ui.text.FontSizeFunctor;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.FLTimeIntervalFormat;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Represents an entity in the graph.
 * Entities are rounded rectangles that display their title string and may optionally also
 * display a class name area above their title string.
 */
public class EntityShape extends RoundRectShape implements PressHandler, GraphShape, ClickMagnet, NoteIconVisualImpl, ToolTipVisualImpl {
  static private final boolean DEBUG_LAYOUT = false;
  static private final boolean USE_TEXT_CACHE_IMAGE = false;
  static private final boolean USE_SYMBOL_CACHE_IMAGE = false;
  static private final double PROJECT_MGMT_MARGIN = 10;
  static private final double UDA_MARGIN = 6;
  static private final double UDA_MAX_WIDTH = 200;
  static private final Insets2 UDA_INSETS = new Insets2(2);
  static private final double CORNER_RADIUS = 10.0;
  static private final double OUTLINE_WIDTH = 1.5;
  /**
   * Error colors for the date lines. calcDateErrorTextColor picks the dark one over bright class
   * backgrounds and the bright one over dark ones. setTheme and updateEntityClassAttributes use
   * the dark one whenever the class name band is shown, because the entity body then has the
   * default fill.
   */
  static final ColorRGB DARK_DATE_ERROR_COLOR = ColorRGB.RED;
  static final ColorRGB BRIGHT_DATE_ERROR_COLOR = new ColorRGB(1.0, 0.714, 0.757);
  
  private static final double MIN_HEIGHT = 40;
  /**
   * The width is the golden ratio times the minimum height, rounded: (1 + sqrt(5)) / 2 is about
   * 1.618, and 1.618 times 40 gives 64.72, which rounds to 65.
   */
  private static final double MIN_WIDTH = Math.round((1 + Math.sqrt(5.0)) / 2 * MIN_HEIGHT);  // Golden Ratio
  /**
   * Lower bound for every measured entity size; validateMeasurements clamps its computed total
   * against it.
   */
  private static final Delta2 MIN_SIZE = new Delta2(MIN_WIDTH, MIN_HEIGHT);
  private static final Delta2 SPINNER_SIZE = new Delta2(21, 21);
  private static final Insets2 CONTROLS_AREA_MARGINS = new Insets2(4, 0, 4, 0);
  /**
   * Full-size controls strip: the spinner size grown outward by the control margins.
   * validateMeasurements scales it up from zero by the larger of the confidence and project
   * management visibility fractions.
   */
  private static final Delta2 CONFIDENCE_AREA_SIZE = SPINNER_SIZE.inset(CONTROLS_AREA_MARGINS.negate());
  /**
   * Padding around the title area. validateTitleLayout grows the measured text and symbol by these
   * margins, and getTitleTextBounds and getSymbolFrame inset the title frame by the same margins
   * to place the text and symbol back inside.
   */
  private static final Insets2 LABEL_AREA_MARGINS = new Insets2(8, 10, 8, 4);
  private static final double BOTTOM_MARGIN = 4;
  /**
   * Negative insets grow the class band fill by half a unit on three sides before drawFill rounds
   * it with integral(). The fill is then limited to the outline shape, so the growth cannot spill
   * past the rounded corners.
   */
  private static final Insets2 CLASS_AREA_FILL_OUTSET = new Insets2(-0.5, -0.5, -0.5, 0);
  /**
   * Example resource text for preview shapes; the preview constructor measures and shows it when
   * project management is included.
   */
  private static String DEMO_RESOURCE_STRING = FLRes.r.get("fl.resources.example");
  /**
   * Passed to both spinner press handlers together with the 0 to 1 value range.
   */
  private static final double CONSTRAIN_QUANTA = 0.05;
  /**
   * Scale used for every symbol size, frame and draw call, both in layout and in drawLabel.
   */
  public static final double SYMBOL_SCALE = 32;
  /**
   * Horizontal gap between the symbol and the title text. validateTitleLayout drops it when the
   * title is null or empty, so a lone symbol gets no padding on its right.
   */
  private static final int SYMBOL_GAP = 10;
  private static final double PROJECTMGMT_INFO_SPACING = 4;

  private GraphComponent canvas;
  private FLDocument document;
  private Spinner confidenceSpinner;
  private Spinner completionSpinner;
  /**
   * Displayed note number, or null when the entity has no note. hasNote, the note icon frame, its
   * drawing and its hit test all depend on this value.
   */
  private Integer noteNumber;
  /**
   * The visible flags decide what is drawn and what takes clicks. The matching fractions in
   * Measurements decide how much space is reserved, which lets setInterpolation animate the space
   * while a flag is still off.
   */
  private boolean confidenceVisible;
  private boolean projectMgmtVisible;
  /**
   * Alpha applied to the whole project management text block in drawProjectMgmtInfo;
   * setInterpolation ramps it while project management fades in or out.
   */
  private double projectMgmtOpacity;
  private FLDate startDate;
  private FLTimeInterval startTime;
  private FLDate preferStartDate;
  private FLDate endDate;
  private FLTimeInterval endTime;
  private FLDate preferEndDate;
  /**
   * When true, both date lines are drawn in dateErrorTextColor instead of the title color.
   */
  private boolean preferDateError;
  private ColorRGB dateErrorTextColor = DARK_DATE_ERROR_COLOR;
  /**
   * Expected to hold an FLTimeInterval or null; effortIsZero and makeEffortString cast it. A null
   * or zero-length interval marks the entity as a milestone with a single date line.
   */
  private Object effort = null;
  private Object duration = null;
  private Object assignment = null;
  private String resourceString = null;
  /**
   * Bit set that chooses which project management lines appear: 1 for dates, 2 for effort, 4 for
   * duration and 8 for resources. drawProjectMgmtInfo and the line count in validateMeasurements
   * must read the bits the same way, or the drawn lines will not fit the reserved area.
   */
  private int projMgmtFlags = 0;
  private EntityClass entityClass;
  private String className;
  private ColorRGB classBackgroundColor;
  private ColorRGB classTextColor;
  private Symbol symbol;
  private double symbolOpacity;
  /**
   * Type ID number drawn at the right of the class band. A value of 0 shows no number, and the
   * band is then sized without it.
   */
  private int entityID;
  private ColorRGB entityIDTextColor;
  private boolean userDefinedAttributesVisible;
  private SortedMap<String, Object> userDefinedAttributes;
  private double userDefinedAttributesOpacity;
  private ColorRGB userDefinedAttributesTextColor;
  private ColorRGB userDefinedAttributesGridColor;
  private ColorRGB userDefinedAttributesFillColor;
  private CanvasComponent.DisplayTheme theme;
  /**
   * Geometry cache for this shape. Every frame getter, the title layout and the fonts come from
   * it, so any setter that changes measured content must also pass the change on to it.
   */
  private Measurements measurements;
  private enum ToolTipKind { NONE, PROJECT_MANAGEMENT, USER_DEFINED_ATTRIBUTES };
  /**
   * Set by overToolTipVisual and read by toolTipForVisual, so the hover test must run before the
   * tooltip text is requested; otherwise the text reflects the previous hover.
   */
  private ToolTipKind whichToolTip = ToolTipKind.NONE;
  private boolean criticalPathVisible;
  private boolean criticalPath;
	/**
	 * Part name set by isPartHitByPoint and returned by lastPartHit: "predecessor", "successor" or
	 * null.
	 */
	private String lastPart;
  
  /**
   * Shared by all shapes and by Measurements. java.text.DateFormat is not synchronized, so it must
   * not be used from several threads at once.
   */
  static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));
  static final FLTimeIntervalFormat flTimeFormat = new FLTimeIntervalFormat(12, 2);
  static final Icon criticalPathIcon = FLRes.r.getSVGIcon("CriticalPath.svg", 12);

	/**
	 * Factory with the signature used to build shapes for document entities; it only forwards to
	 * the document constructor.
	 */
	public static AbstractShape makeShape(EID entityID, Rect2 frame, FLDocument document, GraphComponent canvas) {
		return new EntityShape(entityID, frame, document, canvas);
	}	
  
  /**
   * Builds a shape tied to a document and canvas, keyed by the entity ID. Content starts empty,
   * with no title, no symbol and every visibility fraction at zero; syncToAttributes later copies
   * the document's values in.
   */
  public EntityShape(EID entityID, Rect2 frame, FLDocument document, GraphComponent canvas) {
    super(entityID, frame, CORNER_RADIUS);
    setOutlineWidth(OUTLINE_WIDTH);
    this.document = document;
    this.canvas = canvas;
    this.confidenceSpinner = new FuzzyBooleanSpinner();
    this.completionSpinner = new CompletionSpinner();
    // Runs before measurements exists. That works only because entityClass is still null here, so
    // setTheme takes the branch that skips setTitleTextColor, which reads measurements.
    setTheme(document.getDisplayTheme());

    // Arguments in order: the canvas for the font render context, no title, no symbol, ID 0, no
    // class name, three zero visibility fractions, not a milestone, no resources, no attributes,
    // default fonts through nulls, aspect ratio 1.0, no flags, and the initial frame.
    measurements = new Measurements(canvas,
                                    null,
                                    Symbol.NO_SYMBOL,
                                    0,
                                    null,
                                    0,
                                    0,
                                    0,
                                    false,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    1.0,
                                    0,
                                    frame);
    // The symbol field is still null, so this value differs from it and sets the field, keeping
    // getSymbol and isSymbolVisible in step with measurements.
    setSymbol(Symbol.NO_SYMBOL);
    // A fraction of 1.0 has no effect while there is no symbol, because getTitleTextBounds checks
    // isSymbolVisible before it shifts the text.
    measurements.setSymbolVisibleFraction(1.0);
    setSymbolOpacity(1.0);
    setUserDefinedAttributesOpacity(1.0);
    setProjectMgmtOpacity(1.0);
    // Applies the class-derived name, colors and name band using the still-null entityClass;
    // syncToAttributes supplies the real class later.
    updateEntityClassAttributes();
  }
  
  /**
   * Preview entity with default fonts, aspect ratio 1.0 and no project management block.
   */
  public EntityShape(JComponent focusComponent, String title, EntityClass entityClass, CanvasComponent.DisplayTheme displayTheme) {
    this(focusComponent, title, entityClass, null, null, null, 1.0, false, 0, displayTheme);
  }
  
  /**
   * Builds a free-standing preview entity with no document and no canvas. It is sized by
   * premeasure before the superclass is built, because the frame must be known at that point. The
   * key is null, so document-driven methods such as syncToAttributes and the press handlers do not
   * apply to these shapes.
   */
  public EntityShape(JComponent focusComponent,
  									 String title,
                     EntityClass entityClass,
                     GraphFontSpec titleFont,
                     GraphFontSpec classFont,
                     GraphFontSpec dateFont,
                     double aspectRatio,
                     boolean includeProjectMgmt,
                     int projMgmtFlags,
                     CanvasComponent.DisplayTheme displayTheme) {
    // The size comes from a temporary Measurements. The ID passed is 0 and the resource text is
    // the demo string, so the frame fits a demo resource line when project management is included.
    super(null, new Rect2(Point2.ZERO, premeasure(focusComponent,
                                                  title,
                                                  entityClass.getSymbol(),
                                                  0,
                                                  entityClass.getName(),
                                                  0,
                                                  includeProjectMgmt ? 1.0 : 0.0,
                                                  0,
                                                  false,
                                                  DEMO_RESOURCE_STRING,
                                                  null,
                                                  1.0,
                                                  null,
                                                  titleFont,
                                                  classFont,
                                                  dateFont,
                                                  aspectRatio,
                                                  projMgmtFlags)), CORNER_RADIUS);
    // Falls back to the light theme when no theme is given.
    if (displayTheme != null) {
      setTheme(displayTheme);
    } else {
      setTheme(CanvasComponent.sLightModeTheme);
    }
    // The entityID field still holds its default of 0 here, so no ID number is laid out. This
    // instance gets the frame that the superclass built.
    measurements = new Measurements(focusComponent,
                                    title,
                                    entityClass.getSymbol(),
                                    entityID,
                                    entityClass.getName(),
                                    0.0,
                                    includeProjectMgmt ? 1.0 : 0.0,
                                    0.0,
                                    false,
                                    DEMO_RESOURCE_STRING,
                                    null,
                                    titleFont,
                                    classFont,
                                    dateFont,
                                    aspectRatio,
                                    projMgmtFlags,
                                    frame());
    setSymbol(entityClass.getSymbol());
    // Reserves symbol space only when the entity class has a symbol other than NO_SYMBOL.
    measurements.setSymbolVisibleFraction(isSymbolVisible() ? 1.0 : 0.0);
    setSymbolOpacity(1.0);
    setUserDefinedAttributesOpacity(1.0);
    setProjectMgmtOpacity(1.0);
    // Fills the block with demo data: the same new date as start and end, the demo resource
    // string, the caller's flags, and one interval used for both effort and duration. A nonzero
    // effort keeps the entity from being a milestone, so both date lines appear.
    if (includeProjectMgmt) {
      setProjectMgmtVisible(true);
      setProjectMgmtOpacity(1.0);
      FLDate endDate = new FLDate();
      setStartDate(endDate);
      setEndDate(endDate);
      setResourceString(DEMO_RESOURCE_STRING);
      setProjMgmtFlags(projMgmtFlags);
      FLTimeInterval effort = new FLTimeInterval(8, 0, 0);
      setEffort(effort);
      setDuration(effort);
      completionSpinner = new CompletionSpinner();
    }
    // Passes the class directly. This constructor never assigns the entityClass field, so
    // getEntityClass returns null for preview shapes.
    updateEntityClassAttributes(entityClass);
  }

  /**
   * Factory for the cap shape drawn at the end of a hoisted edge; the work is done in
   * EntityEdgeCapShape.
   */
  public static AbstractShape makeHoistEdgeCapShape(AID entityArrowID, EID entityID, Rect2 frame, FLDocument document) {
    return new EntityEdgeCapShape(entityArrowID, entityID, frame, document);
  }
  
  /**
   * Size of that cap, measured by EntityEdgeCapShape for the given entity.
   */
  public static Delta2 hoistEdgeCapSize(FLDocument document, EID entityID) {
    return EntityEdgeCapShape.premeasure(document, entityID);
  }
  
  public static Font getDateFont() {
    return getDefaultDateFont().generateFont();
  }
    
  /**
   * Bold variant of the default date font, used for preferred dates.
   */
  public static Font getPreferDateFont() {
    return getDefaultDateFont().generateFontWithStyle(Font.BOLD);
  }

  /**
   * Applies a theme's colors and returns true only when the theme object changed, so repeated
   * calls from syncToAttributes are cheap no-ops.
   */
  @Override public boolean setTheme(CanvasComponent.DisplayTheme theme) {
    boolean changed = false;

    if (different(this.theme, theme)) {
      this.theme = theme;
      setOutlineColor(theme.getVertexBorderColor());
      setUserDefinedAttributesTextColor(theme.getDefaultTextColor());
      setUserDefinedAttributesGridColor(theme.getUserDefinedAttributesGridColor());
      setUserDefinedAttributesFillColor(theme.getUserDefinedAttributesFillColor());
      // With a class set, showName decides the look. When the name band is shown, the body keeps
      // the default fill, title color and dark error color. Otherwise the whole entity takes the
      // class background and text colors, and the error color is chosen for contrast against that
      // background.
      if (entityClass != null) {
        setClassBackgroundColor(EntityClass.getBackgroundColor(entityClass));
        setClassTextColor(EntityClass.getNameColor(entityClass));
        boolean showName = EntityClass.getShowName(entityClass);
        setFillColor(showName ? theme.getEntityDefaultFillColor() : classBackgroundColor);
        setTitleTextColor(showName ? theme.getDefaultTextColor() : classTextColor);
        setDateErrorTextColor(showName ? DARK_DATE_ERROR_COLOR : calcDateErrorTextColor(entityClass));
      } else {
        setFillColor(theme.getEntityDefaultFillColor());
      }
      // Only colors change here, so the cached image is redrawn without re-measuring. The other
      // color setters in this class do the same, while content and layout changes call
      // invalidateCache.
      invalidateCachedImage();
      changed = true;
    }

    return changed;
  }

  @Override public void invalidateCache(boolean all) {
    // Shape caches are only touched on the Swing event dispatch thread; the check runs only when
    // assertions are enabled.
    assert SwingUtilities.isEventDispatchThread();
    super.invalidateCache(all);
  }
  
  /**
   * Pulls a click that lands within 10 units outside the frame onto a point 5 units inside it,
   * then snaps it to a spinner's center if the point is within 5 units of that spinner. For a
   * frame at (0,0) sized 100 by 60, a click at (-8,30) becomes (5,30), while a click at (-12,30)
   * is returned unchanged.
   */
  @Override public Point2 magnetizeClick(Point2 point) {
    Rect2 frame = frame();
    if (frame.inset(-10).contains(point)) {
      point = point.clampInside(frame.inset(5));
      
      if (confidenceVisible) {
        Rect2 spinnerFrame = confidenceSpinnerFrame();
        if (spinnerFrame.inset(-5).contains(point)) {
          point = spinnerFrame.center();
        }
      }
      
      if (projectMgmtVisible) {
        Rect2 spinnerFrame = completionSpinnerFrame();
        if (spinnerFrame.inset(-5).contains(point)) {
          point = spinnerFrame.center();
        }
      }
    }
    
    return point;
  }
  
  /**
   * Gives the copy its own spinners, so changing the copy's confidence or completion does not
   * change this shape's spinners.
   */
  @Override protected Object clone() throws CloneNotSupportedException {
    EntityShape newSelf = (EntityShape) super.clone();
    newSelf.confidenceSpinner = confidenceSpinner.duplicate();
    newSelf.completionSpinner = completionSpinner.duplicate();
    return newSelf;
  }
  
  /* GETTERS
   * 
   * Getters return the calculated frames for specific entity regions.
   */
  public Rect2 getEntityIDTextFrame() {
    return measurements.getEntityIDTextFrame();
  }

  public Rect2 getUDAFrame() {
    return measurements.getUDAFrame();
  }
  
  public Rect2 getProjectManagementFrame() {
    return measurements.getProjectManagementFrame();
  }

  public Rect2 getStartDateFrame() {
    return measurements.getStartDateFrame();
  }

  public Rect2 getEndDateFrame() {
    return measurements.getEndDateFrame();
  }

  public Rect2 getResourceFrame() {
    return measurements.getResourceFrame();
  }
  
  public Rect2 getTitleFrame() {
    return measurements.getTitleFrame();
  }
  
  public Rect2 getSymbolFrame() {
    RBufferedImage image = measurements.getSymbolImage();
    // The origin comes from the layout, but the size comes from the rendered symbol image's active
    // size. This renders and pools the image if it is not cached. It needs a visible symbol,
    // because the layout returns no symbol frame otherwise.
    return new Rect2(measurements.getSymbolFrame().origin, image.getActiveSize().asDelta2());
  }
  
  public Rect2 getClassNameFrame() {
    return measurements.getClassNameFrame();
  }
  
  public Rect2 getNoteIconFrame() {
    // Uses the same alignment code as drawNoteIcon and overNoteIcon, so the reported frame matches
    // what is drawn and hit-tested.
    return NoteIcon.frame(noteNumber).alignTo(frame(), 292);
  }
  
  /* DRAWING */

	@Override public boolean usesCachedImage() {
		// The platform decides whether shapes render through a cached image.
		return Platform.getPlatform().useShapeCaching();
	}

	@Override public boolean usesOpacityForDraw() {
		return true;
	}

	/**
	 * The spinners and project management text are drawn first, then the attribute table, and the
	 * note icon last so it lies above everything else.
	 */
	@Override public void drawOver(Graphics2D context, boolean enabled) {
    if (isConfidenceVisible()) {
    	drawConfidenceSpinner(context, enabled);
    }
    
    if (isProjectMgmtVisible()) {
    	drawCompletionSpinner(context, enabled);
    	drawProjectMgmtInfo(context, enabled);
		}

    if (isuserDefinedAttributesVisible() && userDefinedAttributes != null) {
    	drawUserDefinedAttributesInfo(context, enabled);
		}
    
    drawNoteIcon(context);
  }

  public Rect2 confidenceSpinnerFrame() {
    // A spinner-sized square aligned inside the controls frame minus its margins. Confidence and
    // completion use different alignment codes, so the two spinners sit in different places within
    // the same strip.
    return new Rect2(Point2.ZERO, SPINNER_SIZE).alignTo(measurements.getControlsFrame().inset(CONTROLS_AREA_MARGINS), 33);
  }
  
  private void drawConfidenceSpinner(Graphics2D context, boolean enabled) {
    confidenceSpinner.draw(context, confidenceSpinnerFrame(), enabled);
  }
  
  /**
   * Measurements repeats this alignment code when it places the project management text frames, so
   * any change here must be mirrored there.
   */
  public Rect2 completionSpinnerFrame() {
    return new Rect2(Point2.ZERO, SPINNER_SIZE).alignTo(measurements.getControlsFrame().inset(CONTROLS_AREA_MARGINS), 36);
  }
  
  private void drawCompletionSpinner(Graphics2D context, boolean enabled) {
    completionSpinner.draw(context, completionSpinnerFrame(), enabled);
  }
  
  private Rect2 criticalPathIconFrame() {
    // Places the icon left of the completion spinner with a 2-unit gap and centers it vertically
    // against the spinner. With the 21-unit spinner and a 12-unit-tall icon, the downward offset
    // is (21 - 12) / 2 = 4.5.
    return completionSpinnerFrame().add(-(criticalPathIcon.getIconWidth() + 2), (SPINNER_SIZE.dy - criticalPathIcon.getIconHeight()) / 2);
  }
  
  private String makeEffortString() {
    // Formats the effort's seconds using the document's working hours per day. Shapes without a
    // document, such as previews, use 8 hours.
    int effortSeconds = ((FLTimeInterval)effort).toSeconds();
    return flTimeFormat.format(effortSeconds, (document != null) ? ((Workweek)document.getStandardWorkweek()).getHoursPerDay() : 8);
  }

  private String makeDurationString() {
    int durationSeconds = ((FLTimeInterval)duration).toSeconds();
    return flTimeFormat.format(durationSeconds, (document != null) ? ((Workweek)document.getStandardWorkweek()).getHoursPerDay() : 8);
  }

  /**
   * Draws the project management lines from the top of the project management frame downward, in
   * the order start date, end date, duration, effort, resources. This order matches the line count
   * that validateMeasurements reserves.
   */
  private void drawProjectMgmtInfo(Graphics2D context, boolean enabled) {
    ColorRGB textColor = getTitleTextColor();
    ColorRGB errorTextColor = getDateErrorTextColor();
    Rect2 frame = getProjectManagementFrame();
    // Each line is right-aligned on the frame's right edge: drawString gets this x minus the
    // string width. After each line, yTop steps down by that line's height plus the leading.
    double xLeft = frame.xMax();
    double yTop = frame.yMin();

    // The whole block is drawn at projectMgmtOpacity; the disposer restores the prior composite in
    // the finally clause, even if drawing throws.
    Disposer disposer = AWT.saveComposite(context, projectMgmtOpacity);
    try {
      // Flag bits: 1 = dates, 2 = effort, 4 = duration, 8 = resources
      if ((projMgmtFlags & 1) != 0) {
        // A preferred start date is shown in the bold date font.
        context.setFont((preferStartDate != null) ? measurements.getPreferDateFont() : measurements.getDateFont());
        // The color is set only once here, so a date error colors both the start and end date
        // lines.
        AWT.setColor(context, preferDateError ? errorTextColor : textColor);
        FontMetrics metrics = context.getFontMetrics();
        String startDateString = dateFormat.format(getStartDate().date());
        Rectangle2D bounds = metrics.getStringBounds(startDateString, context);
        context.drawString(startDateString, (float)(xLeft - bounds.getWidth()), (float)(yTop + metrics.getAscent()));
        yTop += bounds.getHeight() + metrics.getLeading();
        // A milestone, meaning null or zero effort, shows only the start date; its measured area
        // holds one date line to match.
        if (!effortIsZero(effort)) {
          context.setFont((preferEndDate != null) ? measurements.getPreferDateFont() : measurements.getDateFont());
          metrics = context.getFontMetrics();
          String endDateString = dateFormat.format(getEndDate().date());
          bounds = metrics.getStringBounds(endDateString, context);
          context.drawString(endDateString, (float)(xLeft - bounds.getWidth()), (float)(yTop + metrics.getAscent()));
          yTop += bounds.getHeight() + metrics.getLeading();
        }
      }
      
  		// The remaining lines use the plain date font and the title color, whatever the date lines
  		// used.
  		context.setFont(measurements.getDateFont());
  		AWT.setColor(context, textColor);
  		FontMetrics metrics = context.getFontMetrics();
      if ((projMgmtFlags & 4) != 0) {
        // The prefixes are added only when both duration and effort are shown, so the two lines
        // can be told apart. Flags 6 give "D: " and "E: " lines, while flag 4 alone gives the bare
        // duration.
        String durationString = ((projMgmtFlags & 2) != 0 ? "D: " : "") + makeDurationString();
        Rectangle2D bounds = metrics.getStringBounds(durationString, context);
        context.drawString(durationString, (float)(xLeft - bounds.getWidth()), (float)(yTop + metrics.getAscent()));
        yTop += bounds.getHeight() + metrics.getLeading();
      }
      if ((projMgmtFlags & 2) != 0 && effort != null) {
        String effortString = ((projMgmtFlags & 4) != 0 ? "E: " : "") + makeEffortString();
        Rectangle2D bounds = metrics.getStringBounds(effortString, context);
        context.drawString(effortString, (float)(xLeft - bounds.getWidth()), (float)(yTop + metrics.getAscent()));
        yTop += bounds.getHeight() + metrics.getLeading();
      }
      
      if ((projMgmtFlags & 8) != 0) {
        String resourceString = getResourceString();
        if (resourceString != null) {
          context.drawString(resourceString, (float)(xLeft - metrics.getStringBounds(resourceString, context).getWidth()), (float)(yTop + metrics.getAscent()));
        }
      }
  
      // The critical path marker needs both the document-level switch and this entity being on the
      // path. It is drawn inside the composite, so it fades with the block.
      if (criticalPathVisible && criticalPath) {
        Rect2 iconFrame = criticalPathIconFrame();
        criticalPathIcon.paintIcon(canvas, context, (int)iconFrame.xMin(), (int)iconFrame.yMin());
      }
    } finally {
      disposer.dispose();
    }
  }
    
  private void drawUserDefinedAttributesInfo(Graphics2D context, boolean enabled) {
    // The table is rebuilt whenever measurements are revalidated, so the current colors are pushed
    // onto it on every draw rather than once.
    KeyValueTableDisplay attrs = measurements.getUserDefinedAttrsDisplay();
    attrs.setTextColor(getUserDefinedAttributesTextColor());
    attrs.setBackColor(getUserDefinedAttributesFillColor());
    attrs.setGridColor(getUserDefinedAttributesGridColor());
    attrs.setBorderColor(theme.getUserDefinedAttributesBorderColor());
    
    Disposer disposer = AWT.saveComposite(context, userDefinedAttributesOpacity);
    try {
      attrs.draw(context, measurements.getUDAFrame());
    } finally {
      disposer.dispose();
    }
  }
  
  /**
   * Chooses a press handler for a click on a spinner, testing the confidence spinner first.
   * Returns null when the click hits neither visible spinner.
   */
  @Override
  public GestureHandler getPressHandler(GestureManager gestureManager,
      Point2 clickPointViewport, int modifiers, int button) {
    GestureHandler handler = null;

    // Spinner frames are in user coordinates, so the click is converted for the tests, while the
    // handlers receive the original viewport point.
    Point2 clickPointUser = canvas.convertViewportToUser(clickPointViewport);
    
    if (isConfidenceVisible() && confidenceSpinnerFrame().contains(clickPointUser)) {
    	if (isConfidenceSpinnerEnabled()) {
        handler = new EntityConfidenceSpinnerPressHandler(gestureManager, clickPointViewport, button);
    	} else {
        // A disabled spinner gets a ButtonGestureHandler over its viewport frame instead of a
        // handler that edits the value.
        handler = new ButtonGestureHandler(gestureManager, canvas.convertUserToViewport(confidenceSpinnerFrame()), modifiers, button);
    	}
    } else if (isProjectMgmtVisible() && completionSpinnerFrame().contains(clickPointUser)) {
    	if (isCompletionSpinnerEnabled()) {
        handler = new EntityCompletionSpinnerPressHandler(gestureManager, clickPointViewport, button);
    	} else {
        handler = new ButtonGestureHandler(gestureManager, canvas.convertUserToViewport(completionSpinnerFrame()), modifiers, button);
    	}
    }

    return handler;
  }

  public boolean hasNote() {
    return noteNumber != null;
  }
  
  /**
   * Returns true only on a real change; syncToAttributes ORs these results to learn whether
   * anything needs redrawing.
   */
  public boolean setNoteNumber(Integer newNoteNumber) {
    boolean changed = false;
    
    if (different(newNoteNumber, noteNumber)) {
      noteNumber = newNoteNumber;
      invalidateCache();
      changed = true;
    }

    return changed;
  }
  
  public boolean isConfidenceSpinnerEnabled() {
    return confidenceSpinner.isEnabled();
  }

  public boolean setConfidenceSpinnerEnabled(boolean enabled) {
    boolean changed = false;
    
    if (enabled != isConfidenceSpinnerEnabled()) {
    	confidenceSpinner.setEnabled(enabled);
    	invalidateCache();
    	changed = true;
    }
    
    return changed;
  }
  
  public boolean setConfidenceVisible(boolean visible) {
    boolean changed = false;

    if (visible != confidenceVisible) {
      confidenceVisible = visible;
      // Here the layout fraction follows the flag; setInterpolation sets fractions between 0 and 1
      // directly during animations.
      measurements.setConfidenceVisibleFraction(confidenceVisible ? 1.0 : 0);
      invalidateCache();
      changed = true;
    }

    return changed;
  }
  
  public boolean isConfidenceVisible() {
    return confidenceVisible;
  }

  public boolean isCompletionSpinnerEnabled() {
    return completionSpinner.isEnabled();
  }

  public boolean setCompletionSpinnerEnabled(boolean enabled) {
    boolean changed = false;
    
    if (enabled != isCompletionSpinnerEnabled()) {
      completionSpinner.setEnabled(enabled);
      invalidateCache();
      changed = true;
    }
    
    return changed;
  }

  public boolean setProjectMgmtVisible(boolean visible) {
    boolean changed = false;

    if (visible != projectMgmtVisible) {
      projectMgmtVisible = visible;
      measurements.setProjectMgmtVisibleFraction(projectMgmtVisible ? 1.0 : 0);
      invalidateCache();
      changed = true;
    }

    return changed;
  }
  
  public boolean isProjectMgmtVisible() {
    return projectMgmtVisible;
  }

  /**
   * Exact comparison; the value is used as the alpha of the project management block.
   */
  public boolean setProjectMgmtOpacity(double opacity) {
    boolean changed = false;
    
    if (projectMgmtOpacity != opacity) {
      projectMgmtOpacity = opacity;
      invalidateCache();
      changed = true;
    }
    
    return changed;
  }

  public boolean setUserDefinedAttributesVisible(boolean visible) {
    boolean changed = false;

    if (visible != userDefinedAttributesVisible) {
      userDefinedAttributesVisible = visible;
      measurements.setUDAVisibleFraction(userDefinedAttributesVisible ? 1.0 : 0);
      invalidateCache();
      changed = true;
    }

    return changed;
  }
  
  public boolean isuserDefinedAttributesVisible() {
    return userDefinedAttributesVisible;
  }

  public boolean setUserDefinedAttributesOpacity(double opacity) {
    boolean changed = false;
    
    if (userDefinedAttributesOpacity != opacity) {
      userDefinedAttributesOpacity = opacity;
      invalidateCache();
      changed = true;
    }
    
    return changed;
  }

  public ColorRGB getUserDefinedAttributesTextColor() {
    return userDefinedAttributesTextColor;
  }
  
  public boolean setUserDefinedAttributesTextColor(ColorRGB color) {
    boolean changed = false;

    // Compares references, so an equal but distinct color object still counts as a change and
    // marks the image for redraw.
    if (userDefinedAttributesTextColor != color) {
      userDefinedAttributesTextColor = color;
      invalidateCachedImage();
      changed = true;
    }

    return changed;
  }

  public ColorRGB getUserDefinedAttributesGridColor() {
    return userDefinedAttributesGridColor;
  }
  
  public boolean setUserDefinedAttributesGridColor(ColorRGB color) {
    boolean changed = false;

    if (userDefinedAttributesGridColor != color) {
      userDefinedAttributesGridColor = color;
      invalidateCachedImage();
      changed = true;
    }

    return changed;
  }

  public ColorRGB getUserDefinedAttributesFillColor() {
    return userDefinedAttributesFillColor;
  }
  
  public boolean setUserDefinedAttributesFillColor(ColorRGB color) {
    boolean changed = false;

    if (userDefinedAttributesFillColor != color) {
      userDefinedAttributesFillColor = color;
      invalidateCachedImage();
      changed = true;
    }

    return changed;
  }

  private void drawNoteIcon(Graphics2D context) {
    if (hasNote()) {
      // Same frame as getNoteIconFrame and overNoteIcon.
      Rect2 iconFrame = NoteIcon.frame(noteNumber).alignTo(frame(), 292);
      NoteIcon.draw(context, iconFrame, noteNumber);
    }
  }

  /* POINT-BASED QUERIES */

  @Override public boolean overNoteIcon(Point2 point) {
    if (hasNote()) {
      Rect2 iconFrame = NoteIcon.frame(noteNumber).alignTo(frame(), 292);
      return iconFrame.contains(point);
    }
    return false;
  }
  
  /**
   * Tests the project management frame before the attribute table and records which one was hit
   * for toolTipForVisual. Both frames come from Measurements, so they follow the current layout.
   */
  @Override public boolean overToolTipVisual(Point2 point) {
    if (projectMgmtVisible && getProjectManagementFrame().contains(point)) {
      whichToolTip = ToolTipKind.PROJECT_MANAGEMENT;
      return true;
    } else if (userDefinedAttributesVisible && getUDAFrame().contains(point)) {
      whichToolTip = ToolTipKind.USER_DEFINED_ATTRIBUTES;
      return true;
    }
    whichToolTip = ToolTipKind.NONE;
    return false;
  }
  
  /**
   * Builds an HTML tooltip for the area recorded by the last overToolTipVisual call. A milestone
   * shows only its label and its start date and time; otherwise the finish date, finish time and
   * effort follow. ToolTipKind.NONE gives an empty body.
   */
  @Override public String toolTipForVisual() {
    Res r = FLRes.r;
    StringBuffer buffer = new StringBuffer("<html><body>");
    if (whichToolTip == ToolTipKind.PROJECT_MANAGEMENT) {
      boolean effortIsZero = effortIsZero(effort);
      buffer.append(r.get(effortIsZero ? "fl.tip.milestone" : "fl.tip.start")).append(" ");
      buffer.append(dateFormat.format(getStartDate().date())).append(" ");
      buffer.append(flTimeFormat.format(getStartTime().toSeconds()));
      if (!effortIsZero) {
        buffer.append("<br/>");
        buffer.append(r.get("fl.tip.finish")).append(" ");
        buffer.append(dateFormat.format(getEndDate().date())).append(" ");
        buffer.append(flTimeFormat.format(getEndTime().toSeconds())).append("<br/>");
        buffer.append(r.get("fl.tip.effort")).append(" ").append(makeEffortString());
      }
    } else if (whichToolTip == ToolTipKind.USER_DEFINED_ATTRIBUTES) {
      buffer.append(measurements.getUserDefinedAttrsDisplay().toolTip());
    }
    buffer.append("</body></html>");
    return buffer.toString();
  }

  /* ATTRIBUTES */
  public double getConfidence() {
    // The spinner itself holds the confidence value; there is no separate field.
    return confidenceSpinner.getValue();
  }
  public boolean setConfidence(Object confidenceObject) {
  	boolean changed = false;
  	
  	// FuzzyBoolean.doubleValue turns the document's object into a number. The approximate
  	// comparison keeps tiny floating-point differences from invalidating the cache.
  	double confidence = FuzzyBoolean.doubleValue(confidenceObject);
    if (!approximatelyEquals(confidence, confidenceSpinner.getValue())) {
    	confidenceSpinner.setValue(confidence);
      invalidateCache();
      changed = true;
    }
    
    return changed;
  }
  public Spinner.DisplayType getConfidenceDisplayType() {
    return confidenceSpinner.getDisplayType();
  }
  public boolean setConfidenceDisplayType(Spinner.DisplayType displayType) {
  	boolean changed = false;
  	
    if (getConfidenceDisplayType() != displayType) {
    	confidenceSpinner.setDisplayType(displayType);
      invalidateCache();
      changed = true;
    }
  	
  	return changed;
  }
  
  public double getCompletion() {
    return completionSpinner.getValue();
  }
  public boolean setCompletion(Object completionObject) {
  	boolean changed = false;
  	
  	double completion = FuzzyBoolean.doubleValue(completionObject);
    if (!approximatelyEquals(completion, completionSpinner.getValue())) {
    	completionSpinner.setValue(completion);
      invalidateCache();
      changed = true;
    }
    
    return changed;
  }
  public Spinner.DisplayType getCompletionDisplayType() {
    return completionSpinner.getDisplayType();
  }
  public boolean setCompletionDisplayType(Spinner.DisplayType displayType) {
  	boolean changed = false;
  	
    if (getCompletionDisplayType() != displayType) {
    	completionSpinner.setDisplayType(displayType);
      invalidateCache();
      changed = true;
    }
  	
  	return changed;
  }
  
  public FLDate getStartDate() {
    // Lazily creates a default FLDate, so this never returns null, even after setStartDate(null).
    if (startDate == null) {startDate = new FLDate();}
    return startDate;
  }
  public String getStartDateString() {
    return dateFormat.format(getStartDate().date());
  }
  public boolean setStartDate(FLDate startDate) {
    boolean changed = false;
    
    if (!same(this.startDate, startDate)) {
      this.startDate = startDate;
      invalidateCache();
      changed = true;
    }
    return changed;
  }
    
  public FLTimeInterval getStartTime() {
    // Defaults to an interval of 0 seconds.
    if (startTime == null) {startTime = new FLTimeInterval(0);}
    return startTime;
  }
  public boolean setStartTime(FLTimeInterval startTime) {
    boolean changed = false;
    
    if (!same(this.startTime, startTime)) {
      this.startTime = startTime;
      invalidateCache();
      changed = true;
    }
    return changed;
  }
    
  public FLDate getPreferStartDate() {
    return preferStartDate;
  }
  public boolean setPreferStartDate(FLDate preferStartDate) {
    boolean changed = false;
    
    if (!same(this.preferStartDate, preferStartDate)) {
      this.preferStartDate = preferStartDate;
      invalidateCache();
      changed = true;
    }
    return changed;
  }
  
  public FLDate getEndDate() {
    if (endDate == null) {endDate = new FLDate();}
    return endDate;
  }
  public String getEndDateString() {
    return dateFormat.format(getEndDate().date());
  }
  public boolean setEndDate(FLDate endDate) {
    boolean changed = false;
    
    if (!same(this.endDate, endDate)) {
      this.endDate = endDate;
      invalidateCache();
      changed = true;
    }
    return changed;
  }

  public FLTimeInterval getEndTime() {
    // Defaults to one standard working day, in seconds, taken from the document's workweek. This
    // needs a document unless an end time was set earlier.
    if (endTime == null) {
      Workweek workweek = (Workweek)document.getStandardWorkweek();
      endTime = new FLTimeInterval(workweek.getHoursPerDayInSeconds());
    }
    return endTime;
  }
  public boolean setEndTime(FLTimeInterval endTime) {
    boolean changed = false;
    
    if (!same(this.endTime, endTime)) {
      this.endTime = endTime;
      invalidateCache();
      changed = true;
    }
    return changed;
  }
    
  public FLDate getPreferEndDate() {
    return preferEndDate;
  }
  public boolean setPreferEndDate(FLDate preferEndDate) {
    boolean changed = false;
    
    if (!same(this.preferEndDate, preferEndDate)) {
      this.preferEndDate = preferEndDate;
      invalidateCache();
      changed = true;
    }
    return changed;
  }
    
  public boolean getPreferDateError() {
    return preferDateError;
  }
  public boolean setPreferDateError(boolean preferDateError) {
    boolean changed = false;
    
    if (this.preferDateError != preferDateError) {
      this.preferDateError = preferDateError;
      invalidateCache();
      changed = true;
    }
    return changed;
  }
    
  public Object getEffort() {
    return effort;
  }
  /**
   * Null counts as zero. An interval of 0 seconds returns true and any other FLTimeInterval
   * returns false; a value of another type fails the cast.
   */
  public static boolean effortIsZero(Object effort) {
    if (effort == null) {
      return true;
    } else {
      FLTimeInterval interval = (FLTimeInterval)effort;
      return interval.toSeconds() == 0;
    }
  }
  public boolean setEffort(Object effort) {
    boolean changed = different(this.effort, effort);
    if (changed) {
      this.effort = effort;
      // The milestone flag changes how many date lines are reserved, so Measurements is told here.
      measurements.setIsMilestone(effortIsZero(this.effort));
      invalidateCache();
    }
    return changed;
  }

  public Object getDuration() {
    return duration;
  }
  public boolean setDuration(Object duration) {
    boolean changed = different(this.duration, duration);
    if (changed) {
      this.duration = duration;
      invalidateCache();
    }
    return changed;
  }

  /**
   * Looks up each resource's units in array order, giving an array parallel to the resources for
   * resourcesAsString.
   */
  public static double[] getResourceUnits(FLDocument document, EID entityID, Resource[] resources) {
    double[] utilization = new double[resources.length];
    int i = 0;
    
    for (Resource resource : resources) {
      utilization[i++] = document.getResourceUnits(entityID, resource.getResourceID());
    }
    
    return utilization;
  }
    
  String getResourceString() {return resourceString;}
  
  /**
   * Joins resource short names with ';'. Each resource's units are scaled by the average
   * utilization (1.0 when null), and a percentage is added unless the product is exactly 1.0.
   * Resources A and B with units 1.0 and 0.5 at utilization 0.8 give "A (80%);B (40%)"; with null
   * utilization they give "A;B (50%)". Returns null unless the inputs are a Resource array and a
   * double array.
   */
  public static String resourcesAsString(Object assignments, Object resourceUnits, Object utilization) {
    String result = null;
    
    if (assignments instanceof Resource[] && resourceUnits instanceof double[]) {
      double averageUtilization = (utilization != null) ? ((Double)utilization).doubleValue() : 1.0;
      StringBuffer buf = new StringBuffer();
      int i = 0;
      for (Resource res : (Resource[])assignments) {
        double units = ((double[])resourceUnits)[i++];
        if (buf.length() > 0) {buf.append(';');}
        buf.append(res.getShortName());
        units *= averageUtilization;
        if (units != 1.0) {
          buf.append(" (").append(Math.round(100 * units)).append("%)");
        }
      }
      result = buf.toString();
    }
    
    return result;
  }
  /**
   * Measurements gets the string too, because its width can widen the project management area.
   */
  public boolean setResourceString(String resourceString) {
    boolean changed = different(this.resourceString, resourceString);

    if (changed) {
      this.resourceString = resourceString;
      measurements.setResourceString(resourceString);
      invalidateCache();
    }
    
    return changed;
  }
  public boolean setResourceString(Object resource, Object units, Object utilization) {
    return setResourceString(resourcesAsString(resource, units, utilization));
  }
    
  public Object getAssignment() {return assignment;}
  /**
   * With no stored assignment, reports a fixed-effort assignment.
   */
  public Object getAssignmentNotNull() {return assignment != null ? assignment : ResourceAssignment.ASSIGN_FIXED_EFFORT;}
  public boolean setAssignment(Object assignment) {
    boolean changed = different(this.assignment, assignment);

    if (changed) {
      this.assignment = assignment;
      invalidateCache();
    }
    
    return changed;
  }
  
  public int getProjMgmtFlags() {return projMgmtFlags;}
  public boolean setProjMgmtFlags(int projMgmtFlags) {
    boolean changed = this.projMgmtFlags != projMgmtFlags;

    if (changed) {
      this.projMgmtFlags = projMgmtFlags;
      // The flags change the reserved line count, so Measurements receives them.
      measurements.setProjMgmtFlags(projMgmtFlags);
      invalidateCache();
    }
    
    return changed;
  }


  public boolean isCriticalPathVisible() {
    return criticalPathVisible;
  }
  public boolean setCriticalPathVisible(boolean visible) {
    boolean changed = false;
    
    if (criticalPathVisible != visible) {
      criticalPathVisible = visible;
      invalidateCache();
      changed = true;
    }
    
    return changed;
  }
  
  public boolean isCriticalPath() {
    return criticalPath;
  }
  public boolean setCriticalPath(boolean criticalPath) {
    boolean changed = false;
    
    if (this.criticalPath != criticalPath) {
      this.criticalPath = criticalPath;
      invalidateCache();
      changed = true;
    }
    
    return changed;
  }
  
  public String getTitle() {return label();}
  /**
   * The lines are positioned from the top-left of the text bounds. With a symbol they are
   * left-justified beside it; otherwise they are centered.
   */
  public Vector<AutoLayout.Line> getTitleLines() {
    AutoLayout layout = measurements.getTitleLayout();
    Rect2 r = measurements.getTitleTextBounds();
    if (isSymbolVisible()) {
      return layout.linesLeftJustified(r.xMin_yMin());
    } else {
      return layout.linesCenterJustified(r.xMin_yMin());
    }
  }
  public Symbol getSymbol() {
    return symbol;
  }
  
  public boolean isSymbolVisible() {
    return getSymbol() != Symbol.NO_SYMBOL;
  }

  public int getEntityID() {return entityID;}
  public SortedMap<String, Object> getuserDefinedAttributes() {return userDefinedAttributes;}
    
  /**
   * setLabel also forwards the title to Measurements, so a changed title is laid out again.
   */
  public boolean setTitle(String newLabel) {
    boolean changed = false;
    if (different(newLabel, getTitle())) {
      setLabel(newLabel);
      changed = true;
    }
    return changed;
  }

  /**
   * Invalidates the cache before storing the symbol. Measurements re-lays out both the symbol and
   * the title, because the symbol is part of the title area.
   */
  public boolean setSymbol(Symbol symbol) {
  	boolean changed = false;
  	
    if (different(symbol, getSymbol())) {
      invalidateCache();
      this.symbol = symbol;
      measurements.setSymbol(symbol);
      changed = true;
    }
    
    return changed;
  }

  /**
   * Exact comparison; the opacity is passed to Symbol.draw in drawLabel.
   */
  public boolean setSymbolOpacity(double opacity) {
    boolean changed = false;
  	
    if (symbolOpacity != opacity) {
      symbolOpacity = opacity;
      invalidateCache();
    }
    
    return changed;
  }

  /**
   * Private because only syncToAttributes and setInterpolation set the ID. A nonzero value makes
   * Measurements widen the class band to hold the number.
   */
  private boolean setEntityID(int entityID) {
    boolean changed = this.entityID != entityID;
    
    if (changed) {
      this.entityID = entityID;
      measurements.setEntityID(entityID);
    }
    return changed;
  }

  /**
   * A null map hides the table and reserves no space for it.
   */
  private boolean setUserDefinedAttributes(SortedMap<String, Object> userDefinedAttributes) {
    boolean changed = different(userDefinedAttributes, this.userDefinedAttributes);
    
    if (changed) {
      this.userDefinedAttributes = userDefinedAttributes;
      measurements.setUserDefinedAttributes(userDefinedAttributes);
    }
    return changed;
  }
  
  public GraphFontSpec getTitleFontSpec() {
    return measurements.getTitleFontSpec();
  }
  
  /**
   * With an automatic title size (spec size 0), this reports the size the layout actually chose.
   */
  public GraphFontSpec getActualTitleFontSpec() {
    return measurements.getActualTitleFontSpec();
  }

  public GraphFontSpec getClassFontSpec() {
    return measurements.getClassFontSpec();
  }

  public GraphFontSpec getDateFontSpec() {
    return measurements.getDateFontSpec();
  }

  public double getAspectRatio() {
    return measurements.getAspectRatio();
  }
  
  public double getShowNameFraction() {
    return measurements.getShowNameFraction();
  }

  /**
   * Besides changing the band size, this blends the fill from the class background at 0 to the
   * theme's default fill at 1; at 0.25 the fill is a quarter of the way toward the default.
   */
  public boolean setShowNameFraction(double fraction) {
    boolean changed = getShowNameFraction() != fraction;
    if (changed) {
      measurements.setShowNameFraction(fraction);
      setFillColor(ColorRGB.interpolate(classBackgroundColor, theme.getEntityDefaultFillColor(), fraction));
    }
    return changed;
  }

  /**
   * Keeps the measured title in step with the label that the superclass stores.
   */
  @Override public void setLabel(String s) {
    super.setLabel(s);
    measurements.setTitle(s);
  }

  /**
   * The frame is passed on so Measurements drops its cached frames; sizes are not recomputed.
   */
  @Override public void setFrame(Rect2 frame) {
    super.setFrame(frame);
    measurements.setFrame(frame);
  }

  public EntityClass getEntityClass() {
    return entityClass;
  }

  /**
   * Class attributes are reapplied even when the class object is the same, so edits to a class's
   * name or colors still reach the shape. The non-short-circuit | makes
   * updateEntityClassAttributes run even when changed is already true.
   */
  public boolean setEntityClass(EntityClass entityClass) {
    boolean changed = false;
    
    if (different(this.entityClass, entityClass)) {
      this.entityClass = entityClass;
      changed = true;
    }

    return changed | updateEntityClassAttributes();
  }
  
  /**
   * Copies the name, background and text colors from the class, then derives the fill, title and
   * date error colors from whether the name band is shown. Every setter runs because of |=, and a
   * single invalidateCache follows if any of them changed something.
   */
  private boolean updateEntityClassAttributes(EntityClass entityClass) {
    boolean changed = false;
    
    changed |= setClassName(EntityClass.getName(entityClass));
    changed |= setClassBackgroundColor(EntityClass.getBackgroundColor(entityClass));
    changed |= setClassTextColor(EntityClass.getNameColor(entityClass));

    boolean showName = EntityClass.getShowName(entityClass);
    changed |= setShowNameFraction(showName ? 1.0 : 0);
    changed |= setTitleTextColor(showName ? theme.getDefaultTextColor() : classTextColor);
    changed |= setDateErrorTextColor(showName ? DARK_DATE_ERROR_COLOR : calcDateErrorTextColor(entityClass));

    if (changed) {
      invalidateCache();
    }
    
    return changed;
  }

  private boolean updateEntityClassAttributes() {
    return updateEntityClassAttributes(entityClass);
  }
  
  /**
   * Pulls every displayed value for this entity from the document and returns whether any of them
   * changed. It uses |= instead of || so that each setter still runs after a change has been
   * found.
   */
  @Override public boolean syncToAttributes() {
  	boolean changed = false;
  	
    EID entityID = (EID)key();
    // The theme is applied before the entity class is refreshed, so it uses the previously stored
    // class; setEntityClass below then reapplies the class colors.
    changed |= setTheme(document.getDisplayTheme());
    changed |= setNoteNumber(document.displayedNoteNumberForElement(entityID));
    changed |= setTitle(document.titleForElement(entityID));
    changed |= setSymbol(document.inheritedSymbolForElement(entityID));
    // When IDs are hidden the ID is 0, which removes the number from the class band.
    changed |= setEntityID(document.isEntityIDVisible() ? document.typeIDForElement(entityID) : 0);
    boolean isUDAVisible = document.isUserDefinedAttributesVisible(entityID);
    changed |= setUserDefinedAttributesVisible(isUDAVisible);
    // The attribute map is fetched only when it is shown; otherwise null is passed, which reserves
    // no space.
    changed |= setUserDefinedAttributes(isUDAVisible ? document.getUserDefinedAttributesNoPrefix(entityID) : null);
    changed |= setConfidence(document.getConfidence(entityID));
    changed |= setConfidenceSpinnerEnabled(document.canAdjustConfidence(entityID));
    changed |= setConfidenceVisible(document.isConfidenceVisible());
    changed |= setConfidenceDisplayType(FLApplication.myApp().getSpinnerDisplayType());
    changed |= setCompletion(document.getCompletion(entityID));
    changed |= setCompletionSpinnerEnabled(document.canAdjustCompletion(entityID));
    changed |= setStartDate((FLDate)document.getStartDate(entityID));
    changed |= setStartTime((FLTimeInterval)document.getStartTime(entityID));
    changed |= setPreferStartDate((FLDate)document.getPreferStartDate(entityID));
    changed |= setEndDate((FLDate)document.getEndDate(entityID));
    changed |= setEndTime((FLTimeInterval)document.getEndTime(entityID));
    changed |= setPreferEndDate((FLDate)document.getPreferEndDate(entityID));
    changed |= setPreferDateError(document.getPreferDateError(entityID));
    changed |= setEffort(document.getEffort(entityID));
    changed |= setDuration(document.getDuration(entityID));
    Resource[] resources = document.getResources(entityID);
    // The instanceof test is false for null, so entities without resources get no units, and
    // resourcesAsString then returns null, which drops the resource line.
    double[] resourceUnits = (resources instanceof Resource[]) ? getResourceUnits(document, entityID, (Resource[])resources) : null;
    changed |= setResourceString(resources, resourceUnits, document.getUtilization(entityID));
    changed |= setAssignment(document.getResourceAssignment(entityID));
    changed |= setProjectMgmtVisible(Boolean.valueOf(document.isProjectManagementVisible()));
    changed |= setCompletionDisplayType(FLApplication.myApp().getSpinnerDisplayType());
    // The critical path marker also needs project management to be shown.
    changed |= setCriticalPathVisible(document.isProjectManagementVisible() && document.isCriticalPathVisible());
    changed |= setCriticalPath(same(document.getCriticalPath(entityID), Boolean.TRUE));
    changed |= setEntityClass(document.getEntityClass(entityID));
    changed |= setProjMgmtFlags(document.getProjectManagementShown());
    changed |= setTitleFontSpec(document.getEntityTitleFont());
    changed |= setClassFontSpec(document.getEntityClassFont());
    changed |= setDateFontSpec(document.getProjectManagementFont());
    changed |= setAspectRatio(document.getTitleWidth());

  	return changed;
  }

	
  /**
   * Sets this shape to a blend of two entity shapes at interpolationValue t, from 0 to 1. Numbers
   * and colors are interpolated, while values that cannot be blended, such as the class name,
   * dates, effort, fonts and ID, switch from start to end at t = 0.5. Parts that appear or
   * disappear animate their reserved space through the Measurements fractions and fade through
   * opacities.
   */
  @Override public void setInterpolation(AbstractShape startShape, AbstractShape endShape, double interpolationValue) {
    super.setInterpolation(startShape, endShape, interpolationValue);
    
    EntityShape startEntity = (EntityShape)startShape;
    EntityShape endEntity = (EntityShape)endShape;
    boolean atStart = interpolationValue < 0.5;
    
    setConfidence(MathUtils.denormalize(interpolationValue, startEntity.getConfidence(), endEntity.getConfidence()));
    boolean startECV = startEntity.isConfidenceVisible();
    boolean endECV = endEntity.isConfidenceVisible();
    // While confidence is appearing or vanishing, the spinner stays hidden but its space grows or
    // shrinks. Appearing at t = 0.3 reserves 30% of the strip; vanishing at t = 0.3 reserves 70%.
    // At t = 1 the end state is applied exactly.
    if (startECV != endECV && interpolationValue < 1) {
      setConfidenceVisible(false);
      if (endECV) {
        measurements.setConfidenceVisibleFraction(interpolationValue);
      } else {
        measurements.setConfidenceVisibleFraction(1.0 - interpolationValue);
      }
    } else {
      setConfidenceVisible(endECV);
      measurements.setConfidenceVisibleFraction(endECV ? 1.0 : 0);
    }
    
    setCompletion(MathUtils.denormalize(interpolationValue, startEntity.getCompletion(), endEntity.getCompletion()));
    boolean startCV = startEntity.isProjectMgmtVisible();
    boolean endCV = endEntity.isProjectMgmtVisible();
    double projectMgmtOpacity = 1.0;
    // Project management stays visible throughout a change so its text can fade. Its opacity and
    // reserved fraction both equal t when it is appearing and 1 - t when it is vanishing.
    if (startCV != endCV && interpolationValue < 1) {
      setProjectMgmtVisible(true);
      if (endCV) {
        projectMgmtOpacity = interpolationValue;
        measurements.setProjectMgmtVisibleFraction(interpolationValue);
      } else {
        projectMgmtOpacity = 1.0 - interpolationValue;
        measurements.setProjectMgmtVisibleFraction(1.0 - interpolationValue);
      }
    } else {
      setProjectMgmtVisible(endCV);
      measurements.setProjectMgmtVisibleFraction(endCV ? 1.0 : 0);
    }
    setProjectMgmtOpacity(projectMgmtOpacity);
    
    EntityClass startClass = startEntity.getEntityClass();
    EntityClass endClass = endEntity.getEntityClass();
    // Assigned directly rather than through setEntityClass, which would call
    // updateEntityClassAttributes and overwrite the blended colors set below.
    this.entityClass = atStart ? startClass : endClass;
    ColorRGB startBack = startEntity.classBackgroundColor;
    ColorRGB endBack = endEntity.classBackgroundColor;
    setClassBackgroundColor(startBack.interpolate(endBack, interpolationValue));
    String startName = startEntity.className;
    String endName = endEntity.className;
    // Text colors are derived from each background's label color instead of the shapes' stored
    // class text colors, so the name stays readable on the blended background.
    ColorRGB startText = startBack.labelColor(FLApplication.myApp().GAMMA_PLATFORM);
    ColorRGB endText = endBack.labelColor(FLApplication.myApp().GAMMA_PLATFORM);
    ColorRGB interpol = startText.interpolate(endText, interpolationValue);
    // When the class name changes, the text color is blended toward clear by sawtoothUpThenDown
    // while the name itself switches at t = 0.5. When the name is the same, the plain blended
    // color is used.
    if (different(startName, endName)) {
      setClassTextColor(ColorRGB.interpolate(interpol, ColorRGB.CLEAR, GeometryUtils.sawtoothUpThenDown(interpolationValue)));
    } else {
      setClassTextColor(interpol);
    }
    setClassName(atStart ? startName : endName);
    double startShowNameFraction = startEntity.getShowNameFraction();
    // Linear blend: fractions of 0 and 1 at t = 0.25 give 0.25. setShowNameFraction then scales
    // the band when no ID is shown and tints the fill.
    setShowNameFraction(startShowNameFraction + interpolationValue * (endEntity.getShowNameFraction() - startShowNameFraction));
    setTitleTextColor(ColorRGB.interpolate(startEntity.getTitleTextColor(), endEntity.getTitleTextColor(), interpolationValue));
    setDateErrorTextColor(ColorRGB.interpolate(startEntity.getDateErrorTextColor(), endEntity.getDateErrorTextColor(), interpolationValue));

    int startEntityID = startEntity.getEntityID();
    int endEntityID = endEntity.getEntityID();
    setEntityID(atStart ? startEntityID : endEntityID);
    // An ID number that appears or disappears fades from or to clear using the class text color.
    // When both shapes or neither have an ID, the color set by setClassTextColor stays.
    if (startEntityID == 0 && endEntityID != 0) {
      setEntityIDTextColor(ColorRGB.interpolate(ColorRGB.CLEAR, classTextColor, interpolationValue));
    } else if (startEntityID != 0 && endEntityID == 0) {
      setEntityIDTextColor(ColorRGB.interpolate(classTextColor, ColorRGB.CLEAR, interpolationValue));
    }

    Symbol startSymbol = startEntity.symbol;
    Symbol endSymbol = endEntity.symbol;
    boolean startSymbolVisible = startEntity.isSymbolVisible();
    boolean endSymbolVisible = endEntity.isSymbolVisible();
    // Symbol space grows with t when a symbol appears and shrinks with 1 - t when one disappears.
    if (startSymbolVisible != endSymbolVisible && interpolationValue < 1) {
      measurements.setSymbolVisibleFraction(endSymbolVisible ? interpolationValue : 1.0 - interpolationValue);
    } else {
      measurements.setSymbolVisibleFraction(endSymbolVisible ? 1.0 : 0);
    }
    
    // Opacity cases for a symbol that changes before the end. If both symbols are visible, opacity
    // follows sawtoothDownThenUp and the shown symbol switches at t = 0.5. If only the end symbol
    // is visible, it fades in with t. If only the start symbol is visible, it fades out with 1 -
    // t. An unchanged symbol, or t = 1, shows the end symbol fully opaque.
    double symbolOpacity = 1.0;
    Symbol symbol = endSymbol;
    if (interpolationValue < 1) {
      if (different(startSymbol, endSymbol)) {
        if (startSymbolVisible && endSymbolVisible) {
          symbolOpacity = GeometryUtils.sawtoothDownThenUp(interpolationValue);
          symbol = atStart ? startSymbol : endSymbol;
        } else if (endSymbolVisible) {
          symbolOpacity = interpolationValue;
        } else {
          symbolOpacity = 1.0 - interpolationValue;
          symbol = startSymbol;
        }
      }
    }
    setSymbol(symbol);
    setSymbolOpacity(symbolOpacity);
    
    SortedMap<String, Object> startuserDefinedAttributes = startEntity.getuserDefinedAttributes();
    SortedMap<String, Object> endEntityUserDefinedAttributes = endEntity.getuserDefinedAttributes();
    boolean startUDAVisible = startEntity.isuserDefinedAttributesVisible();
    boolean endUDAVisible = endEntity.isuserDefinedAttributesVisible();
    double userDefinedAttributesOpacity = 1.0;
    
    // The attribute table uses the same scheme. Differing tables that are both visible use
    // sawtoothDownThenUp, with the table switching at t = 0.5. A table that appears fades in with
    // t and is visible once t > 0. A table that vanishes keeps the start map and fades out with 1
    // - t. Equal tables take the end shape's visibility directly.
    if (interpolationValue < 1 && different(startuserDefinedAttributes, endEntityUserDefinedAttributes)) {
      if (startUDAVisible && endUDAVisible) {
        userDefinedAttributesOpacity = GeometryUtils.sawtoothDownThenUp(interpolationValue);
        endEntityUserDefinedAttributes = atStart ? startuserDefinedAttributes : endEntityUserDefinedAttributes;
        setUserDefinedAttributesVisible(true);
      } else if (endUDAVisible) {
        userDefinedAttributesOpacity = interpolationValue;
        setUserDefinedAttributesVisible(interpolationValue > 0);
      } else {
        userDefinedAttributesOpacity = 1.0 - interpolationValue;
        setUserDefinedAttributesVisible(interpolationValue < 1);
        endEntityUserDefinedAttributes = startuserDefinedAttributes;
      }
    } else {
      setUserDefinedAttributesVisible(endUDAVisible);
    }

    // Reserved table space follows the same rule as the symbol: t when appearing, 1 - t when
    // vanishing, and the end state otherwise.
    if (startUDAVisible != endUDAVisible && interpolationValue < 1) {
      measurements.setUDAVisibleFraction(endUDAVisible ? interpolationValue : 1.0 - interpolationValue);
    } else {
      measurements.setUDAVisibleFraction(endUDAVisible ? 1.0 : 0);
    }
    
    setUserDefinedAttributes(endEntityUserDefinedAttributes);
    setUserDefinedAttributesOpacity(userDefinedAttributesOpacity);
    setUserDefinedAttributesTextColor(startEntity.getUserDefinedAttributesTextColor().interpolate(endEntity.getUserDefinedAttributesTextColor(), interpolationValue));
    setUserDefinedAttributesGridColor(startEntity.getUserDefinedAttributesGridColor().interpolate(endEntity.getUserDefinedAttributesGridColor(), interpolationValue));
    setUserDefinedAttributesFillColor(startEntity.getUserDefinedAttributesFillColor().interpolate(endEntity.getUserDefinedAttributesFillColor(), interpolationValue));
    
    // Fonts cannot be blended, so they switch at the halfway point.
    setTitleFontSpec(atStart ? startEntity.getTitleFontSpec() : endEntity.getTitleFontSpec());
    setClassFontSpec(atStart ? startEntity.getClassFontSpec() : endEntity.getClassFontSpec());
    setDateFontSpec(atStart ? startEntity.getDateFontSpec() : endEntity.getDateFontSpec());

    // Project management values also switch at the halfway point, so the text jumps once instead
    // of showing mixed dates.
    setStartDate(atStart ? startEntity.getStartDate() : endEntity.getStartDate());
    setStartTime(atStart ? startEntity.getStartTime() : endEntity.getStartTime());
    setPreferStartDate(atStart ? startEntity.getPreferStartDate() : endEntity.getPreferStartDate());
    setEndDate(atStart ? startEntity.getEndDate() : endEntity.getEndDate());
    setEndTime(atStart ? startEntity.getEndTime() : endEntity.getEndTime());
    setPreferEndDate(atStart ? startEntity.getPreferEndDate() : endEntity.getPreferEndDate());
    setPreferDateError(atStart ? startEntity.getPreferDateError() : endEntity.getPreferDateError());
    setEffort(atStart ? startEntity.getEffort() : endEntity.getEffort());
    setDuration(atStart ? startEntity.getDuration() : endEntity.getDuration());
    setAssignment(atStart ? startEntity.getAssignment() : endEntity.getAssignment());
    
    setCriticalPathVisible(atStart ? startEntity.isCriticalPathVisible() : endEntity.isCriticalPathVisible());
    setCriticalPath(atStart ? startEntity.isCriticalPath() : endEntity.isCriticalPath());
    
    setProjMgmtFlags(atStart ? startEntity.getProjMgmtFlags() : endEntity.getProjMgmtFlags());
    setResourceString(atStart ? startEntity.getResourceString() : endEntity.getResourceString());
    
    setCompletionSpinnerEnabled(atStart ? startEntity.isCompletionSpinnerEnabled() : endEntity.isCompletionSpinnerEnabled());
    
    // The aspect ratio is blended, so the title wraps gradually toward the end shape's width.
    setAspectRatio(MathUtils.denormalize(interpolationValue, startEntity.getAspectRatio(), endEntity.getAspectRatio()));
  }
  
  /**
   * Measures the size a document entity would need without building a shape, gathering the same
   * inputs that syncToAttributes uses.
   */
  public static Delta2 premeasure(FLDocument doc, EID entityID) {
    // This component only supplies the font render context for measuring.
    JComponent focusComponent = doc.myDocumentController().myWindow().internalGetGraphComponent();
    String title = doc.titleForElement(entityID);
    Symbol symbol = doc.inheritedSymbolForElement(entityID);
    boolean includeConfidence = doc.isConfidenceVisible();
    boolean includeProjectMgmt = doc.isProjectManagementVisible();
    boolean includeUserDefinedAttributes = doc.isUserDefinedAttributesVisible(entityID);
    String className = EntityClass.getName(doc.getEntityClass(entityID));
    Object effort = doc.getEffort(entityID);
    // A null effort counts as not a milestone here, whereas effortIsZero treats null as zero.
    boolean isZeroEffort = (effort != null) ? effortIsZero(effort) : false;
    Resource[] resources = doc.getResources(entityID);
    double[] units = null;
    double utilization = 1.0;
    int entityIDNumber = doc.isEntityIDVisible() ? doc.typeIDForElement(entityID) : 0;
    SortedMap<String, Object> userDefinedAttributes = doc.isUserDefinedAttributesVisible(entityID) 
    																								? doc.getUserDefinedAttributesNoPrefix(entityID)
    																								: null;
    
    // An empty array is turned into null, so no resource line is reserved.
    if (resources != null && resources.length == 0) {
      resources = null;
    }
    if (resources != null) {
      units = new double[resources.length];
      int i = 0;
      for (Resource res : resources) {
        units[i++] = doc.getResourceUnits(entityID, res.getResourceID());
      }
    }
    // The utilization object is expected to be a Double.
    if (doc.getUtilization(entityID) != null) {
      utilization = (Double)doc.getUtilization(entityID);
    }
    GraphFontSpec titleFont = doc.getEntityTitleFont();
    GraphFontSpec classFont = doc.getEntityClassFont();
    GraphFontSpec dateFont = doc.getProjectManagementFont();
    double aspectRatio = doc.getTitleWidth();
    int projMgmtFlags = doc.getProjectManagementShown();
    return premeasure(focusComponent,
		                  title,
		                  symbol,
                      entityIDNumber,
                      className,
		                  (includeConfidence ? 1.0 : 0.0),
		                  (includeProjectMgmt ? 1.0 : 0.0),
		                  (includeUserDefinedAttributes ? 1.0 : 0.0),
		                  isZeroEffort,
		                  resources,
		                  units,
		                  utilization,
		                  userDefinedAttributes,
		                  titleFont,
		                  classFont,
		                  dateFont,
		                  aspectRatio,
		                  projMgmtFlags);
  }

  /**
   * Shared sizing path for both the document case and the preview case. Building the Measurements
   * with a null frame computes only sizes, not frames.
   */
  private static Delta2 premeasure(JComponent focusComponent,
                                   String title,
                                   Symbol symbol,
                                   int entityID,
                                   String className,
                                   double confidenceVisibleFraction,
                                   double projectMgmtVisibleFraction,
                                   double userDefinedAttributesVisibleFraction,
                                   boolean isMilestone,
                                   Object resources,
                                   double[] resourceUnits,
                                   double utilization,
                                   SortedMap<String, Object> userDefinedAttributes,
                                   GraphFontSpec titleFontSpec,
                                   GraphFontSpec classFontSpec,
                                   GraphFontSpec dateFontSpec,
                                   double aspectRatio,
                                   int projMgmtFlags) {
    // Resources may already be a string, as for preview shapes, or an array that is formatted the
    // same way as the live shape's resource text.
    String resourceString = (resources instanceof String) ? (String)resources : resourcesAsString(resources, resourceUnits, utilization);
    
    Measurements measurements = new Measurements(focusComponent,
                                                 title,
                                                 symbol,
                                                 entityID,
                                                 className,
                                                 confidenceVisibleFraction,
                                                 projectMgmtVisibleFraction,
                                                 userDefinedAttributesVisibleFraction,
                                                 isMilestone,
                                                 resourceString,
                                                 userDefinedAttributes,
                                                 titleFontSpec,
                                                 classFontSpec,
                                                 dateFontSpec,
                                                 aspectRatio,
                                                 projMgmtFlags,
                                                 null);
    return measurements.getSize();
	}
	
	/**
	 * Fills the rounded body through the superclass, then paints the class band over its top when
	 * the band is at least partly shown.
	 */
	@Override public void drawFill(Graphics2D context, boolean enabled) {
		super.drawFill(context, enabled);
    
    if (measurements.getShowNameFraction() > 0) {
      Rect2 r = measurements.getClassBackgroundFrame();
  		AWT.setColor(context, applyHighlightColor(EntityClass.getBackgroundColor(classBackgroundColor)));
  		r = r.inset(CLASS_AREA_FILL_OUTSET).integral();
  		
      // Enabled drawing intersects the band rectangle with the outline as an Area. The other path
      // clips to the outline instead and restores the previous clip after filling. Both keep the
      // band inside the rounded corners.
      if (enabled) {
        // Fill the class area intersected with the outline shape
        Area area1 = new Area(new java.awt.geom.Rectangle2D.Double(r.origin.x, r.origin.y, r.size.dx, r.size.dy));
        Area area2 = new Area(outlineShape());
        area1.intersect(area2);
        context.fill(area1);
      } else {
        Shape priorClip = context.getClip();
        context.clip(outlineShape());
        java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Double(r.origin.x, r.origin.y, r.size.dx, r.size.dy);
        context.fill(rect);
        context.setClip(priorClip);
      }
    }
	}
	
	/**
	 * Draws the symbol and title inside the title frame, then the class name and the ID number in
	 * the class band.
	 */
	@Override public void drawLabel(Graphics2D context, boolean enabled) {
    AutoLayout layout = measurements.getTitleLayout();
    Rect2 r = measurements.getTitleTextBounds();

    Rect2 titleFrame = measurements.getTitleFrame();
    Rect2 symbolFrame = measurements.getSymbolFrame();
    // Clipping to the title frame keeps long text and large symbols from spilling over the band or
    // the controls; the disposer restores the clip in the finally clause.
    Disposer disposer = AWT.saveClip(context, titleFrame);
    try {
      if (isSymbolVisible()) {
        Symbol symbol = getSymbol();
        // SVG and bitmap symbols are also clipped to their own symbol frame while they draw; the
        // previous clip is restored straight after.
        boolean useSemiTransparentPNG = symbol.getSymbolGenerator() instanceof SVGSymbolGenerator ||
                                        symbol.getSymbolGenerator() instanceof BitmapSymbolGenerator;
        Shape priorClip = useSemiTransparentPNG ? context.getClip() : null;
        if (useSemiTransparentPNG) {context.clip(symbolFrame.asRectangle());}
        
        getSymbol().draw(context, measurements.getSymbolPoint(), SYMBOL_SCALE, symbolOpacity);

        if (useSemiTransparentPNG) {context.setClip(priorClip);}
      }

      AWT.setColor(context, getTitleTextColor());
  		if (isSymbolVisible()) {
  			layout.drawLeftJustified(context, r.origin);
  		} else {
  		  layout.drawCenterJustified(context, r.origin);
  		}
    } finally {
      Disposer.dispose(disposer);
    }
		
    double fraction = measurements.getShowNameFraction();
    if (fraction > 0) {
      // The class name falls back to black when there is no text color. While the band is partly
      // shown, its alpha equals showNameFraction, so at 0.4 it is drawn at 40% opacity.
      ColorRGB color = (classTextColor != null) ? classTextColor : ColorRGB.BLACK;
      if (fraction < 1) {
        color = color.setA(fraction);
      }
      AWT.setColor(context, color);
  		context.setFont(measurements.getEntityClassNameFont());
  		Point2 classNamePoint = measurements.getClassNamePosition();
      context.drawString(EntityClass.getName(className), (float)classNamePoint.x, (float)classNamePoint.y);
    }

    // The ID number uses the class name font and sits at the right end of the class name frame.
    if (entityID != 0) {
      AWT.setColor(context, (entityIDTextColor != null) ? entityIDTextColor : ColorRGB.BLACK);
  		context.setFont(measurements.getEntityClassNameFont());
      Point2 entityIDTextPoint = measurements.getEntityIDTextPosition();
      context.drawString(String.format("%d", entityID), (float)entityIDTextPoint.x, (float)entityIDTextPoint.y);
    }
	}
	
  /**
   * Also sets the ID number color, so both share one color; setInterpolation may then override the
   * ID color during a fade.
   */
  public boolean setClassTextColor(ColorRGB color) {
    boolean changed = false;
    
    if (different(color, classTextColor)) {
      classTextColor = color;
      entityIDTextColor = color;
      invalidateCachedImage();
      changed = true;
    }
    
    return changed;
  }
  
  public ColorRGB getTitleTextColor() {
    return measurements.getTitleTextColor();
  }
  
  public boolean setTitleTextColor(ColorRGB color) {
    boolean changed = false;
    if (different(getTitleTextColor(), color)) {
      measurements.setTitleTextColor(color);
      invalidateCachedImage();
      changed = true;
    }
    return changed;
  }
  
  public ColorRGB getDateErrorTextColor() {
    return dateErrorTextColor;
  }
  
  public boolean setDateErrorTextColor(ColorRGB color) {
    boolean changed = false;
    if (different(getDateErrorTextColor(), color)) {
      dateErrorTextColor = color;
      invalidateCachedImage();
      changed = true;
    }
    return changed;
  }
  
  /**
   * Picks the dark error color on bright class backgrounds and the bright one on dark backgrounds,
   * judged with the platform gamma.
   */
  private ColorRGB calcDateErrorTextColor(EntityClass entityClass) {
    return EntityClass.getBackgroundColor(entityClass).isBrightColor(FLApplication.myApp().GAMMA_PLATFORM) 
      ? DARK_DATE_ERROR_COLOR 
      : BRIGHT_DATE_ERROR_COLOR;
  }
  
  public boolean setEntityIDTextColor(ColorRGB color) {
    boolean changed = false;
    if (different(color, entityIDTextColor)) {
      entityIDTextColor = color;
      invalidateCachedImage();
      changed = true;
    }
    return changed;
  }
  
  /**
   * Compares with equals on the stored spec, which is never null because Measurements replaces
   * null specs with defaults.
   */
  public boolean setTitleFontSpec(GraphFontSpec fontSpec) {
    boolean changed = false;
    
    if (!measurements.getTitleFontSpec().equals(fontSpec)) {
      measurements.setTitleFontSpec(fontSpec);
      invalidateCache();
      changed = true;
    }
    return changed;
  }

  public boolean setClassFontSpec(GraphFontSpec fontSpec) {
    boolean changed = false;
    
    if (!measurements.getClassFontSpec().equals(fontSpec)) {
      measurements.setClassFontSpec(fontSpec);
      invalidateCache();
      changed = true;
    }
    return changed;
  }

  public boolean setDateFontSpec(GraphFontSpec fontSpec) {
    boolean changed = false;
    
    if (!measurements.getDateFontSpec().equals(fontSpec)) {
      measurements.setDateFontSpec(fontSpec);
      invalidateCache();
      changed = true;
    }
    return changed;
  }

  public boolean setAspectRatio(double aspectRatio) {
    boolean changed = false;
    
    if (measurements.getAspectRatio() != aspectRatio) {
      measurements.setAspectRatio(aspectRatio);
      invalidateCache();
      changed = true;
    }
    return changed;
  }

  /**
   * Measurements re-measures the class band, which also invalidates the title layout.
   */
  public boolean setClassName(String name) {
    boolean changed = false;
    
    if (different(name, className)) {
      className = name;
      measurements.setEntityClassName(name);
      invalidateCache();
      changed = true;
    }
    return changed;
  }
  
  public boolean setClassBackgroundColor(ColorRGB color) {
    boolean changed = false;
    
    if (different(color, classBackgroundColor)) {
      classBackgroundColor = color;
      invalidateCachedImage();
      changed = true;
    }
    return changed;
  }
  
  public Rect2 getClassBackgroundFrame() {
    return measurements.getClassBackgroundFrame();
  }
	
  /**
   * Reports a hit on the shape itself, or on a predecessor or successor strip within 10 units
   * outside the frame along the layout's flow direction. In a top-to-bottom layout, a point above
   * the frame and within its x range is "predecessor" and one below it is "successor". Points
   * beside the frame set no part and return false.
   */
  @Override public boolean isPartHitByPoint(Point2 point) {
  	lastPart = null;
  	if (isHitByPoint(point)) {
  		return true;
  		
  	} else if (distanceFromPoint(point) <= 10.0) {
  	  
      LayoutEngine.Orientation orientation = document.getOrientation();
      Rect2 frame = frame();

      switch (orientation) {
        case TOP_TO_BOTTOM:
          if ((frame.xMin() <= point.x) && (point.x <= frame.xMax())) {
            if (point.y < frame.yMin()) {
              lastPart = "predecessor";
            } else if (point.y > frame.yMax()) {
              lastPart = "successor";
            }
          }
          break;
        case BOTTOM_TO_TOP:
          if ((frame.xMin() <= point.x) && (point.x <= frame.xMax())) {
            if (point.y < frame.yMin()) {
              lastPart = "successor";
            } else if (point.y > frame.yMax()) {
              lastPart = "predecessor";
            }
          }
          break;
        case LEFT_TO_RIGHT:
        // The radial orientations use the same horizontal rule as left to right.
        case INNER_TO_OUTER:
        case OUTER_TO_INNER:
          if ((frame.yMin() <= point.y) && (point.y <= frame.yMax())) {
            if (point.x < frame.xMin()) {
              lastPart = "predecessor";
            } else if (point.x > frame.xMax()) {
              lastPart = "successor";
            }
          }
          break;
        case RIGHT_TO_LEFT:
          if ((frame.yMin() <= point.y) && (point.y <= frame.yMax())) {
            if (point.x < frame.xMin()) {
              lastPart = "successor";
            } else if (point.x > frame.xMax()) {
              lastPart = "predecessor";
            }
          }
          break;
      }
      
      return lastPart != null;
      
  	} else {
  		return false;
  	}
  }
  
  @Override public String lastPartHit() {
  	return lastPart;
  }
  
  /**
   * The part area extends 10 units beyond the frame on every side, matching the distance test in
   * isPartHitByPoint.
   */
  @Override protected Rect2 generatePartFrame() {
  	return frame().inset(-10.0);
  }

  /**
   * Builds the rounded 10-unit strip for the current part, on the side that isPartHitByPoint
   * assigns to that part for the orientation; part() must not be null.
   */
  @Override public Shape generatePartShape() {
    LayoutEngine.Orientation orientation = document.getOrientation();
    String part = part();
    Rect2 frame = frame();
    Rect2 partRect = null;
    boolean partIsSuccessor = part.equals("successor");
    
    switch (orientation) {
      case LEFT_TO_RIGHT:
      case INNER_TO_OUTER:
      case OUTER_TO_INNER:
        if (partIsSuccessor) {
          partRect =  new Rect2(frame.xMax(), frame.yMin(), 10.0, frame.height());
        } else {
          partRect =  new Rect2(frame.xMin() - 10.0, frame.yMin(), 10.0, frame.height());
        }
        break;
      case BOTTOM_TO_TOP:
        if (partIsSuccessor) {
          partRect =  new Rect2(frame.xMin(), frame.yMin() - 10.0, frame.width(), 10.0);
        } else {
          partRect =  new Rect2(frame.xMin(), frame.yMax(), frame.width(), 10.0);
        }
        break;
      case RIGHT_TO_LEFT:
        if (partIsSuccessor) {
          partRect =  new Rect2(frame.xMin() - 10.0, frame.yMin(), 10.0, frame.height());
        } else {
          partRect =  new Rect2(frame.xMax(), frame.yMin(), 10.0, frame.height());
        }
        break;
      case TOP_TO_BOTTOM:
        if (partIsSuccessor) {
          partRect =  new Rect2(frame.xMin(), frame.yMax(), frame.width(), 10.0);
        } else {
          partRect =  new Rect2(frame.xMin(), frame.yMin() - 10.0, frame.width(), 10.0);
        }
        break;
    }
    
    return AWT.roundRectangleShape(partRect, CORNER_RADIUS);
  }

  /**
   * Returns a tooltip only for edge cap shapes, and null for any other shape.
   */
  public static String hoistEdgeCapTooltip(AbstractShape shape) {
    if (shape instanceof EntityEdgeCapShape) {
      return ((EntityEdgeCapShape)shape).getTooltip();
    } else {
      return null;
    }
  }
  
  public static GraphFontSpec getDefaultTitleFont() {
    return Measurements.DEFAULT_TITLE_FONT;
  }
  
  public static GraphFontSpec getDefaultClassFont() {
    return Measurements.DEFAULT_CLASS_FONT;
  }
  
  public static GraphFontSpec getDefaultDateFont() {
    return Measurements.DEFAULT_DATE_FONT; 
  }
  
  
  /* SPINNER PRESS HANDLERS */
  
  private class EntityConfidenceSpinnerPressHandler extends SpinnerPressHandler {
    /**
     * Posted after the overlay commits, so listeners learn that the document's confidence changed.
     */
    private Runnable postOp = new Runnable() {
      @Override public void run() {
        NotificationCenter.defaultCenter().postNotification(new Notification("CONFIDENCE_CHANGED", EntityShape.this.document));
      }
    };
    
    /**
     * Spinner drags map to values from 0 to 1; the spinner's viewport frame is captured when the
     * handler is built.
     */
    public EntityConfidenceSpinnerPressHandler(GestureManager gestureManager, Point2 clickPointViewport, int button) {
      super(gestureManager,
            clickPointViewport,
            button,
            EntityShape.this.confidenceSpinner,
            EntityShape.this.canvas.convertUserToViewport(EntityShape.this.confidenceSpinnerFrame()),
            0.0,
            1.0,
            CONSTRAIN_QUANTA);
    }
    
    /**
     * Selects the entity and opens an overlay named for the edit, so drag updates can be committed
     * or rolled back as one change; overlay failures are only printed.
     */
    @Override protected void begin() {
      EntityShape.this.document.setSelection((EID)EntityShape.this.key());
      try {
        EntityShape.this.document.beginOverlay((EID)EntityShape.this.key(), FLRes.r.get("fl.edit.confidence"));
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
    
    /**
     * Repaints only the spinner's area, rounded to whole pixels.
     */
    @Override protected void spinnerNeedsRedraw() {
      EntityShape.this.canvas.repaint(EntityShape.this.confidenceSpinnerFrame().integral().asRect2i());
    }
    
    /**
     * Each drag value becomes a FuzzyBoolean written into the open overlay rather than into the
     * document itself.
     */
    @Override protected void setOutputValue(double value) {
      FuzzyBoolean confidence = FuzzyBoolean.getInstance(value);
      try {
        EntityShape.this.document.setConfidenceOverlay((EID)EntityShape.this.key(), confidence);
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
    
    /**
     * Drops the overlay values written since begin.
     */
    @Override protected void rollback() {
      try {
        EntityShape.this.document.rollbackOverlay();
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
    
    /**
     * postOp is passed to commitOverlay and then also run directly, so the notification is posted
     * from here whatever commitOverlay does with it.
     */
    @Override protected void commit() {
      try {
        EntityShape.this.document.commitOverlay(postOp);
        postOp.run();
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Follows the same begin, update, commit or rollback protocol as the confidence handler, but
   * edits completion and posts a project management change notification.
   */
  private class EntityCompletionSpinnerPressHandler extends SpinnerPressHandler {
    private Runnable postOp = new Runnable() {
      @Override public void run() {
        NotificationCenter.defaultCenter().postNotification(new Notification("PROJECT_MANAGEMENT_CHANGED", EntityShape.this.document));
      }
    };
    
    public EntityCompletionSpinnerPressHandler(GestureManager gestureManager, Point2 clickPointViewport, int button) {
      super(gestureManager,
            clickPointViewport,
            button,
            EntityShape.this.completionSpinner,
            EntityShape.this.canvas.convertUserToViewport(EntityShape.this.completionSpinnerFrame()),
            0.0,
            1.0,
            CONSTRAIN_QUANTA);
    }
    
    @Override protected void begin() {
      EntityShape.this.document.setSelection((EID)EntityShape.this.key());
      try {
        EntityShape.this.document.beginOverlay((EID)EntityShape.this.key(), FLRes.r.get("fl.edit.completion"));
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
    
    @Override protected void spinnerNeedsRedraw() {
      EntityShape.this.canvas.repaint(EntityShape.this.completionSpinnerFrame().integral().asRect2i());
    }
    
    /**
     * Completion is written as the raw value, with no FuzzyBoolean conversion.
     */
    @Override protected void setOutputValue(double value) {
      try {
        EntityShape.this.document.setCompletionOverlay((EID)EntityShape.this.key(), value);
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
    
    @Override protected void rollback() {
      try {
        EntityShape.this.document.rollbackOverlay();
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
    
    @Override protected void commit() {
      try {
        EntityShape.this.document.commitOverlay(postOp);
        postOp.run();
      } catch (OverlayException e) {
        e.printStackTrace();
      }
    }
  }
  
  
  /* MEASUREMENTS
   *  
   * Convenience class that handles memoizing geometry for the entity.
   */
  
  private static class Measurements {
    /**
     * Smallest class band size, applied before the band is scaled by showNameFraction.
     */
    private static final Delta2 CLASS_AREA_MIN_SIZE = new Delta2(15, 15);
    /**
     * Padding around the class name inside the band when no ID is shown; the negated copy grows
     * the name size out to the band size.
     */
    private static final Insets2 CLASS_NAME_INSETS = new Insets2(9, 3.5, 15, 2);
    private static final Insets2 CLASS_NAME_INSETS_NEG = CLASS_NAME_INSETS.negate();
    /**
     * Padding used when an ID number is shown; getClassNameFrame insets the band by it when the ID
     * is nonzero.
     */
    private static final Insets2 CLASS_NAME_ENTITY_ID_INSETS = new Insets2(9, 3.5, 9, 2);
    private static final Insets2 CLASS_NAME_ENTITY_ID_INSETS_NEG = CLASS_NAME_INSETS.negate();
    /**
     * Smallest title image requested from the pool.
     */
    private static final Delta2i MIN_IMAGE_SIZE = new Delta2i(20, 20);
    private static final double COMPLETION_SPINNER_SPACING = 4;
    /**
     * Vertical gap counted between the project management text and the spinner row when the
     * controls strip is sized.
     */
    private static final double PROJECT_MANAGEMENT_SPACING = 2 * 4;
    private static final double UDA_SPACING = 4;
    /**
     * Space between the class name and the ID number, counted in the band width.
     */
    private static final double ENTITY_ID_SPACING = 24.0;
    
    /**
     * Size 0 means automatic sizing: validateTitleLayoutBasis then uses
     * BasicFontSizeFunctor.DEFAULT instead of a fixed size.
     */
    public static final GraphFontSpec DEFAULT_TITLE_FONT = new GraphFontSpec("SansSerif", Font.PLAIN, 0);
    public static final GraphFontSpec DEFAULT_CLASS_FONT = new GraphFontSpec("SansSerif", Font.BOLD, 11);
    public static final GraphFontSpec DEFAULT_DATE_FONT = new GraphFontSpec("SansSerif", Font.PLAIN, 11);
    
    private FontRenderContext fontRenderContext;
    private double entityClassNameFontHeight;
    private double entityClassNameCapHeight;
    
    /**
     * The validity flags form a chain. A new title font spec clears the layout basis, which clears
     * the title layout. Class name and symbol changes clear the title layout or the measurements,
     * and clearing the measurements also clears every cached frame.
     */
    private boolean classNameLayoutValid;
    private Delta2 classNameSize;
    private Delta2 classBackgroundSize;
    
    private Delta2 entityIDTextSize;
    
    private boolean titleLayoutValid;
    private boolean titleLayoutBasisValid;
    private AutoLayout titleLayout;
    private RBufferedImage titleImage;
    private String title;
    private Delta2 titleAreaSize;
    private GraphFontSpec titleFontSpec;
    private ColorRGB titleTextColor = ColorRGB.BLACK;
    private Font titleFont;
    private GraphFontSpec classFontSpec;
    private Font classFont;
    private GraphFontSpec dateFontSpec;
    private Font dateFont;
    private Font preferDateFont;
    private double aspectRatio = 1.0;

    /**
     * The band is fully shown by default; values below 1 shrink the band when there is no ID
     * number.
     */
    private double showNameFraction = 1.0;
    /**
     * How far the title text moves right to make room for the symbol, from 0 to 1.
     */
    private double symbolVisibleFraction;
    
    private boolean symbolLayoutValid;
    private RBufferedImage symbolImage;
    private Symbol symbol;
    private Delta2 symbolAreaSize;
    
    private SortedMap<String, Object> userDefinedAttributes;
    
    private boolean isMilestone;
    private String entityClassName;
    private int entityID;

    private double confidenceVisibleFraction;
    
    private double projectMgmtVisibleFraction;
    private int projMgmtFlags;
    private String resourceString;
    
    private double udaVisibleFraction;
    
    private boolean measurementsValid;
    private Delta2 controlsAreaSize;
    private Delta2 projectMgmtAreaSize;
    private Delta2 udaAreaSize;
    private Delta2 size;

    /**
     * Null for instances built by premeasure; the frame getters need it to be set.
     */
    private Rect2 frame;
    
    private Rect2 classBackgroundFrame;
    private Rect2 classNameFrame;
    private Point2 classNamePosition;
    private Point2 entityIDTextPosition;
    private Rect2 entityIDTextFrame;
    private Rect2 titleFrame;
    private Rect2 titleTextBounds;
    private Rect2 controlsFrame;
    private Rect2 bottomFrame;

    private Rect2 projectManagementFrame;
    
    private Rect2 startDateFrame;
    private Rect2 endDateFrame;
    private Rect2 resourceFrame;

    private Rect2 udaFrame;
    private KeyValueTableDisplay udaDisplay;
    
    // Shared static variables:
    private static Delta2 maxProjectMgmtAreaSizes[];
    /**
     * Shared by every Measurements. The values are computed once, on first use, from the bold date
     * font of whichever instance asks first, and are sized for one to five lines.
     */
    private static double projectMgmtTextLeading;
    private static double projectMgmtTextHeight;
    private static double projectMgmtTextWidth;
    
    /**
     * Sets every input through its setter, so each validity flag starts cleared and nothing is
     * measured until a getter asks. The component must return a Graphics from getGraphics, which
     * Swing does not do for a component that is not displayable.
     */
    public Measurements(JComponent comp,
												String initTitle,
												Symbol initSymbol,
												int entityID,
												String className,
												double confidenceVisibleFraction,
												double projectMgmtVisibleFraction,
												double userDefinedAttributesVisibleFraction,
												boolean isMilestone,
												String resourceString,
												SortedMap<String, Object> userDefinedAttributes,
												GraphFontSpec titleFontSpec,
												GraphFontSpec classFontSpec,
												GraphFontSpec dateFontSpec,
												double aspectRatio,
												int projMgmtFlags,
												Rect2 initFrame) {
      this.fontRenderContext = ((Graphics2D)comp.getGraphics()).getFontRenderContext();
      
      // Null specs fall back to the defaults, so later equals calls on the stored specs never see
      // null.
      setTitleFontSpec((titleFontSpec != null) ? titleFontSpec : DEFAULT_TITLE_FONT);
      setClassFontSpec((classFontSpec != null) ? classFontSpec : DEFAULT_CLASS_FONT);
      setDateFontSpec((dateFontSpec != null) ? dateFontSpec : DEFAULT_DATE_FONT);
      setAspectRatio(aspectRatio);
      setTitle(initTitle);
      setSymbol(initSymbol);
      setEntityID(entityID);
      setEntityClassName(className);
      setConfidenceVisibleFraction(confidenceVisibleFraction);
      setProjectMgmtVisibleFraction(projectMgmtVisibleFraction);
      setUDAVisibleFraction(userDefinedAttributesVisibleFraction);
      setIsMilestone(isMilestone);
      setResourceString(resourceString);
      setProjMgmtFlags(projMgmtFlags);
      setUserDefinedAttributes(userDefinedAttributes);
      
      // Premeasuring passes null and needs only getSize.
      if (initFrame != null) {
        setFrame(initFrame);
      }
    }
    
    /**
     * Clears every cached frame; each getter rebuilds its frame lazily from the current frame and
     * sizes.
     */
    public void invalidateFrames() {
      classBackgroundFrame = null;
      classNameFrame = null;
      classNamePosition = null;
      entityIDTextPosition = null;
      entityIDTextFrame = null;
      titleFrame = null;
      titleTextBounds = null;
      controlsFrame = null;
      bottomFrame = null;
      projectManagementFrame = null;
      startDateFrame = null;
      endDateFrame = null;
      resourceFrame = null;
      udaFrame = null;
    }
    
    /**
     * Every frame is derived from the sizes, so stale sizes clear the frames too.
     */
    public void invalidateMeasurements() {
      measurementsValid = false;
      invalidateFrames();
    }
    
    /**
     * Returns the image to the shared pool before dropping it, so the pool can reuse it.
     */
    public void invalidateTitleImage() {
      if (titleImage != null) {
        BufferedImagePool.defaultBufferedImagePool().release(titleImage);
        titleImage = null;
      }
    }
    
    public void invalidateSymbolImage() {
      if (symbolImage != null) {
        BufferedImagePool.defaultBufferedImagePool().release(symbolImage);
        symbolImage = null;
      }
    }
    
    /**
     * The title area feeds the total size, so a new layout also clears the measurements.
     */
    public void invalidateTitleLayout() {
      titleLayoutValid = false;
      invalidateTitleImage();
      invalidateMeasurements();
    }
    
    public void invalidateTitleLayoutBasis() {
      titleLayoutBasisValid = false;
      invalidateTitleLayout();
    }
    
    public void invalidateSymbolLayout() {
      symbolLayoutValid = false;
      invalidateSymbolImage();
      invalidateMeasurements();
    }
    
    /**
     * The title layout uses the class name width as its minimum, so a class name change also
     * re-lays out the title.
     */
    public void invalidateClassNameLayout() {
      classNameLayoutValid = false;
      invalidateTitleLayout();
    }
    
    /**
     * Clears only the two cached fonts; getDateFont and getPreferDateFont regenerate them on their
     * next use.
     */
    public void invalidateDateFonts() {
      dateFont = null;
      preferDateFont = null;
    }
    
    public GraphFontSpec getTitleFontSpec() {
      return titleFontSpec;
    }
    
    /**
     * For an automatic size (0), validates the layout and reports the derived font's size; if
     * there is no derived font, the spec is returned unchanged.
     */
    public GraphFontSpec getActualTitleFontSpec() {
      if (titleFontSpec.size != 0) {
        return titleFontSpec;
      } else {
        validateTitleLayout();
        Font font = getTitleLayout().getDerivedFont();
        if (font == null) {
          return titleFontSpec;
        } else {
          return new GraphFontSpec(titleFontSpec.family, titleFontSpec.style, font.getSize());
        }
      }
    }
    
    public void setTitleFontSpec(GraphFontSpec fontSpec) {
      if (different(titleFontSpec, fontSpec)) {
        this.titleFontSpec = fontSpec;
        invalidateTitleLayoutBasis();
      }
    }
    
    public ColorRGB getTitleTextColor() {
      return titleTextColor;
    }
    
    /**
     * The color affects only the rendered title image, not any size.
     */
    public void setTitleTextColor(ColorRGB titleTextColor) {
      if (different(this.titleTextColor, titleTextColor)) {
        this.titleTextColor = titleTextColor;
        invalidateTitleImage();
      }
    }
    
    public GraphFontSpec getClassFontSpec() {
      return classFontSpec;
    }
    
    public void setClassFontSpec(GraphFontSpec fontSpec) {
      if (different(classFontSpec, fontSpec)) {
        classFontSpec = fontSpec;
        invalidateClassNameLayout();
      }
    }
    
    public GraphFontSpec getDateFontSpec() {
      return dateFontSpec;
    }

    public void setDateFontSpec(GraphFontSpec fontSpec) {
      if (different(dateFontSpec, fontSpec)) {
        dateFontSpec = fontSpec;
        invalidateDateFonts();
      }
    }
    
    public double getAspectRatio() {
      return aspectRatio;
    }
    
    /**
     * The aspect ratio steers the title's wrapping width, so the title is laid out again.
     */
    public void setAspectRatio(double ratio) {
      if (aspectRatio != ratio) {
        aspectRatio = ratio;
        invalidateTitleLayout();
      }
    }
    
    public double getShowNameFraction() {
      return showNameFraction;
    }
    /**
     * The fraction scales the class band when no ID is shown, so it clears the class name layout.
     */
    public void setShowNameFraction(double fraction) {
      if (showNameFraction != fraction) {
        showNameFraction = fraction;
        invalidateClassNameLayout();
      }
    }
    
    public void setTitle(String title) {
      if (different(this.title, title)) {
        this.title = title;
        invalidateTitleLayout();
      }
    }
    
    /**
     * A new symbol changes both its own size and the title area that includes it.
     */
    public void setSymbol(Symbol symbol) {
      if (different(this.symbol, symbol)) {
        this.symbol = symbol;
        invalidateSymbolLayout();
        invalidateTitleLayout();
      }
    }
    
    public void setUserDefinedAttributes(SortedMap userDefinedAttributes) {
      if (different(this.userDefinedAttributes, userDefinedAttributes)) {
        this.userDefinedAttributes = userDefinedAttributes;
        invalidateMeasurements();
      }
    }

    /**
     * An ID number widens the band and changes its insets.
     */
    public void setEntityID(int entityID) {
      if (this.entityID != entityID) {
        this.entityID = entityID;
        invalidateClassNameLayout();
      }
    }
    
    public void setEntityClassName(String className) {
      if (different(entityClassName, className)) {
        entityClassName = className;
        invalidateClassNameLayout();
      }
    }
    
    /**
     * Visibility fractions affect only sizes, so they clear the measurements but keep the layouts.
     */
    public void setConfidenceVisibleFraction(double visibleFraction) {
      if (confidenceVisibleFraction != visibleFraction) {
        confidenceVisibleFraction = visibleFraction;
        invalidateMeasurements();
      }
    }

    public void setProjMgmtFlags(int projMgmtFlags) {
      if (this.projMgmtFlags != projMgmtFlags) {
        this.projMgmtFlags = projMgmtFlags;
        invalidateMeasurements();
      }
    }
    
    public void setProjectMgmtVisibleFraction(double newProjectMgmtVisibleFraction) {
      if (projectMgmtVisibleFraction != newProjectMgmtVisibleFraction) {
        projectMgmtVisibleFraction = newProjectMgmtVisibleFraction;
        invalidateMeasurements();
      }
    }

    public void setUDAVisibleFraction(double newUDAVisibleFraction) {
      if (udaVisibleFraction != newUDAVisibleFraction) {
        udaVisibleFraction = newUDAVisibleFraction;
        invalidateMeasurements();
      }
    }
    
    /**
     * A milestone reserves one date line instead of two.
     */
    public void setIsMilestone(boolean isMilestone) {
      if (this.isMilestone != isMilestone) {
        this.isMilestone = isMilestone;
        invalidateMeasurements();
      }
    }

    /**
     * The resource text can widen the project management area.
     */
    public void setResourceString(String resourceString) {
      if (different(this.resourceString, resourceString)) {
        this.resourceString = resourceString;
        invalidateMeasurements();
      }
    }
    
    public void setSymbolVisibleFraction(double newSymbolVisibleFraction) {
      if (symbolVisibleFraction != newSymbolVisibleFraction) {
        symbolVisibleFraction = newSymbolVisibleFraction;
        invalidateMeasurements();
      }
    }
    
    private Font getDateFont() {
      if (dateFont == null) {
      	dateFont = dateFontSpec.generateFont();
      }
      return dateFont;
    }
    
    private Font getPreferDateFont() {
      if (preferDateFont == null) {
      	preferDateFont = dateFontSpec.generateFontWithStyle(Font.BOLD);
      }
      return preferDateFont;
    }
    
    /**
     * Measures the class name in the class font, using cap height plus descent as its height, then
     * pads it out to the band size. With an ID, the width is 24 plus the name width plus the ID
     * width before padding. The band is at least 15 by 15; with no ID and a fraction below 1 it is
     * scaled, so a 15-by-15 band at 0.5 becomes 7.5 by 7.5.
     */
    private void validateClassNameLayout() {
      if (!classNameLayoutValid) {
        classFont = classFontSpec.generateFont();
        entityClassNameCapHeight = AWT.getUppercaseHeight(fontRenderContext, classFont);
        entityClassNameFontHeight = entityClassNameCapHeight + AWT.getDescent(fontRenderContext, classFont);
        String name = EntityClass.getName(entityClassName);
        classNameSize = AWT.getStringBounds(fontRenderContext, classFont, name).size.setDY(entityClassNameFontHeight);
        if (entityID != 0) {
          entityIDTextSize = AWT.getStringBounds(fontRenderContext, classFont, String.format("%d", entityID)).size.setDY(entityClassNameFontHeight);
          classBackgroundSize = classNameSize.setDX(ENTITY_ID_SPACING + classNameSize.dx + entityIDTextSize.dx).inset(CLASS_NAME_ENTITY_ID_INSETS_NEG);
        } else {
          entityIDTextSize = Delta2.ZERO;
          classBackgroundSize = classNameSize.inset(CLASS_NAME_INSETS_NEG);
        }
        classBackgroundSize = classBackgroundSize.clampGreaterEqual(CLASS_AREA_MIN_SIZE);
        if ((entityID == 0) && (showNameFraction < 1)) {
          classBackgroundSize = classBackgroundSize.multiply(showNameFraction);
        }
        classNameLayoutValid = true;
      }
    }
    
    /**
     * Builds the base font and the AutoLayout. A spec size of 0 lets the layout choose font sizes;
     * any other size is pinned by a FixedFontSizeFunctor. The first line is measured by its cap
     * height.
     */
    private void validateTitleLayoutBasis() {
      if (!titleLayoutBasisValid) {
        titleFont = titleFontSpec.generateFont(12);
        if (titleFontSpec.size == 0) {
          titleLayout = new AutoLayout(fontRenderContext, titleFont, BasicFontSizeFunctor.DEFAULT);
        } else {
          titleLayout = new AutoLayout(fontRenderContext, titleFont, new FixedFontSizeFunctor(titleFontSpec.size));
        }
        titleLayout.setFirstLineUsesCapHeight(true);
        titleLayoutBasisValid = true;
      }
    }
    
    /**
     * Lays out the title with the class name width as its minimum width and the given aspect
     * ratio, then adds the symbol beside it and the label margins around it. Text measuring 80 by
     * 30 next to a 32-by-32 symbol becomes 80 + 32 + 10 = 122 wide and 32 tall before the margins
     * are added.
     */
    private void validateTitleLayout() {
      if (!titleLayoutValid) {
        validateTitleLayoutBasis();
        validateClassNameLayout();
        validateSymbolLayout();
        titleAreaSize = titleLayout.layoutWithMinimum(title, classNameSize.dx, aspectRatio).size;
        if (isSymbolVisible()) {
          int gap = (title == null || title.length() == 0) ? 0 : SYMBOL_GAP;
          titleAreaSize = new Delta2(titleAreaSize.dx + symbolAreaSize.dx + gap, Math.max(titleAreaSize.dy, symbolAreaSize.dy));
        }
        titleAreaSize = titleAreaSize.inset(LABEL_AREA_MARGINS.negate());
        titleLayoutValid = true;
      }
    }

    /**
     * validateTitleLayout calls this on every layout, whether or not a symbol is visible.
     */
    private void validateSymbolLayout() {
      if (!symbolLayoutValid) {
    		symbolAreaSize = symbol.getSize(SYMBOL_SCALE);
    		symbolLayoutValid = true;
      }
    }

    /**
     * Renders the title into a pooled image at least 20 by 20, translated so the layout's bounds
     * start at the image origin, and justified the same way drawLabel justifies it.
     */
    private void validateTitleImage() {
      if (titleImage == null) {
        validateTitleLayout();
        validateSymbolLayout();
        Rect2i imageBounds = titleLayout.getBounds().integral().asRect2i();
        imageBounds = imageBounds.setSize(imageBounds.size.clampGreaterEqual(MIN_IMAGE_SIZE));
        titleImage = BufferedImagePool.defaultBufferedImagePool().acquire(imageBounds.size, imageBounds.size.multiply(1.5), 6);
        Graphics2D context = titleImage.getContext();
        AWT.setHighQualityRenderingHints(context);
        context.translate(-imageBounds.origin.x, -imageBounds.origin.y);
        context.setColor(titleTextColor.asColor());
        if (isSymbolVisible()) {
          titleLayout.drawLeftJustified(context, Point2.ZERO);
        } else {
          titleLayout.drawCenterJustified(context, Point2.ZERO);
        }
      }
    }

    /**
     * Renders the symbol into a pooled image, translated so its screen frame starts at the origin.
     */
    private void validateSymbolImage() {
      if (symbolImage == null) {
        validateSymbolLayout();
        Rect2i imageBounds = symbol.getScreenFrame(Point2.ZERO, SYMBOL_SCALE);
        symbolImage = BufferedImagePool.defaultBufferedImagePool().acquire(imageBounds.size, imageBounds.size.multiply(1.5), 6);
        Graphics2D context = symbolImage.getContext();
        AWT.setHighQualityRenderingHints(context);
        context.translate(-imageBounds.origin.x, -imageBounds.origin.y);
        symbol.draw(context, Point2.ZERO, 32);
      }
    }

    /**
     * Computes the total size from the band, the title area and the controls strip. The controls
     * strip holds the spinners, the project management text above them scaled by its fraction, and
     * the attribute table. The band and the controls strip are then widened to the final width.
     */
    private void validateMeasurements() {
      if (!measurementsValid) {
        validateTitleLayout();
        validateMaxProjectMgmtAreaSize();
        controlsAreaSize = Delta2.ZERO.interpolate(CONFIDENCE_AREA_SIZE, Math.max(confidenceVisibleFraction, projectMgmtVisibleFraction));

        // Flag bits: 1 = dates, 2 = effort, 4 = duration, 8 = resources
        int projMgmtLineIndex = ((projMgmtFlags & 1) != 0 ? (isMilestone ? 1 : 2) : 0)
                                + ((projMgmtFlags & 4) != 0 ? 1 : 0)
                                + ((projMgmtFlags & 2) != 0 ? 1 : 0)
                                - 1;
        // The line index is one less than the line count. Dates count 2, or 1 for a milestone;
        // duration and effort count 1 each; resources count 1 when there is text. Flags 15 on a
        // non-milestone with resources give 2 + 1 + 1 - 1 + 1 = 4, the last table row, while flags
        // 0 give -1 and no area.
        if ((projMgmtFlags & 8) != 0 && resourceString != null) {
          ++projMgmtLineIndex;
        }
        Delta2 actualProjMgmtSize;
        if (projectMgmtVisibleFraction > 0 && projMgmtLineIndex >= 0) {
          // The width is that of the widest sample date, widened further if the resource text is
          // wider.
          double newWidth = maxProjectMgmtAreaSizes[projMgmtLineIndex].dx;
          if ((projMgmtFlags & 8) != 0 && resourceString != null) {
            Rect2 resourceBounds = AWT.getStringBounds(fontRenderContext, getDateFont(), resourceString);
            if (resourceBounds.width() > newWidth) {
              newWidth = resourceBounds.width();
            }
          }
          actualProjMgmtSize = new Delta2(newWidth, maxProjectMgmtAreaSizes[projMgmtLineIndex].dy);
        } else {
          actualProjMgmtSize = Delta2.ZERO;
        }
        projectMgmtAreaSize = Delta2.ZERO.interpolate(actualProjMgmtSize, projectMgmtVisibleFraction);

        Delta2 actualUDASize;
        // A new table display is built on each validation from the current map and date font.
        if (userDefinedAttributes != null) {
          int width = (int)Math.max(titleAreaSize.dx - UDA_MARGIN * 2, UDA_MAX_WIDTH);
          udaDisplay = new KeyValueTableDisplay(userDefinedAttributes, 1, width, 100, UDA_INSETS, getDateFont(), fontRenderContext);
          actualUDASize = udaDisplay.getSize();
        } else {
          actualUDASize = Delta2.ZERO;
        }
        udaAreaSize = Delta2.ZERO.interpolate(actualUDASize, udaVisibleFraction);

        double projectMgmtExtraVerticalSpace;
        if (projectMgmtAreaSize.dy > 0) {
          // For example, a fraction of 1 with a 45-unit text area gives 45 + 21 + 8 = 74 units;
          // this is used instead of the spinner strip height when it is larger.
          projectMgmtExtraVerticalSpace = projectMgmtVisibleFraction * (projectMgmtAreaSize.dy + SPINNER_SIZE.dy + PROJECT_MANAGEMENT_SPACING);
        } else {
          projectMgmtExtraVerticalSpace = 0;
        }
        double controlsAreaHeight = Math.max(controlsAreaSize.dy, projectMgmtExtraVerticalSpace);

        // Extra space below the spinners when no project management text is shown
        double controlsExtraVerticalSpace = (actualProjMgmtSize.dy == 0 && controlsAreaSize.dy > 0) ? 6 : 0;
        double udaExtraVerticalSpace;
        if (udaAreaSize.dy > 0) {
          udaExtraVerticalSpace = UDA_SPACING;
        } else {
          udaExtraVerticalSpace = 0;
        }
        // The table and its spacing are stacked under the spinners, plus 6 extra units when the
        // spinners show without any project management text.
        controlsAreaHeight += udaExtraVerticalSpace + udaAreaSize.dy + controlsExtraVerticalSpace;
        
        // The width is either the spinners and text side by side, or the table plus its margin on
        // both sides, whichever is wider.
        controlsAreaSize = new Delta2(Math.max(controlsAreaSize.dx + projectMgmtAreaSize.dx, udaAreaSize.dx + UDA_MARGIN * 2), controlsAreaHeight);
        
        double totalWidth = MathUtils.max(classBackgroundSize.dx, titleAreaSize.dx, controlsAreaSize.dx);
        // The heights stack with the 4-unit bottom margin, for example 50 + 30 + 0 + 4 = 84, and
        // the whole size is then clamped to the minimum size.
        double totalHeight = classBackgroundSize.dy + titleAreaSize.dy + controlsAreaSize.dy + BOTTOM_MARGIN;
        size = new Delta2(totalWidth, totalHeight).clampGreaterEqual(MIN_SIZE);
        // The band and the strip are widened to the final width, so the frames computed from them
        // span the whole entity.
        classBackgroundSize = new Delta2(Math.max(classBackgroundSize.dx, size.dx), classBackgroundSize.dy);
        controlsAreaSize = new Delta2(Math.max(controlsAreaSize.dx, size.dx), controlsAreaSize.dy);
        
        measurementsValid = true;
      }
    }
    
  	/**
  	 * Builds a five-row table of text block sizes for one to five lines, using the bold date font
  	 * so that bold dates fit.
  	 */
  	private void validateMaxProjectMgmtAreaSize() {
  	  if (maxProjectMgmtAreaSizes == null) {
  	    maxProjectMgmtAreaSizes = new Delta2[5];
        // An offscreen image supplies a Graphics for font metrics without needing a component.
        Graphics g = new BufferedImage(64, 64, BufferedImage.TYPE_4BYTE_ABGR).getGraphics();
				g.setFont(getPreferDateFont());
				FontMetrics metrics = g.getFontMetrics();
	      // A fixed sample date gives the measured width of a formatted date.
	      FLDate d = new FLDate(2222, 1, 22);
	      projectMgmtTextWidth = metrics.getStringBounds(dateFormat.format(d.date()), g).getWidth();
        projectMgmtTextHeight = metrics.getAscent() + metrics.getDescent();
        projectMgmtTextLeading = metrics.getLeading();

  	    // Row n holds (n + 1) line heights plus n leadings, grown by the control margins. With a
  	    // line height of 13 and a leading of 2, row 2 is 3 × 13 + 2 × 2 = 43 tall before the
  	    // margins.
  	    for (int lineCount = 0; lineCount < 5; ++lineCount) {
  	      maxProjectMgmtAreaSizes[lineCount] = new Delta2(projectMgmtTextWidth,
                                                        (lineCount + 1) * projectMgmtTextHeight + lineCount * projectMgmtTextLeading)
                                                   .inset(CONTROLS_AREA_MARGINS.negate());
  	    }
  	  }
    }
    
    private boolean isSymbolVisible() {
      return symbol != Symbol.NO_SYMBOL;
    }
    
		/**
		 * The getters validate before returning, so callers never see a stale layout.
		 */
		public AutoLayout getTitleLayout() {
			validateTitleLayout();
	    return titleLayout;
    }
		
		public RBufferedImage getTitleImage() {
			validateTitleImage();
			return titleImage;
		}
		
		public RBufferedImage getSymbolImage() {
			validateSymbolImage();
	    return symbolImage;
    }
		
    /**
     * validateMeasurements builds the table only when a map is present.
     */
    public KeyValueTableDisplay getUserDefinedAttrsDisplay() {
      validateMeasurements();
      return udaDisplay;
    }
    
		public Delta2 getSize() {
			validateMeasurements();
	    return size;
    }
		
		/**
		 * Only the cached frames depend on the frame; the sizes stay valid.
		 */
		public void setFrame(Rect2 frame) {
		  if (different(this.frame, frame)) {
		    this.frame = frame;
		    invalidateFrames();
		  }
		}
		
		public Rect2 getFrame() {
		  return frame;
		}
		
    /**
     * The band spans the full frame width at the measured band height, anchored at the frame
     * origin.
     */
    public Rect2 getClassBackgroundFrame() {
    	if (classBackgroundFrame == null) {
    		validateMeasurements();
    		Delta2 backSize = new Delta2(frame.size.dx, classBackgroundSize.dy);
      	classBackgroundFrame = new Rect2(frame.origin, backSize);
    	}
    	return classBackgroundFrame;
    }
    	
    public Rect2 getClassNameFrame() {
    	if (classNameFrame == null) {
    		validateMeasurements();
    		classNameFrame = getClassBackgroundFrame();
    		// The name frame is the band minus the insets that match whether an ID is shown.
    		classNameFrame = classNameFrame.inset(entityID != 0 ? CLASS_NAME_ENTITY_ID_INSETS : CLASS_NAME_INSETS);
    	}
    	return classNameFrame;
    }
    
    public Point2 getClassNamePosition() {
      if (classNamePosition == null) {
        validateMeasurements();
				// The baseline is the frame top plus the class font's cap height.
				classNamePosition = getClassNameFrame().origin.add(0, entityClassNameCapHeight);
      }
      return classNamePosition;
    }

    public Point2 getEntityIDTextPosition() {
      if (entityIDTextPosition == null) {
        validateMeasurements();
        // Right-aligns the ID number on the name frame's right edge, on the same baseline as the
        // name.
        entityIDTextPosition = getClassNameFrame().xMax_yMin().add(-entityIDTextSize.width(), entityClassNameCapHeight);
      }
      return entityIDTextPosition;
    }

    public Rect2 getEntityIDTextFrame() {
      if (entityIDTextFrame == null) {
        validateMeasurements();
        Point2 position = getClassNameFrame().xMax_yMin();
        entityIDTextFrame = new Rect2(position.x - entityIDTextSize.width(), position.y, entityIDTextSize.width(), entityClassNameCapHeight);
      }
      return entityIDTextFrame;
    }

    public Rect2 getBottomFrame() {
      if (bottomFrame == null) {
        validateMeasurements();
        // The bottom margin strip, BOTTOM_MARGIN tall, derived from the frame.
        bottomFrame = frame.setHeightHoldMax(BOTTOM_MARGIN);
      }
      return bottomFrame;
    }
    
    public Rect2 getControlsFrame() {
      if (controlsFrame == null) {
        validateMeasurements();
        // The controls strip sits directly above the bottom margin, at its measured height.
        controlsFrame = frame.setHeight(controlsAreaSize.dy).setYMaxRigid(getBottomFrame().yMin());
      }
      return controlsFrame;
    }

    public Rect2 getUDAFrame() {
      if (udaFrame == null) {
        validateMeasurements();
        // Centered horizontally, starting 4 units below the title frame.
        udaFrame = new Rect2(getFrame().xCenter() - udaAreaSize.dx / 2, getTitleFrame().yMax() + UDA_SPACING, udaAreaSize);
      }
      return udaFrame;
    }

    /**
     * The text block sits above the completion spinner, right-aligned with it and 4 units higher;
     * an empty area gives Rect2.ZERO.
     */
    public Rect2 getProjectManagementFrame() {
      if (projectManagementFrame == null) {
        Rect2 controls = getControlsFrame();
        
        // Recomputes the completion spinner frame with the same alignment as the shape's
        // completionSpinnerFrame, since this static nested class cannot call the shape.
        Rect2 completionSpinnerFrame = new Rect2(Point2.ZERO, SPINNER_SIZE).alignTo(controls.inset(CONTROLS_AREA_MARGINS), 36);
        if (!projectMgmtAreaSize.isEmpty()) {
          projectManagementFrame = new Rect2(completionSpinnerFrame.xMax() - projectMgmtAreaSize.width(),
                                             completionSpinnerFrame.yMin() - COMPLETION_SPINNER_SPACING - projectMgmtAreaSize.height(),
                                             projectMgmtAreaSize.width(),
                                             projectMgmtAreaSize.height());
        } else {
          projectManagementFrame = Rect2.ZERO;
        }
      }
      return projectManagementFrame;
    }
    
    /**
     * The frames stack upward from the completion spinner: the resource line is lowest, the end
     * date is above it, and the start date is above that. A milestone has no end date, so its
     * start date takes the end date's slot.
     */
    public Rect2 getStartDateFrame() {
      if (startDateFrame == null) {
        if (isMilestone) {
          if (resourceString != null) {
            Rect2 resourceFrame = getResourceFrame();
            startDateFrame = new Rect2(resourceFrame.xMin(),
                                       resourceFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight,
                                       resourceFrame.width(),
                                       projectMgmtTextHeight);
          } else {
            Rect2 controls = getControlsFrame();
            Rect2 completionSpinnerFrame = new Rect2(Point2.ZERO, SPINNER_SIZE).alignTo(controls.inset(CONTROLS_AREA_MARGINS), 36);
            startDateFrame = new Rect2(completionSpinnerFrame.xMax() - projectMgmtTextWidth,
                                       completionSpinnerFrame.yMin() - COMPLETION_SPINNER_SPACING - projectMgmtTextLeading - projectMgmtTextHeight,
                                       projectMgmtTextWidth,
                                       projectMgmtTextHeight);
            
          }
        } else {
          Rect2 endDateFrame = getEndDateFrame();
          startDateFrame = new Rect2(endDateFrame.xMin(),
                                     endDateFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight,
                                     endDateFrame.width(),
                                     projectMgmtTextHeight);
        }
      }
      return startDateFrame;
    }
    
    public Rect2 getEndDateFrame() {
      if (endDateFrame == null) {
        if (resourceString != null) {
          Rect2 resourceFrame = getResourceFrame();
          endDateFrame = new Rect2(resourceFrame.xMin(),
                                   resourceFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight,
                                   resourceFrame.width(),
                                   projectMgmtTextHeight);
        } else {
          Rect2 controls = getControlsFrame();
          Rect2 completionSpinnerFrame = new Rect2(Point2.ZERO, SPINNER_SIZE).alignTo(controls.inset(CONTROLS_AREA_MARGINS), 36);
          endDateFrame = new Rect2(completionSpinnerFrame.xMax() - projectMgmtTextWidth,
                                   completionSpinnerFrame.yMin() - COMPLETION_SPINNER_SPACING - projectMgmtTextLeading - projectMgmtTextHeight,
                                   projectMgmtTextWidth,
                                   projectMgmtTextHeight);
          
        }
      }
      return endDateFrame;
    }
    
    /**
     * The width is the wider of the resource text and a sample date; the frame sits just above the
     * completion spinner.
     */
    public Rect2 getResourceFrame() {
      if (resourceFrame == null) {
        Rect2 controls = getControlsFrame();
        Rect2 completionSpinnerFrame = new Rect2(Point2.ZERO, SPINNER_SIZE).alignTo(controls.inset(CONTROLS_AREA_MARGINS), 36);
        Rect2 resourceFrameBounds = AWT.getStringBounds(fontRenderContext, getDateFont(), resourceString);
        double maxWidth = Math.max(resourceFrameBounds.width(), projectMgmtTextWidth);
        resourceFrame = new Rect2(completionSpinnerFrame.xMax() - maxWidth,
                                  completionSpinnerFrame.yMin() - COMPLETION_SPINNER_SPACING - projectMgmtTextLeading - projectMgmtTextHeight,
                                  maxWidth,
                                  projectMgmtTextHeight);
      }
      return resourceFrame;
    }
    
    public Rect2 getTitleFrame() {
      if (titleFrame == null) {
        validateMeasurements();
        // The title frame spans from the band's bottom to the controls strip's top.
        titleFrame = frame.setYMinFlexible(getClassBackgroundFrame().yMax()).setYMaxFlexible(getControlsFrame().yMin());
      }
      return titleFrame;
    }
    
    /**
     * The text bounds are aligned within the padded title frame. With a symbol, they slide to the
     * right of the symbol plus the gap by symbolVisibleFraction, so at 0.5 they move halfway.
     */
    public Rect2 getTitleTextBounds() {
      if (titleTextBounds == null) {
        validateMeasurements();
        titleTextBounds = getTitleLayout().getBounds();
        titleTextBounds = titleTextBounds.alignTo(getTitleFrame().inset(LABEL_AREA_MARGINS), 146);
        if (isSymbolVisible() && symbolVisibleFraction > 0.0) {
          Rect2 shiftedBounds = titleTextBounds.setXMinRigid(getSymbolFrame().xMax() + SYMBOL_GAP);
          titleTextBounds = titleTextBounds.interpolate(shiftedBounds, symbolVisibleFraction);
        }
      }
      return titleTextBounds;
    }
    
    private Rect2 getSymbolSourceBounds() {
      Rect2 symbolSourceBounds = null;
      if (isSymbolVisible()) {
        symbolSourceBounds = symbol.getFrame(Point2.ZERO, SYMBOL_SCALE);
      }
      return symbolSourceBounds;
    }
    
    public Rect2 getSymbolFrame() {
    	Rect2 r = null;
      if (isSymbolVisible()) {
        // The symbol is aligned within the padded title frame; the result is null when no symbol
        // is shown.
        r = getSymbolSourceBounds().alignTo(getTitleFrame().inset(LABEL_AREA_MARGINS), 73);
      }
      return r;
    }
    
    public Point2 getSymbolPoint() {
      // Turns the frame into the point passed to Symbol.draw by subtracting the symbol's own
      // bounds origin. It needs a visible symbol, because both frames are null otherwise.
      return getSymbolFrame().origin.subtract(getSymbolSourceBounds().origin.asDelta2());
    }
  	
  	/**
  	 * Set only by validateClassNameLayout, so it is null until some class name measurement has
  	 * run.
  	 */
  	public Font getEntityClassNameFont() {
  	  return classFont;
  	}
		
    public Symbol getSymbol() {
      return symbol;
    }
    
	}
	
	/**
	 * Font size functor that returns the configured size for every string; it is used for titles
	 * with a fixed font size.
	 */
	public static class FixedFontSizeFunctor implements FontSizeFunctor {
    
    int size;
    
    FixedFontSizeFunctor(int size) {
      this.size = size;
    }

    @Override
    public float getIdealSize(String s) {
      return (float)size;
    }
    
    @Override
    public float getIdealSize(AttributedString s) {
      return (float)size;
    }
  }
}
