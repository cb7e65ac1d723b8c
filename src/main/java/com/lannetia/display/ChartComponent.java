/*
 * Renders the decision graph as a chart in a scrollable canvas that zooms along one axis. Around
 * it sit three panels: a corner header with resizable column labels, a row panel of one shape per
 * chart row, and a day ruler across the top. Each layout builds a ChartDisplayList for the chart
 * area, refills mChartRows, and has the row panel build a ChartRowDisplayList from those rows.
 * Both new lists either replace the old ones at once or are blended frame by frame through
 * interpolating lists. Selection, hover, copy-set and connect-target state is pushed onto shapes
 * in the screen list, the optional printing list and the row panel, and a floating overlay shows
 * information for a lone selected edge. Printing lays out a separate list at unit zoom, tiles the
 * chosen print frame across pages, and adds headers, footers and an optional watermark.
 */
package com.lannetia.display;

import com.lorrerel.Iteration;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.RKey;
import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.EditMenu;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.FrameRateLimiter;
import com.lorrerel.graphics.FrameTimer;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.shape.AbstractDisplayList;
import com.lorrerel.shape.AbstractRectShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.StaticDisplayList;
import com.lorrerel.shape.widget.CompletionSpinner;
import com.lorrerel.shape.widget.DisclosureTriangle;
import com.lorrerel.shape.widget.FuzzyBooleanSpinner;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.ClickMagnet;
import com.lorrerel.ui.RCursor;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.ui.RPopupMenu;
import com.lorrerel.ui.drag.PanningScrollPane;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lannetia.app.AnimationStyle;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLMagneticSlider;
import com.lannetia.app.FLPreferenceData;
import com.lannetia.app.FLRes;
import com.lannetia.app.gesture.handler.FLInlineEditGestureHandler;
import com.lannetia.app.project.FLDate;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * zoomDirections returns 1, and all zoom handling reads the horizontal fraction. The row, corner
 * and column panels are handed out through getRowView, getCornerView and getColumnView so the
 * scroll pane can place them. As a ClickMagnet it snaps clicks to nearby edges in table mode.
 */
public class ChartComponent extends CanvasComponent implements ClickMagnet {
	private static final long serialVersionUID = 1L;

	/**
	 * Document, window and graph stay paired. syncDocument replaces document and graph together
	 * whenever the window reports a different one, and every layout and lookup reads these fields
	 * at call time.
	 */
	private FLDocument document;
	private FLDocumentWindow window;
	private DecisionGraph graph;
	private AbstractDisplayList<RKey> currentDisplayList; // displayed on screen, may be zoomed out to overview sizes
	private AbstractDisplayList<RKey> frozenDisplayList; // current list frozen while rows are being rearranged
	private AbstractDisplayList<RKey> screenDisplayList; // list laid out for the screen
	private AbstractDisplayList<RKey> printingDisplayList; // for use in printing
	/**
	 * Selects what paint and print draw. 0 is normal screen painting, -1 draws the chart alone
	 * from the printing list, and -2 draws corner, column header, rows and chart together. 1 to 4
	 * are the OPTION_ values read by getPrintFrame. Any value other than 0 or -1 paints the chart
	 * background white.
	 */
	private int printOption = 0;
	/**
	 * Set to false while drawComponentForPrinting renders anything but a real print, which turns
	 * off find shading through isHighlighting. It is set back to true afterwards.
	 */
	private boolean allowHighlighting = true;

	private static final Font mRowFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	private static final Font mRowBoldFont = new Font(Font.SANS_SERIF, Font.BOLD, 11);
	/**
	 * Small font for the column panel's day ruler; ColumnPanel.calcPreferredSize takes the ruler
	 * height from its ascent and descent.
	 */
	private static final Font mPMHeaderFont = new Font(Font.SANS_SERIF, Font.PLAIN, 9);

	/**
	 * Formats the Monday date labels in the ruler, in the short style of the default formatting
	 * locale; one instance is shared by every chart.
	 */
	private static final DateFormat dateFormat =
		DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));

	private static final FLRes resources = FLRes.r;

	public static final String PART_ROW_TITLE = "row-title";
	public static final String PART_ROW_NOTE = "row-note";

	/**
	 * Part name in the AID that keys the edge overlay shape; getToolTipText recognises a hit on
	 * the overlay by this part.
	 */
	public static final String PART_EDGE_INFO = "edgeinfo";

	/**
	 * Print layouts read by getPrintFrame. 1 frames the chart plus the column header height, 2 the
	 * row panel plus the header, and 3 and 4 add the row panel's width to the chart.
	 * setPrintOptions stores one of these in printOption.
	 */
	public static final int OPTION_CHART_ONLY = 1;
	public static final int OPTION_SUMMARY_ONLY = 2;
	public static final int OPTION_BOTH_SUMMARY_ONCE = 3;
	public static final int OPTION_BOTH_SUMMARY_ALL = 4;

	/**
	 * The spinner height also sets the row pitch used for the canvas height: each row takes 3 + 17
	 * = 20 units, and the total is 20 times the row count plus 1.
	 */
	public static final Delta2 SPINNER_SIZE = new Delta2(17.0, 17.0);
	public static final Delta2 DISCLOSURE_TRIANGLE_SIZE = new Delta2(14.0, 14.0);

	public static final Delta2i ICON_SIZE = new Delta2i(28, 20);
	public static final double ICON_SCALE = 15.25;
	/**
	 * Horizontal padding. recalcUserSize and _layout add twice this to the list width,
	 * adjustScreenFrame adds it once to animation frames, and setMySize adds it again. VERT_MARGIN
	 * of 0 makes all the vertical counterparts add nothing.
	 */
	private static final int HORIZ_MARGIN = 4;
	private static final int VERT_MARGIN = 0;

	/**
	 * Smallest user size that setMySize and the size recalculations allow: 12 wide by 8 high.
	 */
	private static final Delta2i MIN_SIZE = new Delta2i(12, 8);

	public static final int SELECTION_HALO_WIDTH = 2;

	/**
	 * Frame rate for fixedFrameRateAnimationLoop; a duration of 0.5 seconds becomes round(0.5 ×
	 * 30) = 15 frame steps.
	 */
	private static final double FRAMES_PER_SECOND = 30.0;
	private static final double ADAPTIVE_SLOW_MIN_SECONDS = 0.25; // for small amounts of change
	private static final double ADAPTIVE_SLOW_MAX_SECONDS = 5.0; // for large amounts of change
	private static final double ADAPTIVE_FAST_MIN_SECONDS = 0.25; // for small amounts of change
	private static final double ADAPTIVE_FAST_MAX_SECONDS = 1.0; // for large amounts of change
	/**
	 * Object counts outside 10 to 40 are clamped before being normalised. A 60-object change
	 * therefore weighs the same as 40, and a 3-object change the same as 10.
	 */
	private static final int ADAPTIVE_OBJECT_MIN_COUNT = 10;
	private static final int ADAPTIVE_OBJECT_MAX_COUNT = 40;

	/**
	 * Shared colours: grid lines, the green selection halo, and blue or red connect-target halos
	 * for legal and illegal targets. Also orange copy and red move highlights for the copy set,
	 * and the disclosure triangle's open, closed and pressed states.
	 */
	public static final ColorRGB //
			gridColor = new ColorRGB(0.5, 0.5, 0.5), //
			SELECTION_HALO_COLOR = ColorRGB.GREEN.setA(0.5), //
			CONNECT_TARGET_HALO_COLOR = ColorRGB.BLUE.setA(0.5), //
			CONNECT_TARGET_ILLEGAL_HALO_COLOR = ColorRGB.RED.setA(0.5), //
			COPYSET_COPY_HIGHLIGHT_COLOR = ColorRGB.ORANGE, //
			COPYSET_MOVE_HIGHLIGHT_COLOR = ColorRGB.RED, //
			DISCLOSURE_TRIANGLE_OPEN_COLOR = ColorRGB.BLUE.setA(0.3), //
			DISCLOSURE_TRIANGLE_CLOSED_COLOR = ColorRGB.BLACK.setA(0.3), //
			DISCLOSURE_TRIANGLE_PRESSED_COLOR = ColorRGB.BLACK;
			;
	
	/**
	 * Positions in mColumns, in the order the constructor adds the headers. TITLE_, CLASS_,
	 * EFFORT_ and RESOURCES_COLUMN also serve as the corner panel's resize-zone keys and as its
	 * mColumn value.
	 */
	private static final int //
			INDEX_COLUMN = 0, //
			TITLE_COLUMN = 1, //
			CLASS_COLUMN = 2, //
			ENTITY_ID_COLUMN = 3, //
			EFFORT_COLUMN = 4, //
			START_DATE_COLUMN = 5, //
			END_DATE_COLUMN = 6, //
			RESOURCES_COLUMN = 7 //
			;
	
	/**
	 * Fixed widths for the index, entity ID, effort and date columns. The title, class and
	 * resource width getters read the document instead, so those defaults are not consulted here.
	 */
	public static final int DEFAULT_ROW_INDEX_COLUMN_WIDTH = 22;
	public static final int DEFAULT_ENTITY_ID_COLUMN_WIDTH = 22;
	public static final int DEFAULT_TITLE_COLUMN_WIDTH = 104;
	public static final int DEFAULT_CLASS_COLUMN_WIDTH = 90;
	public static final int DEFAULT_EFFORT_COLUMN_WIDTH = 46;
	public static final int DEFAULT_DATE_COLUMN_WIDTH = 52;
	public static final int DEFAULT_RESOURCES_COLUMN_WIDTH = 60;

	/**
	 * Lower bounds applied while dragging a column separator in the corner panel; a drag that
	 * would go narrower stops at these widths.
	 */
	public static final int MIN_TITLE_COLUMN_WIDTH = 36;
	public static final int MIN_CLASS_COLUMN_WIDTH = 42;
	public static final int MIN_RESOURCES_COLUMN_WIDTH = 30;
	
	/**
	 * Graph attribute that RowPanel.performLayout writes on each row's vertex, holding that row's
	 * index.
	 */
	public static final String ROW_INDEX_KEY = "transient:row-index";

	private static final boolean OPTIMIZE_LAST_FRAME = true;
	/**
	 * Header and footer text is drawn in 8-point bold. The header and the footer each reserve 16
	 * points of page height whenever any of their three slots is non-empty.
	 */
	private static final int sHeaderFooterPointSize = 8;
	private static final int sHeaderFooterSpace = 16;

	/**
	 * Padding added to the row list's frame in RowPanel.getDisplayListScreenFrame: 2 to the right,
	 * 1 below.
	 */
	private static int ROWS_RIGHT_MARGIN = 2;
	private static int ROWS_BOTTOM_MARGIN = 1;
	
	/**
	 * Set by syncDocument after a document swap. The next calcPreferredSizeIfJustSwapped sizes the
	 * canvas to the viewport and clears it.
	 */
	private boolean justSwapped = false;

	/**
	 * Zoom fraction seen by the previous zoom event. -1.0 means none since the last layout, so the
	 * first event after a layout only records the value and never triggers a relayout.
	 */
	private double lastZoomFraction = -1.0;

	/**
	 * Localized header text for one chart column.
	 */
	private static class ChartColumn {
		String mHeader;

		public ChartColumn(String header) {
			mHeader = header;
		}
	}

	/**
	 * One chart row. mIndex is its position in mChartRows; mFirstColumn, mLastColumn and
	 * mGroupBottomRow are filled through setFirstAndLastRowColumn or setGroupColumnRows.
	 * mGroupBottomRow is the last row index the row's group covers. mShape is set through
	 * setRowShape.
	 */
	private static class ChartRow {
		int mIndex, mFirstColumn, mLastColumn, mGroupBottomRow;
		Vertex mVertex;
		Rect2 mBounds;
		AbstractShape<RKey> mShape;
		public ChartRow(int index, Vertex v) {
			mIndex = index;
			mVertex = v;
		}
	}
	/**
	 * mColumns holds the eight headers in index order. mChartRows and mRowIndexMap are cleared and
	 * refilled together on every layout, the map giving each vertex's row position.
	 */
	private Vector<ChartColumn> mColumns = new Vector<ChartColumn>();
	private ArrayList<ChartRow> mChartRows = new ArrayList<ChartRow>();
	private HashMap<EID,Integer> mRowIndexMap = new HashMap<EID,Integer>();
	/**
	 * Observers are kept as fields so the same instances can be removed later. The selection
	 * watcher refreshes clipboard actions, the chart-changed observer relays out rows when columns
	 * change, and the document observer calls syncDocument.
	 */
	private NotificationObserver mSelectionWatcher;
	private ComponentAdapter componentWatcher;
	private NotificationObserver mChartChangedObserver;
	private NotificationObserver selectedDocumentChangedObserver;

	private CornerPanel mCornerPanel;
	private RowPanel mRowPanel;
	private ColumnPanel mColumnPanel;
	/**
	 * mChartWidth is the last computed chart width including margins. mRowWidth is the row panel's
	 * width, updated by RowPanel.calcPreferredSize and subtracted from the scroll pane width when
	 * the canvas is sized.
	 */
	private int mChartWidth, mRowWidth;
	/**
	 * Selected edges; manageOverlayShape shows the edge overlay only when this set holds exactly
	 * one entry.
	 */
	private HashSet<EID> mSelectedEdgeShapes = new HashSet<EID>();
	/**
	 * Floating edge-information shape, positioned in viewport coordinates so zoom does not stretch
	 * it. mOverlayShapeUserFrame holds the same frame in user coordinates and is used for hit
	 * testing and selection bounds. Both must be refreshed together whenever the overlay moves.
	 */
	AbstractShape<RKey> mOverlayShape;
	private Rect2 mOverlayShapeUserFrame;
	/**
	 * Mirrors of preferences, updated by the listeners set up in the constructor. They hold the
	 * animation duration in seconds (0 turns animation off), whether to pace frames at a fixed
	 * rate, and whether and how strongly adaptive timing adjusts the duration.
	 */
	private double animationSpeed;
	private boolean fixedFrameRate;
	private double printScaling = 1.0;
	private boolean adaptiveAnimation;
	private double adaptiveSpeed;
	/**
	 * Key currently tinted as a hover target; setHover clears the previous one first, so only one
	 * key is tinted at a time.
	 */
	private RKey hoverKey;
	/**
	 * Listens to the keyboard focus manager's permanentFocusOwner property; it is attached and
	 * detached as the component joins and leaves a hierarchy.
	 */
	private PropertyChangeListener focusOwnerListener;

	/**
	 * Adds the eight headers in column-index order, then wires the input, ancestry, zoom,
	 * preference and notification listeners. The window must already supply a document with a
	 * graph.
	 */
	public ChartComponent(FLDocumentWindow win) {
		window = win;
		document = win.myDocument();
		graph = document.graph();
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.number")));
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.title")));
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.class")));
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.entity.id")));
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.effort")));
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.start.date")));
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.end.date")));
		mColumns.add(new ChartColumn(resources.get("fl.chart.column.resources")));

		// Only one zoom axis is active; the zoom listener and the ruler read the horizontal
		// fraction.
		setZoomAxis(1);
		
		// Any non-null text registers the component with Swing's tooltip manager; the text shown
		// comes from the getToolTipText(MouseEvent) override.
		setToolTipText("enable"); // enables tooltip handling...
		

		setupCopyAndPaste();
		
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow(); // allow keypresses to be listened for
			}
		});
		
		// Relayouts only when the zoom crosses a band of either mapping. From 1.0 to 1.5 the width
		// multiplier (1) and shape scale (1.0) are unchanged, so nothing is redone. From 1.5 to
		// 1.8 the shape scale drops to 0.5, and from 0.6 to 0.5 the width multiplier jumps to 2;
		// each case runs _layout without animation.
		addPropertyChangeListener("ZoomableCanvas.Zoom", e -> {
			double zoomFraction = getHorizontalZoomFraction();
			if (lastZoomFraction != -1.0) {
				double lastWidthMultiplier = zoomFractionToWidthMultiplier(lastZoomFraction);
				double widthMultiplier = zoomFractionToWidthMultiplier(zoomFraction);
				double lastShapeScale = zoomFractionToShapeScale(lastZoomFraction);
				double shapeScale = zoomFractionToShapeScale(zoomFraction);
				if ((lastWidthMultiplier != widthMultiplier) || (lastShapeScale != shapeScale)) {
					_layout(false, true);
				}
			}
			lastZoomFraction = zoomFraction;
			
			// The overlay lives in viewport coordinates, so after a zoom it is moved back to 8
			// units right of its edge shape's top-right corner. Its user frame is then recomputed
			// and its new area repainted.
			if (mOverlayShape != null) {
				AbstractShape<?> premierRow = shapeForKey(GraphUtils.eidForKey(mOverlayShape.key()));
				((ChartEdgeInfoShape) mOverlayShape).setFrame(
					new Rect2(
						convertUserToViewport(premierRow.frame().xMax_yMin()).add(8.0, 0.0), 
						mOverlayShape.frame().size
					)
				);
				mOverlayShapeUserFrame = convertViewportToUser(mOverlayShape.frame());
				repaint(mOverlayShape.drawFrame().asRectangle());
			}
		});
		
		// Arrow keys with no modifier move the selection and with Shift alone extend it. With Ctrl
		// alone they are re-posted without Ctrl as a ChartCompKeyEvent. Other modifier
		// combinations are left untouched.
		addKeyListener(new KeyAdapter() {
			private static final int modMask = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK |
					InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
			private static final int moveMask = 0;
			private static final int extendMask = InputEvent.SHIFT_DOWN_MASK;
			private static final int scrollMask = InputEvent.CTRL_DOWN_MASK;

			@Override
			public void keyPressed(KeyEvent e) {
				// Skipped while the document has an active overlay, and for the re-posted
				// ChartCompKeyEvent, so the copy passes on to other listeners instead of looping
				// back here.
				if (!hasActiveOverlay() && !(e instanceof ChartCompKeyEvent)) {
					int code = e.getKeyCode();
					if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT ||
						code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
						// Only Shift, Ctrl, Meta and Alt count; mouse-button bits are masked off
						// before comparing.
						int mask = e.getModifiersEx() & modMask;
						if (mask == moveMask) {
							modifySelection(code, false);
							e.consume();
						} else if (mask == extendMask) {
							modifySelection(code, true);
							e.consume();
						}
						// Here mask equals the Ctrl bit, so XOR clears Ctrl from the modifiers.
						// The copy goes onto the system event queue and the original is consumed.
						if (!e.isConsumed() && (mask == scrollMask)) {
							ChartCompKeyEvent newEvent = new ChartCompKeyEvent(e.getComponent(), e.getID(),
									e.getWhen(), e.getModifiersEx()^scrollMask, e.getKeyCode(),
									e.getKeyChar(), e.getKeyLocation());
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(newEvent);
							e.consume();
						}
					}
				}
			}
		});
	
		// invokeLater defers the size update so it reads the component's size after the resize has
		// been processed.
		componentWatcher = new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {SwingUtilities.invokeLater(() -> updateSize());}
		};

		// Adding the component to a hierarchy attaches the resize, document-change and focus
		// listeners; removing it detaches them again.
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				Component ancestor = event.getAncestor();
				ancestor.addComponentListener(componentWatcher);
				ChartComponent.this.addComponentListener(componentWatcher);
				NotificationCenter.defaultCenter().addObserver(selectedDocumentChangedObserver,
						"selectedDocumentChanged", window, false);
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusOwnerListener);
			}
			
			public void ancestorMoved(AncestorEvent event) {}
			
			// Also drops the selection watcher, which the focus listener may have attached while
			// this component held focus.
			public void ancestorRemoved(AncestorEvent event) {
				Component ancestor = event.getAncestor();
				ancestor.removeComponentListener(componentWatcher);
				ChartComponent.this.removeComponentListener(componentWatcher);
				NotificationCenter.defaultCenter().removeObserver(selectedDocumentChangedObserver,
						"selectedDocumentChanged", window);
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusOwnerListener);
				NotificationCenter.defaultCenter().removeObserver(mSelectionWatcher, "SELECTION_STABILIZED", document);
			}
		});

		setEnabled(true);
		
		mCornerPanel = new CornerPanel();
		mRowPanel = new RowPanel();
		mColumnPanel = new ColumnPanel();
		// Each listener copies the new preference value into a field that _layout reads. The
		// values are cast to Double or Boolean, so a preference delivering another type throws
		// ClassCastException.
		PropertyChangeListener pcL = e -> {animationSpeed = (Double) e.getNewValue();};
		FLPreferenceData.AnimationSpeed.addPropertyChangeListener(pcL, true);
		PropertyChangeListener pcL2 = e -> {fixedFrameRate = e.getNewValue() == AnimationStyle.FixedFrameRate;};
		FLPreferenceData.Animation_Style.addPropertyChangeListener(pcL2, true);

		PropertyChangeListener pcL3 = e -> {adaptiveAnimation = (Boolean) e.getNewValue();};
		FLPreferenceData.AdaptiveAnimation.addPropertyChangeListener(pcL3, true);
		PropertyChangeListener pcL4 = e -> {adaptiveSpeed = (Double) e.getNewValue();};
		FLPreferenceData.AdaptiveSpeed.addPropertyChangeListener(pcL4);

		// When columns change, the row list is rebuilt and installed and the row panel
		// re-measured. The canvas is then resized and the whole scroll pane repainted, so header,
		// rows and chart agree.
		mChartChangedObserver = n -> {
			mRowPanel.performLayout(mChartRows, true);
			mRowPanel.calcPreferredSize();
			recalcUserSize();
			getScrollPane().repaint();
		};

		selectedDocumentChangedObserver = n -> syncDocument();
	}

	/**
	 * Any print option other than 0 and -1 paints on white; screen painting and the chart-only -1
	 * layout use the theme's chart background.
	 */
	public ColorRGB getBackgroundColor() {
		return (printOption != 0) && (printOption != -1) ?
				ColorRGB.WHITE : document.getDisplayTheme().getChartBackgroundColor();
	}

	@Override
	public int zoomDirections() {
		return 1;
	}

	/**
	 * True only inside drawComponentForPrinting's -1 and -2 branches, where it makes
	 * getZoomFraction report 1.0 so the printing list is drawn unzoomed.
	 */
	private boolean _zoomFractionIsUnity;

	@Override
	public double getZoomFraction() {
		return _zoomFractionIsUnity ? 1.0 : super.getZoomFraction();
	}

	/**
	 * Maps zoom to a column width factor in three bands: 2.0 at zoom 0.5 or below, 0.5 at zoom 2.0
	 * or above, and 1.0 between. The zoom listener compares results before and after a change to
	 * decide on a relayout.
	 */
	public double zoomFractionToWidthMultiplier(double zoomFraction) {
		return zoomFraction >= 2.0 ? 0.5 : (zoomFraction <= 0.5 ? 2.0 : 1.0);
	}

	/**
	 * Maps zoom to a shape scale that falls as zoom rises, in seven bands. Zoom 0.4 gives 3.0,
	 * zoom 1.0 gives 1.0 and zoom 3.0 gives 0.333; only a change of band matters to the zoom
	 * listener.
	 */
	public double zoomFractionToShapeScale(double zoomFraction) {
		return
			zoomFraction < 0.28 ? 4.0 :
			zoomFraction < 0.45 ? 3.0 :
			zoomFraction < 0.65 ? 2.0 :
			zoomFraction < 1.7 ? 1.0 :
			zoomFraction < 2.6 ? 0.5 :
			zoomFraction < 3.5 ? 0.333 :
			0.25;
	}

	/**
	 * Picks up a document or graph change from the window and points the transfer handler at the
	 * new document, so copy and paste act on it. It also sets justSwapped for the next sizing
	 * pass; no relayout happens here.
	 */
	@Override
	public void syncDocument() {
		FLDocument doc = window.myDocument();
		DecisionGraph grph = doc.graph();
		if ((doc != this.document) || (grph != this.graph)) {
			this.document = doc;
			this.graph = grph;
			// Point the transfer handler at the new document.
			((SubgraphTransferHandler) getTransferHandler()).setDocument(this.document);
			justSwapped = true;
		}
	}

	/**
	 * CHART_COLUMNS_CHANGED is observed only while a gesture manager is set: a non-null manager
	 * subscribes for the current document and null unsubscribes.
	 */
	@Override
	public void setGestureManager(GestureManager gestureManager) {
		super.setGestureManager(gestureManager);
		NotificationCenter nc = NotificationCenter.defaultCenter();
		if (gestureManager != null) {
			nc.addObserver(mChartChangedObserver, "CHART_COLUMNS_CHANGED", document, false);
		} else {
			nc.removeObserver(mChartChangedObserver, "CHART_COLUMNS_CHANGED", document);
		}
	}

	/**
	 * The zoom slider is a magnetic slider tied to the document; the 20 is passed through
	 * unchanged.
	 */
	@Override
	protected JSlider instantiateSliderComponent(int min, int max, int val, int or) {
		return new FLMagneticSlider(min, max, val, or, 20, document);
	}

	/**
	 * Find shading applies only when the document asks for it and it has not been switched off for
	 * a non-final print render.
	 */
	public boolean isHighlighting() {
		return document.getRenderWithFindShading() && allowHighlighting;
	}

	public static Font getRowFont() {
		return mRowFont;
	}
	public static Font getRowBoldFont() {
		return mRowBoldFont;
	}
	public static Font getCalendarHeaderFont() {
		return mPMHeaderFont;
	}
	
	public Component getCornerView() {
		return mCornerPanel;
	}
	
	public Component getRowView() {
		return mRowPanel;
	}
	
	public Component getColumnView() {
		return mColumnPanel;
	}
	
	/**
	 * Null for a vertex that the last layout did not place.
	 */
	public Integer getRowIndex(EID eid) {
		return mRowIndexMap.get(eid);
	}
	
	/**
	 * These row accessors index mChartRows directly, so rowIndex must be below the row count or
	 * ArrayList throws IndexOutOfBoundsException.
	 */
	public int getRowFirstColumn(int rowIndex) {
		return mChartRows.get(rowIndex).mFirstColumn;
	}
	
	public int getRowLastColumn(int rowIndex) {
		return mChartRows.get(rowIndex).mLastColumn;
	}
	
	public void setFirstAndLastRowColumn(int rowIndex, int firstColumn, int lastColumn) {
		ChartRow row = mChartRows.get(rowIndex);
		row.mFirstColumn = firstColumn;
		row.mLastColumn = lastColumn;
	}
	
	/**
	 * The row index equals the row's list position. The map value is the map's size before
	 * insertion, which matches it only while each vertex is added once after both collections were
	 * cleared together, as _layout and layoutForPrinting do.
	 */
	public void addChartRow(Vertex v) {
		ChartRow newRow = new ChartRow(mChartRows.size(), v);
		mChartRows.add(newRow);
		int newIndex = mRowIndexMap.size();
		mRowIndexMap.put(v.eid(), newIndex);
	}
	
	/**
	 * Like setFirstAndLastRowColumn, but also records the last row index the group covers, which
	 * getRowSpan reads.
	 */
	public void setGroupColumnRows(int rowIndex, int firstColumn, int lastColumn, int groupBottomRow) {
		ChartRow row = mChartRows.get(rowIndex);
		row.mFirstColumn = firstColumn;
		row.mLastColumn = lastColumn;
		row.mGroupBottomRow = groupBottomRow;
	}
	
	public int getGroupBottomRow(int rowIndex) {
		return mChartRows.get(rowIndex).mGroupBottomRow;
	}
	
	public void setRowShape(int rowIndex, AbstractShape<RKey> shape) {
		ChartRow row = mChartRows.get(rowIndex);
		row.mShape = shape;
	}
	
	public AbstractShape<RKey> getRowShape(int rowIndex) {
		return mChartRows.get(rowIndex).mShape;
	}
	
	/**
	 * Counts rows from this one to its group bottom, inclusive: row 3 with mGroupBottomRow 6 spans
	 * 6 − 3 + 1 = 4 rows.
	 */
	public int getRowSpan(int rowIndex) {
		ChartRow row = mChartRows.get(rowIndex);
		return row.mGroupBottomRow - row.mIndex + 1;
	}
	
	/**
	 * After a document swap, the canvas's preferred size becomes the viewport less the row panel's
	 * width, at full viewport height. A 900×600 viewport and a 300-wide row panel give 600×600.
	 * Runs once per swap.
	 */
	public void calcPreferredSizeIfJustSwapped() {
		if (justSwapped) {
			Dimension rowSize = mRowPanel.getPreferredSize();
			Dimension viewSize = getScrollPane().getSize();
			Dimension mySize = new Dimension(viewSize.width - rowSize.width, viewSize.height);
			setPreferredSize(mySize);
			justSwapped = false;
		}
	}

	/**
	 * Adds 20 units of width whenever the document has a hoist key. The chart list's frames pass
	 * through here in sizing, animation, overlay placement and painting, so the extra width is
	 * applied the same way everywhere.
	 */
	private Rect2i expandedScreenFrame(Rect2i frame) {
		if (document.getHoistKey() != null) {
			frame = frame.setWidth(frame.width() + 20);
		}
		return frame;
	}

	/**
	 * Union of the screen and printing lists' frames when both exist, widened by
	 * expandedScreenFrame. With neither list it returns a fixed 5×5 frame.
	 */
	@Override
	public Rect2i getDisplayListScreenFrame() {
		Rect2i frame = null;
		if (screenDisplayList != null) {
			frame = screenDisplayList.screenFrame();
		}
		if (printingDisplayList != null) {
			frame = printingDisplayList.screenFrame().unionWithEmpty((frame != null) ? frame : Rect2i.ZERO);
		}
		return (frame != null) ? expandedScreenFrame(frame) : new Rect2i(0, 0, 5, 5); // can't be empty
	}
	
	/**
	 * The focus listener attaches the selection watcher when this component becomes the permanent
	 * focus owner and detaches it when focus moves away. Clipboard menu actions therefore track
	 * the selection only while the chart has focus. The transfer handler starts on the current
	 * document and syncDocument later repoints it.
	 */
	private void setupCopyAndPaste() {
		PropertyChangeListener plis = e -> {
	          Object newValue = e.getNewValue();
	          NotificationCenter nc = NotificationCenter.defaultCenter();
	          if (newValue == this) {
	            nc.addObserver(mSelectionWatcher, "SELECTION_STABILIZED", document, false);
	          } else if (e.getOldValue() == this) {
	            nc.removeObserver(mSelectionWatcher, "SELECTION_STABILIZED", document);
	          }
			};

		focusOwnerListener = plis;
		mSelectionWatcher = n -> EditMenu.adjustClipboardActions(ChartComponent.this);
		this.setTransferHandler(new SubgraphTransferHandler(document));
	}

	/**
	 * Cut, copy and paste all require an editable edition; paste also requires the component to be
	 * enabled.
	 */
	@Override
	public boolean canCut() {
		return FLEditionManager.getInstance().isEditable() && document.canCut();
	}

	@Override
	public boolean canCopy() {
		return FLEditionManager.getInstance().isEditable() && document.canCopy();
	}

	@Override
	public boolean canPaste() {
		return FLEditionManager.getInstance().isEditable() && isEnabled() && document.canPaste();
	}

	/**
	 * Delegates deletion of the current selection to the document, passing the mode through.
	 */
	@Override
	public void clear(int mode) {
		document.deleteSelection(mode);
	}
	
	/**
	 * Tints every shape whose key resolves to e: red for a move, orange for a copy, or clears the
	 * tint when contains is false. Does nothing unless the current list is a ChartDisplayList.
	 */
	@Override
	public void setIsInCopyset(EID e, boolean contains, boolean move) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return;
		if (contains) {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartDisplayList) currentDisplayList).frontToBackIterator())) {
				if (GraphUtils.eidForKey(shape.key()).equals(e)) {
					if (move) {
						shape.setHighlightColor(COPYSET_MOVE_HIGHLIGHT_COLOR);
					} else {
						shape.setHighlightColor(COPYSET_COPY_HIGHLIGHT_COLOR);
					}
					repaint(shape.screenFrame());
				}
			}		
		} else {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartDisplayList) currentDisplayList).frontToBackIterator())) {
				if (GraphUtils.eidForKey(shape.key()).equals(e)) {
					shape.setHighlightColor(null);
					repaint(shape.screenFrame());
				}
			}
		}
	}
	
	/**
	 * Snaps a viewport point in table mode. Points over a rectangular row shape stay put.
	 * Otherwise the nearest point on an edge line within 10 user units wins, and failing that the
	 * first ClickMagnet shape, front to back, that moves the point. All searches run in user
	 * coordinates and the result is converted back to viewport coordinates.
	 */
	@Override
	public Point2 magnetizeClick(Point2 p) {
		if (inGestureTableMode() && (currentDisplayList instanceof ChartDisplayList)) {
			if (getVisibleRect().contains(p.x, p.y)) {
				Point2 userP = convertViewportToUser(p);
				// Protect against intersection with edge labels or row shapes
				for (ChartRow r : mChartRows) {
					if ((r.mShape instanceof AbstractRectShape) && r.mShape.frame().contains(userP)) return p;
				}
				// First check for lines
				double minDistance = Double.POSITIVE_INFINITY;
				Point2 nearestP = null;
				// Only layer 1 is scanned for EdgeShape lines.
				Iterator<AbstractShape<RKey>> iter = ((ChartDisplayList) currentDisplayList).layerIterator(1);
				while (iter.hasNext()) {
					AbstractShape<?> shape = iter.next();
					if (shape instanceof EdgeShape) {
						Point2 closest = shape.closestPoint(userP);
						double distanceToClosest = closest.distance(userP);
						if (distanceToClosest < minDistance) {
							minDistance = distanceToClosest;
							nearestP = closest;
						}
					}
				}
				// The 10-unit threshold is in user space, so its on-screen reach changes with
				// zoom.
				if ((nearestP != null) && (minDistance < 10.0)) return convertUserToViewport(nearestP);
				// Now check for other clickMagnets
				for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartDisplayList) currentDisplayList).frontToBackIterator())) {
					if (shape instanceof ClickMagnet) {
						Point2 magnetized = ((ClickMagnet) shape).magnetizeClick(userP);
						if (!magnetized.equals(userP)) {
							return convertUserToViewport(magnetized);
						}
					}
				}
			}
		}
		return p;
	}
	
	public boolean inGestureTableMode() {
		return document.inGestureTableMode();
	}
	
	/**
	 * Hit tests in user coordinates, but for the edge overlay the note-icon test uses the raw
	 * viewport point, since the overlay's frame is in viewport coordinates. Returns null, meaning
	 * no tooltip, for every other hit.
	 */
	@Override
	public String getToolTipText(MouseEvent me) {
		Point2 p = new Point2(me.getPoint());
		p = convertViewportToUser(p);
		RKey k = keyHitByPoint(p);
		if (k != null) {
			if (k instanceof AID) {
				AID aid = (AID) k;
				if ((aid.key().equals(PART_EDGE_INFO)) && (((NoteIconVisualImpl) mOverlayShape).overNoteIcon(new Point2(me.getPoint())))) {
					EID eid = aid.eid();
					return getStyledNoteTooltip(document, graph, eid);
				}
			} else if (k instanceof EID) {
				EID eid = (EID) k;
				AbstractShape<RKey> shape = shapeForKey(eid);
				if ((shape instanceof ToolTipVisualImpl) && ((ToolTipVisualImpl) shape).overToolTipVisual(p)) {
					return ((ToolTipVisualImpl) shape).toolTipForVisual();
				} else if ((shape instanceof NoteIconVisualImpl) && (((NoteIconVisualImpl) shape).overNoteIcon(p))) {
					return getStyledNoteTooltip(document, graph, eid);
				}
			}
		}
		return null;
	}

	/**
	 * Resyncs a graph shape to its element's attributes and repaints only if the sync reports a
	 * change. Shapes whose element is gone, non-graph shapes and null are skipped.
	 */
	private void update(AbstractShape<RKey> shape) {
		boolean really = false;
		if (shape instanceof GraphShape) {
			RKey k = shape.key();
			Object element = document.elementForKey((k instanceof AID) ? ((AID) k).eid() : (EID) k);
			if (element != null) {
				really = ((GraphShape) shape).syncToAttributes();
			}
		}
		if (really) repaint(shape.screenFrame());
	}
	
	/**
	 * Refreshes the screen shape for key and, if it can have related shapes, every part shape
	 * keyed by an AID of the same element. The overlay is included when it belongs to that
	 * element. The same is then done in the printing list, and finally in the row panel.
	 */
	@Override
	public void update(RKey key) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return;
		AbstractShape<RKey> shape = screenDisplayList.get(key);
		if (shape != null) {
			update(shape);
			if (shape.canHaveRelatedShapes()) {
				for (Iterator<AbstractShape<RKey>> iter = new Iteration<AbstractShape<RKey>>(((ChartDisplayList) screenDisplayList).frontToBackIterator()).iterator(); iter.hasNext(); ) {
					AbstractShape<RKey> relatedShape = iter.next();
					RKey relRKey = relatedShape.key();
					if ((relRKey instanceof AID) && ((AID) relRKey).eid().equals(key)) {
						update(relatedShape);
					}
				}
				if (mOverlayShape != null) {
					RKey relRKey = mOverlayShape.key();
					if ((relRKey instanceof AID) && ((AID) relRKey).eid().equals(key)) {
						update(mOverlayShape);
					}
				}
			}
		}
		// The overlay exists only on screen, so the printing pass leaves it out.
		if (printingDisplayList != null) {
			AbstractShape<RKey> printingShape = printingDisplayList.get(key);
			if (printingShape != null) {
				update(printingShape);
				if (printingShape.canHaveRelatedShapes()) {
					for (Iterator<AbstractShape<RKey>> iter = new Iteration<AbstractShape<RKey>>(((ChartDisplayList) printingDisplayList).frontToBackIterator()).iterator(); iter.hasNext(); ) {
						AbstractShape<RKey> relatedShape = iter.next();
						RKey relRKey = relatedShape.key();
						if ((relRKey instanceof AID) && ((AID) relRKey).eid().equals(key)) {
							update(relatedShape);
						}
					}
				}
			}
		}
		mRowPanel.update(key);
	}
	
	/**
	 * Resyncs every shape in the current and printing lists, then the overlay and the row panel. A
	 * null overlay fails update's GraphShape test and is skipped.
	 */
	@Override
	public void updateAll() {
		if (!(currentDisplayList instanceof ChartDisplayList)) return;
		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartDisplayList) currentDisplayList).frontToBackIterator())) {
			update(shape);
		}
		if (printingDisplayList != null) {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartDisplayList) printingDisplayList).frontToBackIterator())) {
				update(shape);
			}
		}
		update(mOverlayShape);
		mRowPanel.updateAll();
	}

	/**
	 * Tints the given part of the key's shape with the connect-target colour after clearing any
	 * earlier hover; an unknown key leaves nothing hovered.
	 */
	@Override
	public void setHover(RKey key, Object part) {
		clearHover();
		AbstractShape<RKey> shape = shapeForKey(key);
		if (shape != null) {
			hoverKey = key;
			shape.setPartColor(part, CONNECT_TARGET_HALO_COLOR);
			repaint(shape.screenFrame());
		}
	}
	
	@Override
	public void clearHover() {
		if (hoverKey != null) {
			AbstractShape<RKey> shape = shapeForKey(hoverKey);
			if (shape != null) {
				shape.setPartColor(null, null);
				repaint(shape.screenFrame());
			}
			hoverKey = null;
		}
	}
	
	/**
	 * Tests the overlay's user-space frame before the list's own hit test, because the overlay is
	 * drawn on top of the chart.
	 */
	@Override
	public RKey keyHitByPoint(Point2 p) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return null;
		// The mOverlayShape can capture clicks, so check for it first
		if ((mOverlayShape != null) && (mOverlayShapeUserFrame.contains(p))) return mOverlayShape.key();
		return ((ChartDisplayList) currentDisplayList).keyHitByPoint(p);
	}

	@Override
	public EID eidHitByPoint(Point2 p) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return null;
		// The mOverlayShape can capture clicks, so check for it first
		if ((mOverlayShape != null) && (mOverlayShapeUserFrame.contains(p))) return GraphUtils.eidForKey(mOverlayShape.key());
		return ((ChartDisplayList) currentDisplayList).eidHitByPoint(p);
	}

	/**
	 * Returns null rather than an empty set when the current list is not a ChartDisplayList.
	 */
	@Override
	public Set<EID> eidsHitByRect(Rect2 userFrame) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return null;
		return ((ChartDisplayList) currentDisplayList).eidsHitByRect(userFrame);
	}
	
	@Override
	public RKey eidPartHitByPoint(Point2 p) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return null;
		if ((mOverlayShape != null) && (mOverlayShapeUserFrame.contains(p))) {
			return GraphUtils.eidForKey(mOverlayShape.key()); // we don't define parts for mOverlayShape, so actual eid is returned
		}
		return ((ChartDisplayList) currentDisplayList).eidPartHitByPoint(p);
	}

	/**
	 * Halos the element's shape in the screen and printing lists and the row panel. Edges are also
	 * tracked in mSelectedEdgeShapes and the overlay rebuilt, so selecting a second edge removes
	 * the overlay and deselecting back to one brings it back.
	 */
	@Override
	public void setSelected(EID primaryEid, boolean select) {
		AbstractShape<RKey> shape = screenDisplayList.get(primaryEid);
		if (shape != null) {
			shape.setHaloColor(select ? SELECTION_HALO_COLOR : null);
			if (document.isEdge(primaryEid)) {
				if (select) {
					mSelectedEdgeShapes.add(primaryEid);
				} else {
					mSelectedEdgeShapes.remove(primaryEid);
				}
				manageOverlayShape(true);
			}
			repaint(shape.screenFrame());
		}
		if (printingDisplayList != null) {
			AbstractShape<RKey> printingShape = printingDisplayList.get(primaryEid);
			if (printingShape != null) {
				printingShape.setHaloColor(select ? SELECTION_HALO_COLOR : null);
			}
		}
		mRowPanel.setSelected(primaryEid, select);
	}

	/**
	 * Unions the user frames of all selected shapes in the current list, plus the overlay's user
	 * frame when one is shown; returns null when nothing is selected.
	 */
	@Override
	public Rect2 selectionBounds() {
		Rect2 bounds = null;

		for (RKey key : currentDisplayList.keys()) {
			AbstractShape<RKey> shape = currentDisplayList.get(key);
			if (document.isSelected(GraphUtils.eidForKey(shape.key()))) {
				Rect2 userFrame = shape.frame();
				if (bounds == null) {
					bounds = userFrame;
				} else {
					bounds = bounds.unionWithEmpty(userFrame);
				}
			}
		}
		if (mOverlayShape != null) {
			assert bounds != null;
			bounds = bounds.unionWithEmpty(mOverlayShapeUserFrame);
		}
		return bounds;
	}

	/**
	 * Returns the part name only for the five connection parts: predecessor, successor, split,
	 * head and tail. Any other AID part, and any EID, yields null, which callers treat as the
	 * whole element.
	 */
	public static String getPartKey(RKey key) { // identify proper keys of DecisionGraph parts
		if (key instanceof AID) {
			Object part = ((AID) key).key();
			if ((part instanceof String) &&
				((part.equals("predecessor")) || (part.equals("successor")) ||
					(part.equals("split")) || (part.equals("head")) ||
					(part.equals("tail")))) {
				return (String) part;
			}
		}
		return null;
	}

	/**
	 * Colours matching shapes during a connection drag. A connection part gets the target part
	 * colour; a whole element gets a blue halo when the target is legal and a red one when not.
	 * Turning off clears whichever was set.
	 */
	@Override
	public void setIsConnectTarget(RKey key, boolean on, boolean legal) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return;
		for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartDisplayList) currentDisplayList).frontToBackIterator())) {
			EID e = (key instanceof AID) ? ((AID) key).eid() : (EID) key;
			if (GraphUtils.eidForKey(shape.key()).equals(e)) {
				String part = getPartKey(key);
				if (on) {
					if (part != null) {
						shape.setPartColor(part, CONNECT_TARGET_HALO_COLOR);
					} else {
						shape.setHaloColor(legal ? CONNECT_TARGET_HALO_COLOR : CONNECT_TARGET_ILLEGAL_HALO_COLOR);
					}
				} else {
					if (part != null) {
						shape.setPartColor(null, null);
					} else {
						shape.setHaloColor(null);
					}
				}
				repaint(shape.screenFrame());
			}
		}
	}
	
	/**
	 * Returns an empty set, not null, when the current list is not a ChartDisplayList.
	 */
	@Override
	public Set<RKey> displayedKeys() {
		if (!(currentDisplayList instanceof ChartDisplayList)) return new HashSet<RKey>();
		AbstractDisplayList<RKey> list = currentDisplayList;
		return list.keys();
	}

	@Override
	public Vector<AbstractShape<RKey>> shapesForKey(EID key) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return null;
		return ((ChartDisplayList) currentDisplayList).shapesForKey(key);
	}

	/**
	 * For AID keys, first the overlay when it belongs to the same element, then the row panel's
	 * shape for that element. EID keys, and AIDs matching neither, come from the current list.
	 */
	@Override
	public AbstractShape<RKey> shapeForKey(RKey key) {
		if (!(currentDisplayList instanceof ChartDisplayList)) return null;
		if (key instanceof AID) {
			EID eid = ((AID) key).eid();
			if ((mOverlayShape != null) && (GraphUtils.eidForKey(mOverlayShape.key()).equals(eid))) {
				return mOverlayShape;
			} else {
				AbstractShape<RKey> shape = mRowPanel.shapeForKey(eid);
				if (shape != null) return shape;
			}
		}
		return currentDisplayList.get(key);
	}

	/**
	 * Freezing stores the current list as frozenDisplayList so rows can be rearranged; a later
	 * unfrozen call reinstalls it as both current and screen list. Layout runs with rezoom off
	 * while freezing, which also disables animation. Off the event thread, a freezing call blocks
	 * until layout finishes, while an unfreezing call is only queued.
	 */
	@Override
	public void layout(boolean animate, boolean freezeRows) {
		if (freezeRows && (frozenDisplayList == null)) {
			frozenDisplayList = currentDisplayList;
		} else if (!freezeRows && (frozenDisplayList != null)) {
			currentDisplayList = frozenDisplayList;
			screenDisplayList = currentDisplayList;
			printingDisplayList = null;
			frozenDisplayList = null;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			_layout(animate, !freezeRows);
		} else {
			if (freezeRows) {
				try {
					SwingUtilities.invokeAndWait(() -> _layout(animate, !freezeRows));
				} catch (Exception e) {
				}
			} else {
				SwingUtilities.invokeLater(() -> _layout(animate, !freezeRows));
			}
		}
	}
	
	/**
	 * Sizes the canvas from the screen list's width, or the printing list's if wider, plus 8 units
	 * of margin, and a height of 20 units per row plus 1. For example, 10 rows and a 600-wide list
	 * give 608×201 before widening to fill the scroll pane beside the row panel. screenDisplayList
	 * must be set. The row panel is measured first because mRowWidth feeds the width.
	 */
	public void recalcUserSize() {
		int chartWidth = expandedScreenFrame(screenDisplayList.screenFrame()).width() + HORIZ_MARGIN*2; // total width needed for Chart
		int nRows = mChartRows.size();
		int chartHeight = (int) ((3 + SPINNER_SIZE.height()) * nRows + 1) + VERT_MARGIN*2;
		if (printingDisplayList != null) {
			int printingWidth = expandedScreenFrame(printingDisplayList.screenFrame()).width() + HORIZ_MARGIN*2;
			if (printingWidth > chartWidth) { // use the wider of the two
				chartWidth = printingWidth;
			}
		}
		mChartWidth = chartWidth;
		mRowPanel.calcPreferredSize(); // time to calculate the Rows and their offsets
		calcPreferredSizeIfJustSwapped();
		// Include space for the RowPanel in the Chart
		int totalWidth = getScrollPane().getWidth() - mRowWidth;
		System.out.println("CC.recalcUserSize");
		setMySize(
			new Delta2i(
				MathUtils.max(mChartWidth, totalWidth, MIN_SIZE.dx),
				Math.max(chartHeight, MIN_SIZE.dy)
			)
		);
		mColumnPanel.calcPreferredSize(getGraphics());
	}

	/**
	 * Drops all four list references. Until the next layout, painting does nothing and hit tests
	 * and lookups return null, except selectionBounds, setSelected and recalcUserSize, which
	 * expect a list to be set.
	 */
	@Override
	public void clearDisplayList() {
		currentDisplayList = null;
		frozenDisplayList = null;
		screenDisplayList = null;
		printingDisplayList = null;
	}

	/**
	 * Rebuilds the selected-edge set from the document's selection and recreates the overlay from
	 * scratch without repainting. Called after each layout, because the old overlay frame was
	 * placed against the old list's geometry.
	 */
	private void findSelectedEdgeShapes() {
		mSelectedEdgeShapes.clear();
		for (EID e : document.selection()) {
			if (document.isEdge(e)) {
				mSelectedEdgeShapes.add(e);
			}
		}
		mOverlayShape = null;
		manageOverlayShape(false);
	}

	public AbstractShape<RKey> getOverlayShape() {
		return mOverlayShape;
	}

	public Rect2 getOverlayShapeUserFrame() {
		return mOverlayShapeUserFrame;
	}

	/**
	 * Rebuilds the chart and row lists from the graph and installs them, either at once or through
	 * an interpolated animation. It then resizes the canvas and repaints the three companion
	 * panels. layout routes calls here onto the event thread; while animating, frames are painted
	 * synchronously.
	 */
	public void _layout(boolean animate, boolean rezoom) {
		if (animationSpeed == 0.0) {
			animate = false;
		}
		if (!rezoom) {
			animate = false;
		}
		// Animation interpolates from a StaticDisplayList. When the installed list is of another
		// kind, an animated call returns without relayout, which also keeps the cast in
		// beginInterpolation valid.
		if (animate && (currentDisplayList != null) && !(currentDisplayList instanceof StaticDisplayList)) {
			return;
		}

		boolean newStyle = false;
		// Rows are cleared before the new chart list lays out. The row panel then builds its list
		// from whatever mChartRows holds afterwards, without installing it yet.
		mChartRows.clear();
		mRowIndexMap.clear();
		ChartDisplayList nextDisplayList = new ChartDisplayList(graph, document, (newStyle ? currentDisplayList : null), ChartComponent.this);
		nextDisplayList.performLayout(4, 0);
		ChartRowDisplayList previousRowDisplayList = ((ChartRowDisplayList) mRowPanel.getCurrentRowDisplayList());
		ChartRowDisplayList nextRowDisplayList = mRowPanel.performLayout(mChartRows, false);

		// When animating, the chart and the row panel both show interpolating lists that blend
		// from the old layout to the new one. The canvas is first sized to the union of the old
		// and new frames, so neither state is clipped.
		if (animate && (currentDisplayList != null)) { // animate
			Rect2i currentFrame = adjustScreenFrame(expandedScreenFrame(currentDisplayList.screenFrame()));
			Rect2i nextFrame = adjustScreenFrame(expandedScreenFrame(nextDisplayList.screenFrame()));

			ChartInterpolableDisplayList interpolableDisplayList = new ChartInterpolableDisplayList(graph, document.getDisplayTheme());
			interpolableDisplayList.beginInterpolation((StaticDisplayList) currentDisplayList, nextDisplayList);
			currentDisplayList = interpolableDisplayList;
			
			ChartInterpolableDisplayList rowInterpolableDisplayList = new ChartInterpolableDisplayList(graph, document.getDisplayTheme());
			rowInterpolableDisplayList.beginInterpolation(previousRowDisplayList, nextRowDisplayList);
			mRowPanel.setCurrentRowDisplayList(rowInterpolableDisplayList);
			
			prepareForAnimation();
			Rect2i unionFrame = currentFrame.unionNoEmpty(nextFrame);
			setMySize(unionFrame.size);
			
			// Depending on the "animation style" preference, we will either have:
			// 1: a fixed frame rate, with varying time and quality
			// 2: a variable frame rate, with a fixed time to go to the end

			double seconds = animationSpeed;
			// Adaptive timing picks a duration between a minimum and a maximum set by the adaptive
			// speed preference. The change fraction, capped at 5, is multiplied by a count
			// coefficient from the list size clamped to 10–40. The product, capped at 1, gives the
			// position in that range: small changes among few objects stay near the minimum,
			// larger changes among 40 or more objects move toward the maximum.
			if (adaptiveAnimation) {
				double minSeconds = MathUtils.denormalize(adaptiveSpeed, ADAPTIVE_SLOW_MIN_SECONDS, ADAPTIVE_FAST_MIN_SECONDS);
				double maxSeconds = MathUtils.denormalize(adaptiveSpeed, ADAPTIVE_SLOW_MAX_SECONDS, ADAPTIVE_FAST_MAX_SECONDS);

				double changeFraction = interpolableDisplayList.getMaxChangeFraction();
				changeFraction = changeFraction > 5.0 ? 5.0 : changeFraction;
				double count = interpolableDisplayList.size();
				count = MathUtils.clamp((int) count, ADAPTIVE_OBJECT_MIN_COUNT, ADAPTIVE_OBJECT_MAX_COUNT);
				double countCoefficient = MathUtils.normalize(count, ADAPTIVE_OBJECT_MIN_COUNT, ADAPTIVE_OBJECT_MAX_COUNT);
				seconds = MathUtils.denormalize(Math.min(changeFraction * countCoefficient, 1.0), minSeconds, maxSeconds);
			}

			if (fixedFrameRate) {
				int frames = (int) Math.round(seconds * FRAMES_PER_SECOND);
				fixedFrameRateAnimationLoop(frames, FRAMES_PER_SECOND, Easing.IN_AND_OUT, currentFrame, interpolableDisplayList, rowInterpolableDisplayList);
			} else {
				fixedTimeAnimationLoop(seconds, Easing.IN_AND_OUT, currentFrame, interpolableDisplayList, rowInterpolableDisplayList);
			}

			// After the animation, the new list becomes both current and screen list. The printing
			// list is dropped because it reflects the old layout, and zoom tracking restarts. The
			// overlay is rebuilt before interpolation ends, so its repaint uses the new geometry.
			currentDisplayList = nextDisplayList;
			screenDisplayList = currentDisplayList;
			printingDisplayList = null;
			lastZoomFraction = -1.0;
			mRowPanel.setCurrentRowDisplayList(nextRowDisplayList);
			if (rezoom) setMySize(nextFrame.size);
			findSelectedEdgeShapes();
			interpolableDisplayList.endInterpolation();

			if (mOverlayShape != null) {
				repaint(mOverlayShape.screenFrame().asRectangle());
			}
			mRowPanel.repaint();
		} else { // just switch
			currentDisplayList = nextDisplayList;
			screenDisplayList = currentDisplayList;
			printingDisplayList = null;
			lastZoomFraction = -1.0;
			mRowPanel.setCurrentRowDisplayList(nextRowDisplayList);
			findSelectedEdgeShapes();
			if (rezoom) {
				setMySize(adjustScreenFrame(expandedScreenFrame(currentDisplayList.screenFrame())).size);
				reveal();
				repaint();
			}
		}
		
		// Common tail for both paths; same sizing as recalcUserSize, but taken from the current
		// list's frame and ignoring any printing list.
		int chartWidth = expandedScreenFrame(currentDisplayList.screenFrame()).width() + HORIZ_MARGIN*2; // total width needed for Chart
		int nRows = mChartRows.size();
		int chartHeight = (int) ((3 + SPINNER_SIZE.height()) * nRows + 1) + VERT_MARGIN*2;
		mChartWidth = chartWidth;
		mRowPanel.calcPreferredSize(); // time to calculate the Rows and their offsets
		calcPreferredSizeIfJustSwapped();
		// Include space for the RowPanel in the Chart
		int totalWidth = getScrollPane().getWidth() - mRowWidth;
		setMySize(
			new Delta2i(
				MathUtils.max(mChartWidth, totalWidth, MIN_SIZE.dx),
				Math.max(chartHeight, MIN_SIZE.dy)
			)
		);
		mColumnPanel.calcPreferredSize(getGraphics());
		mCornerPanel.repaint();
		mRowPanel.repaint();
		mColumnPanel.repaint();
	}
	
	/**
	 * Lays out a separate list for printing without disturbing the screen. The rows and index map
	 * are copied, cleared so the new layout can refill them, and restored once the printing list
	 * is kept.
	 */
	private void layoutForPrinting() {

		ArrayList<ChartRow> previousChartRows = new ArrayList<ChartRow>(mChartRows);
		HashMap<EID,Integer> previousRowIndexMap = new HashMap<EID,Integer>(mRowIndexMap);

		mChartRows.clear();
		mRowIndexMap.clear();
		ChartDisplayList nextDisplayList = new ChartDisplayList(graph, document, null, ChartComponent.this);
		nextDisplayList.performLayout(4, 0);
		printingDisplayList = nextDisplayList;
	
		mChartRows.clear();
		mRowIndexMap.clear();
		mChartRows.addAll(previousChartRows);
		mRowIndexMap.putAll(previousRowIndexMap);
	}
	
	/**
	 * When the bottom edge moves between frames, the strip between the old and new bottoms is
	 * painted at once across the full width. Bottoms at 300 then 260 paint from y 259 with a
	 * height of 40 + 2 = 42.
	 */
	private void paintBottomBorder(Rect2i lastFrame, Rect2i thisFrame) {
		// If two frames are different heights, 
		// they each have a unique rectangle of area that is to be
		// painted "immediately" if the animation is to work properly.
		int border, height;
		int lastBottom = lastFrame.yMax();
		int thisBottom = thisFrame.yMax();
		if (lastBottom > thisBottom) {
			height = lastBottom - thisBottom;
			border = thisBottom;
		} else {
			height = thisBottom - lastBottom;
			border = lastBottom;
		}
		if (height != 0) {
			paintImmediately(0, border - 1, (int) (getUserSize().width() / getZoomFraction()), height + 1 + 1);
		}
	}
	
	/**
	 * Draws frameCount + 1 frames at eased fractions 0, 1/n, …, 1, paced by a FrameRateLimiter
	 * when a positive rate is given. Each frame repaints the union of the previous and current
	 * chart frames, so vacated area is cleared, then moves the row panel to the same fraction.
	 */
	private void fixedFrameRateAnimationLoop(int frameCount, double framesPerSecond, Easing easing, Rect2i firstFrame, ChartInterpolableDisplayList interpolableDisplayList, ChartInterpolableDisplayList rowInterpolableDisplayList) {
		FrameRateLimiter limiter = null;
		if (framesPerSecond > 0.0) {
			limiter = new FrameRateLimiter(framesPerSecond);
		}
		Rect2i rowLastFrame = rowInterpolableDisplayList.screenFrame();

		for (int frameIndex = 0; frameIndex <= frameCount; frameIndex++) {
			if (limiter != null) {
				limiter.startFrame();
			}
			double easedXFraction = ease(MathUtils.normalize(frameIndex, 0.0, frameCount), easing);
			interpolableDisplayList.setInterpolation(easedXFraction);
			Rect2i thisFrame = adjustScreenFrame(expandedScreenFrame(interpolableDisplayList.screenFrame()));
			Rect2i mustPaintFrame = firstFrame.unionNoEmpty(thisFrame);
			reveal();
			paintImmediately(mustPaintFrame);
			paintBottomBorder(firstFrame, thisFrame);
			firstFrame = thisFrame;

			rowInterpolableDisplayList.setInterpolation(easedXFraction);
			Rect2i rowThisFrame = rowInterpolableDisplayList.screenFrame();
			// A change in row panel width changes the scroll pane layout, so the panel is
			// re-measured and the whole scroll pane repainted; otherwise only the union of the old
			// and new row frames is painted.
			if (rowThisFrame.width() != rowLastFrame.width()) {
				mRowPanel.calcPreferredSize();
				getScrollPane().paintImmediately(getScrollPane().getBounds());
			} else {
				Rect2i mustPaintRowFrame = rowLastFrame.unionNoEmpty(rowThisFrame);
				mRowPanel.paintImmediately(mustPaintRowFrame.asRectangle());
			}
			rowLastFrame = rowThisFrame;

			if (limiter != null) {
				limiter.endFrame();
			}
		}
	}

	/**
	 * Advances by elapsed wall-clock time, so the animation lasts totalSeconds whatever the frame
	 * rate. A zero duration forces the fraction to 1.0 rather than normalising over an empty
	 * range.
	 */
	private void fixedTimeAnimationLoop(double totalSeconds, Easing easing, Rect2i firstFrame, ChartInterpolableDisplayList interpolableDisplayList, ChartInterpolableDisplayList rowInterpolableDisplayList) {
		FrameTimer timer = new FrameTimer();
		double elapsedTime = 0;
		boolean finished = false;
		Rect2i rowLastFrame = rowInterpolableDisplayList.screenFrame();

		while (elapsedTime <= totalSeconds) {
			double easedXFraction = ease(MathUtils.approximatelyEquals(totalSeconds, 0.0) ? 1.0 : MathUtils.normalize(elapsedTime, 0.0, totalSeconds), easing);
			interpolableDisplayList.setInterpolation(easedXFraction);		
			Rect2i thisFrame = adjustScreenFrame(expandedScreenFrame(interpolableDisplayList.screenFrame()));
			Rect2i mustPaintFrame = firstFrame.unionNoEmpty(thisFrame);
			reveal();
			paintImmediately(mustPaintFrame);
			paintBottomBorder(firstFrame, thisFrame);
			firstFrame = thisFrame;

			rowInterpolableDisplayList.setInterpolation(easedXFraction);
			Rect2i rowThisFrame = rowInterpolableDisplayList.screenFrame();
			if (rowThisFrame.width() != rowLastFrame.width()) {
				mRowPanel.calcPreferredSize();
				getScrollPane().paintImmediately(getScrollPane().getBounds());
			} else {
				Rect2i mustPaintRowFrame = rowLastFrame.unionNoEmpty(rowThisFrame);
				mRowPanel.paintImmediately(mustPaintRowFrame.asRectangle());
			}
			rowLastFrame = rowThisFrame;

			if (finished) {
				break;
			}
			// Once time passes the end it is clamped, and one last frame is drawn at exactly
			// fraction 1. A 1.0 s animation that reads 1.03 s draws its final frame at 1.0 and
			// then stops.
			elapsedTime = timer.time();
			// Clamp to the end and draw one last frame there.
			if (elapsedTime > totalSeconds) {
				elapsedTime = totalSeconds;
				finished = true;
			}
		}
	}

	/**
	 * Easing curves for animations; _layout always passes IN_AND_OUT.
	 */
	private enum Easing {
		NONE,
		IN,
		OUT,
		IN_AND_OUT
	}

	/**
	 * Passes a linear fraction through the matching GeometryUtils curve; the trailing return can
	 * only run if a constant without a case is added.
	 */
	private double ease(double x, Easing easing) {
		switch (easing) {
		case NONE:
			return x;	
		case IN:
			return GeometryUtils.easeIn(x);	
		case OUT:
			return GeometryUtils.easeOut(x);	
		case IN_AND_OUT:
			return GeometryUtils.easeInAndOut(x);	
		}
		assert false;
		return x;
	}

	/**
	 * Widens a frame by HORIZ_MARGIN (4) and adds VERT_MARGIN (0) to its height, so 600×400
	 * becomes 604×400.
	 */
	private Rect2i adjustScreenFrame(Rect2i screenFrame) {
		// Pad the frame by the horizontal margin.
		screenFrame = screenFrame.setSize(screenFrame.size.add(HORIZ_MARGIN, VERT_MARGIN));
		return screenFrame;
	}

	private void prepareForAnimation() {
	}

	/**
	 * Sets the canvas user size to at least the requested size plus margins, the viewport's size
	 * in user units, and MIN_SIZE. A 500×200 request in a viewport of 800×600 user units yields
	 * 800×600, so the canvas always fills the visible area.
	 */
	private void setMySize(Delta2i size) {
		Delta2 hiddenCanvasSize = Delta2.ZERO;
		JViewport viewport = getViewport();
		if (viewport != null) {
			hiddenCanvasSize = convertViewportToUser(new Delta2(viewport.getSize()));
		}
		// Never smaller than the visible viewport.
		double newWidth = MathUtils.max(size.dx + HORIZ_MARGIN, hiddenCanvasSize.dx, MIN_SIZE.dx);
		double newHeight = MathUtils.max(size.dy + VERT_MARGIN, hiddenCanvasSize.dy, MIN_SIZE.dy);
		setUserSize(new Delta2(newWidth, newHeight));
	}

	@Override
	protected void reZoom(Point2i canvasPivot) {
		super.reZoom(canvasPivot);
	}

	/**
	 * Runs on resize and keeps the canvas at least viewport-sized for the current list; does
	 * nothing before the first layout.
	 */
	@Override
	public void updateSize() {
		if (currentDisplayList != null) {
			setMySize(expandedScreenFrame(currentDisplayList.screenFrame()).size);
		}
	}
	
	/**
	 * paintComponent fills the background itself, so Swing does not paint underneath.
	 */
	@Override
	public boolean isOpaque() {
		return true;
	}
	
	/**
	 * Applies the theme to every displayed chart shape, every row shape and the overlay. Each
	 * displayed shape must be a GraphShape or the cast throws.
	 */
	@Override
	public void updateTheme(DisplayTheme theme) {
		Set<RKey> keys = displayedKeys();
		for (RKey key : keys) {
			GraphShape shape = (GraphShape) shapeForKey(key);
			shape.setTheme(theme);
		}
		keys = mRowPanel.currentRowDisplayList == null ? null : mRowPanel.currentRowDisplayList.keys();
		if (keys != null) {
			for (RKey key : keys) {
				GraphShape shape = (GraphShape) mRowPanel.shapeForKey(key);
				shape.setTheme(theme);
			}
		}
		if (mOverlayShape != null) ((ChartEdgeInfoShape) mOverlayShape).setTheme(theme);
	}

	/**
	 * Shows the edge overlay only when exactly one edge is selected and its note measures
	 * non-empty. The overlay starts 8 units right of the edge shape's top-right corner in viewport
	 * coordinates, then shifts left or up so its right and bottom edges stay within the chart
	 * frame's. With doRepaints, both the old and new areas are repainted.
	 */
	@SuppressWarnings("unchecked")
	private void manageOverlayShape(boolean doRepaints) {
		if ((mOverlayShape != null) && doRepaints) {
			repaint(mOverlayShape.drawFrame().asRectangle());
		}
		if (mSelectedEdgeShapes.size() == 1) {
			EID edgeEID = mSelectedEdgeShapes.iterator().next();
			AbstractShape<RKey> shape = screenDisplayList.get(edgeEID);
			Delta2 noteSize = ChartEdgeInfoShape.premeasure(document, edgeEID);
			if (!noteSize.isEmpty()) {
				Rect2 frame =
					new Rect2(
						convertUserToViewport(shape.frame().xMax_yMin()).add(8.0, 0.0),
						noteSize
					);
				mOverlayShape = new ChartEdgeInfoShape(new AID(edgeEID, PART_EDGE_INFO), frame, document, ChartComponent.this);
				((ChartEdgeInfoShape) mOverlayShape).syncToAttributes();
				mOverlayShape.setHaloWidth(SELECTION_HALO_WIDTH);
				mOverlayShape.setHaloColor(SELECTION_HALO_COLOR);
				Rect2i screenFrame = expandedScreenFrame(currentDisplayList.screenFrame());
				Rect2 shapeFrame = mOverlayShape.frame();
				double dx = 0.0, dy = 0.0;
				// A chart frame ending at x 600 and an overlay ending at x 650 give dx = −50,
				// moving the overlay 50 units left.
				if (screenFrame.xMax() < shapeFrame.xMax()) {
					dx = screenFrame.xMax() - shapeFrame.xMax();
				}
				if (screenFrame.yMax() < shapeFrame.yMax()) {
					dy = screenFrame.yMax() - shapeFrame.yMax();
				}
				if ((dx != 0.0) || (dy != 0.0)) {
					shapeFrame = shapeFrame.add(dx, dy);
					((ChartEdgeInfoShape) mOverlayShape).setFrame(shapeFrame);
				}
				mOverlayShapeUserFrame = convertViewportToUser(shapeFrame);
				if (doRepaints) {
					repaint(mOverlayShape.drawFrame().asRectangle());
				}
			}
		} else {
			mOverlayShape = null;
		}
	}

	private Delta2 getImageableSize(PageFormat pf) {
		return new Delta2(pf.getImageableWidth(), pf.getImageableHeight());
	}
	
	/**
	 * Counts pages at unit scale: ceil(frame width / imageable width) across, and ceil(frame
	 * height / usable height) down, where usable height is the imageable height less header and
	 * footer space. A 1200×900 frame on a 540×720 imageable area with only a header gives 3 across
	 * and ceil(900/704) = 2 down. Also resets printScaling to 1.
	 */
	@Override
	public void calcNumPages(Dimension pages, PageFormat pf, String[] header, String[] footer) {
		Delta2 imageable = getImageableSize(pf);
		int headerSpace = 0, footerSpace = 0;
		if ((header[0].length() > 0) || (header[1].length() > 0) || (header[2].length() > 0)) {
			headerSpace = sHeaderFooterSpace;
		}
		if ((footer[0].length() > 0) || (footer[1].length() > 0) || (footer[2].length() > 0)) {
			footerSpace = sHeaderFooterSpace;
		}
		Rect2i frame = getPrintFrame();
		double wide = Math.ceil(frame.width() / imageable.dx);
		double high = Math.ceil(frame.height() / (imageable.dy - headerSpace - footerSpace));
		// A zero-sized frame still takes one page.
		if (wide == 0) wide = 1;
		if (high == 0) high = 1;
		pages.setSize(wide, high);
		printScaling = 1.0;
	}

	public double getPrintScaling() {
		return printScaling;
	}
	
	/**
	 * Fits the print frame into pagesWide × pagesHigh pages by scaling for the tighter dimension,
	 * and returns the page counts actually used. For a 1200×900 frame and 2×1 pages of 540×704
	 * usable area, 1080/704 ≈ 1.53 is not below 1200/900 ≈ 1.33, so height rules: scale 704/900 ≈
	 * 0.782, 1 page high and ceil(1200 × 0.782 / 540) = 2 wide.
	 */
	@Override
	public Delta2i setPrintScalingFromPages(PageFormat pf, int pagesWide, int pagesHigh, String[] header, String [] footer) {
		Delta2 imageable = getImageableSize(pf);
		int headerSpace = 0, footerSpace = 0;
		if ((header[0].length() > 0) || (header[1].length() > 0) || (header[2].length() > 0)) {
			headerSpace = sHeaderFooterSpace;
		}
		if ((footer[0].length() > 0) || (footer[1].length() > 0) || (footer[2].length() > 0)) {
			footerSpace = sHeaderFooterSpace;
		}
		Rect2i frame = getPrintFrame();
		
		if ((frame.width() == 0) || (frame.height() == 0)) {
			printScaling = 1.0; // just one page
			return new Delta2i(1, 1);
		}

		// which dimension is materially more restrictive?
		double requestedWidth = imageable.dx * pagesWide;
		double requestedHeight = (imageable.dy - headerSpace - footerSpace) * pagesHigh;
		if (requestedWidth / requestedHeight < (double) frame.width() / frame.height()) {
			printScaling = requestedWidth / frame.width();
			int wide = (int) Math.ceil(frame.width() * printScaling / imageable.dx);
			// Shrinking 1% at a time stops floating-point rounding from making ceil report one
			// more page than requested.
			while (wide > pagesWide) {
				printScaling *= 0.99;
				wide = (int) Math.ceil(frame.width() * printScaling / imageable.dx);
			}
			// The other dimension takes however many pages the chosen scale needs, which may be
			// fewer than requested.
			pagesHigh = (int) Math.ceil(frame.height() * printScaling / (imageable.dy - headerSpace - footerSpace));
		} else {
			printScaling = requestedHeight / frame.height();
			int high = (int) Math.ceil(frame.height() * printScaling / (imageable.dy - headerSpace - footerSpace));
			while (high > pagesHigh) {
				printScaling *= 0.99;
				high = (int) Math.ceil(frame.height() * printScaling / (imageable.dy - headerSpace - footerSpace));
			}
			pagesWide = (int) Math.ceil(frame.width() * printScaling / imageable.dx);
		}
		return new Delta2i(pagesWide, pagesHigh);
	}
	
	/** returns desired pageHeight if this scaling was set */
	@Override
	public int setPrintScalingFromPagesWide(PageFormat pf, int pagesWide, String[] header, String[] footer) {
		// Scales so the frame spans exactly pagesWide pages across and returns the pages high that
		// follow. Two pages of 540 for a 1200×900 frame give scale 0.9, and with only a header
		// set, ceil(810 / 704) = 2 pages high.
		Delta2 imageable = getImageableSize(pf);
		int headerSpace = 0, footerSpace = 0;
		if ((header[0].length() > 0) || (header[1].length() > 0) || (header[2].length() > 0)) {
			headerSpace = sHeaderFooterSpace;
		}
		if ((footer[0].length() > 0) || (footer[1].length() > 0) || (footer[2].length() > 0)) {
			footerSpace = sHeaderFooterSpace;
		}
		Rect2i frame = getPrintFrame();
		
		if ((frame.width() == 0) || (frame.height() == 0)) {
			printScaling = 1.0; // just one page
			return 1;
		}

		// we assume that we should scale according to the specified pagesWide, and that 
		// pageHeight can be calculated
		printScaling = pagesWide * imageable.dx / frame.width();
		int wide = (int) Math.ceil(frame.width() * printScaling / imageable.dx);
		assert wide >= pagesWide;
		while (wide > pagesWide) {
			printScaling *= 0.99;
			wide = (int) Math.ceil(frame.width() * printScaling / imageable.dx);
		}
		return (int) Math.ceil(frame.height() * printScaling / (imageable.dy - headerSpace - footerSpace));
	}
	
	/**
	 * Mirror of setPrintScalingFromPagesWide: scales to pagesHigh pages of usable height and
	 * returns the pages wide that follow.
	 */
	@Override
	public int setPrintScalingFromPagesHigh(PageFormat pf, int pagesHigh, String[] header, String[] footer) {
		Delta2 imageable = getImageableSize(pf);
		int headerSpace = 0, footerSpace = 0;
		if ((header[0].length() > 0) || (header[1].length() > 0) || (header[2].length() > 0)) {
			headerSpace = sHeaderFooterSpace;
		}
		if ((footer[0].length() > 0) || (footer[1].length() > 0) || (footer[2].length() > 0)) {
			footerSpace = sHeaderFooterSpace;
		}
		Rect2i frame = getPrintFrame();
		
		if ((frame.width() == 0) || (frame.height() == 0)) {
			printScaling = 1.0; // just one page
			return 1;
		}

		printScaling = pagesHigh * (imageable.dy - headerSpace - footerSpace) / frame.height();
		int high = (int) Math.ceil(frame.height() * printScaling / (imageable.dy - headerSpace - footerSpace));
		assert high >= pagesHigh;
		while (high > pagesHigh) {
			printScaling *= 0.99;
			high = (int) Math.ceil(frame.height() * printScaling / (imageable.dy - headerSpace - footerSpace));
		}
		return (int) Math.ceil(frame.width() * printScaling / imageable.dx);
	}
	
	/**
	 * Print extent per option. -2, 3 and 4 add the row panel's width and the column header's
	 * height to the chart frame; 1 adds only the header height; 2 is the row panel plus header; -1
	 * and 0 use the chart frame alone.
	 */
	@Override
	public Rect2i getPrintFrame() {
		Rect2i frame;
		switch (printOption) {
		case -2: {
			Rect2i chartFrame = getDisplayListScreenFrame();
			frame = chartFrame.setSize(new Delta2i(chartFrame.width() + (int) mRowPanel.getFrame().width(), chartFrame.height() + getColumnView().getBounds().height));
		} break;
		case -1: {
			frame = getDisplayListScreenFrame();
		} break;
		case ChartComponent.OPTION_CHART_ONLY: {
			Rect2i chartFrame = getDisplayListScreenFrame();
			frame = chartFrame.setSize(new Delta2i(chartFrame.width(), chartFrame.height() + getColumnView().getBounds().height));
		} break;
		case ChartComponent.OPTION_SUMMARY_ONLY: {
			frame = mRowPanel.getFrame().asRect2i();
			frame = frame.setSize(new Delta2i(frame.width(), frame.height() + getColumnView().getBounds().height));
		} break;
		case ChartComponent.OPTION_BOTH_SUMMARY_ONCE:
		case ChartComponent.OPTION_BOTH_SUMMARY_ALL: {
			Rect2i chartFrame = getDisplayListScreenFrame();
			frame = chartFrame.setSize(new Delta2i(chartFrame.width() + (int) mRowPanel.getFrame().width(), chartFrame.height() + getColumnView().getBounds().height));
		} break;
		default: {
			frame = getDisplayListScreenFrame();
		} break;
		}
		return frame;
	}
	
	/**
	 * Prints with the document's own header, footer, halo and save-ink settings.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		return print(g, pf, pageIndex, document.getHeader(), document.getFooter(),
			document.getPrintShowSelectionHalo(), document.getPrintSaveInk());
	}

	/**
	 * Renders one page of a grid of pages that tiles the scaled print frame: header and footer
	 * text first, then the chart clipped and translated to this page's tile, then an optional
	 * watermark drawn with the page's original transform. Returns NO_SUCH_PAGE once pageIndex
	 * reaches the page count.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex, String[] header, String[] footer, boolean showHalos, boolean saveInk) {
		Rect2i frame = getPrintFrame();
		Delta2 imageable = getImageableSize(pf);
		int headerSpace = 0, footerSpace = 0;
		if ((header[0].length() > 0) || (header[1].length() > 0) || (header[2].length() > 0)) {
			headerSpace = sHeaderFooterSpace;
		}
		if ((footer[0].length() > 0) || (footer[1].length() > 0) || (footer[2].length() > 0)) {
			footerSpace = sHeaderFooterSpace;
		}
		int vertSpace = headerSpace + footerSpace;

		// Uses the same formulas and printScaling as the page-counting and scaling methods, so the
		// page grid matches the counts they returned.
		int pageWidth = (int) Math.ceil(frame.width() * printScaling / imageable.dx);
		int pageHeight = (int) Math.ceil(frame.height() * printScaling / (imageable.dy - vertSpace));
		int pageCount = pageWidth * pageHeight;

		if (pageIndex >= pageCount) {
			return Printable.NO_SUCH_PAGE;
		}
		
		Graphics2D g2d = (Graphics2D) g;
		
		FLEditionManager editionManager = FLEditionManager.getInstance();
		
		// Any registration status other than 1 counts as registered. Together with the edition
		// manager, this decides the watermark's presence, text, colour and style.
		boolean registered = AbstractApplication.app().registrationStatus() != 1;
		
		
		// given a footer/header space, we will print the header on this page (if a header is set, of course)
		if (headerSpace != 0) {
			// Left and right slots align to the imageable margins and the centre slot to the full
			// paper width. Each string has its page markers filled with the one-based page number
			// and the page count.
			Font myFont = new Font(Font.SANS_SERIF, Font.BOLD, sHeaderFooterPointSize);
			g2d.setColor(Color.BLACK);
			g2d.setFont(myFont);
			FontMetrics fm = g2d.getFontMetrics();
			// draw header
			if (header[0].length() > 0) { // left below left margin
				String headerString = document.replaceHeaderFooterMarkers(header[0], pageIndex + 1, pageCount);
				g2d.drawString(headerString, (float) pf.getImageableX(), (float) pf.getImageableY() + fm.getAscent());
			}
			if (header[1].length() > 0) { // center below center of margins
				String headerString = document.replaceHeaderFooterMarkers(header[1], pageIndex + 1, pageCount);
				Rectangle2D textRect = fm.getStringBounds(headerString, g2d);
				g2d.drawString(headerString, (float) ((pf.getWidth() - textRect.getWidth()) / 2.0), (float) pf.getImageableY() + fm.getAscent());
			}
			if (header[2].length() > 0) { // right below right margin
				String headerString = document.replaceHeaderFooterMarkers(header[2], pageIndex + 1, pageCount);
				Rectangle2D textRect = fm.getStringBounds(headerString, g2d);
				g2d.drawString(headerString, (float)(pf.getImageableX() + pf.getImageableWidth() - textRect.getWidth()), (float) pf.getImageableY() + fm.getAscent());
			}
		}
		
		// given a footer/header space, we will print the footer on this page (if a footer is set, of course)
		if (footerSpace != 0) {
			// Footer baselines sit one descent above the bottom of the imageable area.
			Font myFont = new Font(Font.SANS_SERIF, Font.BOLD, sHeaderFooterPointSize);
			g2d.setColor(Color.BLACK);
			g2d.setFont(myFont);
			FontMetrics fm = g2d.getFontMetrics();
			// draw footer
			if (footer[0].length() > 0) { // left above left margin
				String footerString = document.replaceHeaderFooterMarkers(footer[0], pageIndex + 1, pageCount);
				g2d.drawString(footerString, (float) pf.getImageableX(), (float)(pf.getImageableY() + imageable.dy - fm.getDescent()));
			}
			if (footer[1].length() > 0) { // center above center of margins
				String footerString = document.replaceHeaderFooterMarkers(footer[1], pageIndex + 1, pageCount);
				Rectangle2D textRect = fm.getStringBounds(footerString, g2d);
				g2d.drawString(footerString, (float) ((pf.getWidth() - textRect.getWidth()) / 2.0), (float)(pf.getImageableY() + imageable.dy - fm.getDescent()));
			}
			if (footer[2].length() > 0) { // right above right margin
				String footerString = document.replaceHeaderFooterMarkers(footer[2], pageIndex + 1, pageCount);
				Rectangle2D textRect = fm.getStringBounds(footerString, g2d);
				g2d.drawString(footerString, (float)(pf.getImageableX() + pf.getImageableWidth() - textRect.getWidth()), (float)(pf.getImageableY() + imageable.dy - fm.getDescent()));
			}
		}
		// set the clip to the paintable area more or less
		Shape oldClip = g2d.getClip();
		// Pages run row-major: column = pageIndex % pageWidth and row = pageIndex / pageWidth.
		// With 3 pages across, pageIndex 4 is column 1, row 1, so the drawing shifts left one
		// imageable width and up one usable height. The clip then selects that same tile before
		// scaling.
		AffineTransform pageTransform = g2d.getTransform();
		// translation is in points (1/72 of an inch)
		g2d.translate(pf.getImageableX() - (pageIndex % pageWidth) * imageable.dx, pf.getImageableY() + headerSpace - (pageIndex / pageWidth) * (imageable.dy - vertSpace));
		// now set the clip to its "true" size, in printer points (1/72 of an inch)
		g2d.setClip((int) ((pageIndex % pageWidth) * imageable.dx), (int) ((pageIndex / pageWidth) * (imageable.dy - vertSpace)), (int) imageable.dx, (int) (imageable.dy - vertSpace));
		g2d.scale(printScaling, printScaling); // scale to a reasonable size
		// Halo visibility is a global switch on AbstractShape, and save-ink is a component
		// setting. Both are set only around the chart drawing and reset to their defaults right
		// after.
		AbstractShape.setHalosVisible(showHalos);
		setSaveInk(saveInk);
		drawComponentForPrinting(g2d);
        setSaveInk(false);
		AbstractShape.setHalosVisible(true);
		g2d.setClip(oldClip);
		// The watermark is drawn last, over the chart, whose rows fill their background.
		g2d.setTransform(pageTransform);
		boolean addWatermark =  (!registered || editionManager.addWatermark());
		
		if (addWatermark) {
			boolean subtle = editionManager.isSubtleWatermark() && registered;
			String watermarkText = editionManager.getLongEditionName().trim().toUpperCase();
			
			float totalScale = 1.0F;
			
			// 612 points is 8.5 inches * 72 points/inch;
			// the font size is scaled in proportion to the page against this width.
			float watermarkFontSizeScale = subtle ? (float)imageable.dx : Math.min((float)imageable.dx, (float)imageable.dy);
			
			float roughWatermarkPointSize = subtle ? 32F : 64F;
			
			// Font size scales with the page: 64 points across a full page width for the diagonal
			// mark, 32 for the subtle one. On a 540×720 imageable area the diagonal mark is
			// (int)(64 × 540 / 612) = 56 points.
			float watermarkFontSizeM = (roughWatermarkPointSize*watermarkFontSizeScale)/612F;
			
			int finalWatermarkPointSize = (int)(watermarkFontSizeM*totalScale);
			
			watermarkText = registered ? watermarkText : FLRes.r.get("fl.flying.logic");
			
			Font watermarkFont = new Font(Font.SANS_SERIF, Font.BOLD, finalWatermarkPointSize);
			
			Color watermarkColor = registered ? GraphTextViewer.REGISTERED_WATERMARK_COLOR : GraphTextViewer.UNREGISTERED_WATERMARK_COLOR;
			
			g2d.setColor(watermarkColor);
			g2d.setFont(watermarkFont);
			FontMetrics fm = g2d.getFontMetrics();
			Rectangle2D textRect = fm.getStringBounds(watermarkText, g2d);
					
			// The subtle mark sits at the bottom-left of the imageable area. Otherwise the text is
			// rotated 45° about the centre of the imageable size, centred horizontally, and the
			// prior transform restored.
			if(subtle) {
				g2d.drawString(watermarkText, (float)pf.getImageableX(), (float)(pf.getImageableY() + imageable.dy - fm.getDescent()));
			} else {
				// The rotation about the page centre is added to the current transform, so the
				// diagonal mark follows the printer's (or preview's) scaling.
				AffineTransform immutableAT = new AffineTransform();
				immutableAT.rotate(-Math.PI/4d, imageable.dx/2d, imageable.dy/2d);
				AffineTransform oldAT = g2d.getTransform();
				g2d.transform(immutableAT);
				g2d.drawString(watermarkText, (float)pf.getImageableX()+((float)imageable.dx-(int)textRect.getWidth())/2f, (float)pf.getImageableY()+((float)imageable.dy)/2f);
				g2d.setTransform(oldAT);
			}
		}
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Stores the print layout that getPrintFrame, drawComponentForPrinting and the background
	 * colour read; resetPrintOptions returns it to 0 for screen painting.
	 */
	@Override
	public void setPrintOptions(int options) {
		printOption = options;
	}
	@Override
	public void resetPrintOptions() {
		printOption = 0;
	}
	
	/**
	 * Option labels are loaded once. The resource fl.chart.print.option gives their count as a
	 * decimal string, and each label lives under that key followed by its index. A non-numeric
	 * count throws NumberFormatException.
	 */
	private String[] _printOptions = null;
	@Override
	public String[] getPrintOptions() {
		if (_printOptions == null) {
			String count = FLRes.r.get("fl.chart.print.option");
			int ioptions = Integer.parseInt(count);
			_printOptions = new String[ioptions];
			for (int options = 0; options < ioptions; ++options) {
				_printOptions[options] = FLRes.r.get("fl.chart.print.option" + options);
			}
		}
		return _printOptions;
	}

	/**
	 * Converts a user-space frame to viewport coordinates, rounds it out to whole pixels and
	 * schedules a repaint of that area.
	 */
	public void repaint(Rect2i screenFrame) {
		Rect2i viewportFrame = convertUserToViewport(screenFrame.asRect2()).integral().asRect2i();
		repaint(viewportFrame.origin.x, viewportFrame.origin.y, viewportFrame.size.dx, viewportFrame.size.dy);
	}

	/**
	 * Same conversion as repaint(Rect2i), but paints synchronously; the animation loops rely on
	 * this to show each frame at once.
	 */
	private void paintImmediately(Rect2i screenFrame) {
		Rect2i viewportFrame = convertUserToViewport(screenFrame.asRect2()).integral().asRect2i();
		paintImmediately(viewportFrame.origin.x, viewportFrame.origin.y, viewportFrame.size.dx, viewportFrame.size.dy);
	}

	@Override
	public void drawComponentForPrinting(Graphics2D g2D) {
		drawComponentForPrinting(g2D, false);
	}

	/**
	 * Draws for printing or preview according to printOption, with find shading only for a real
	 * print. Options -1 and -2 swap in the printing list, laid out on demand, at unit zoom. A
	 * finally block always restores the screen list and the zoom, even if painting throws.
	 */
	@Override
	public void drawComponentForPrinting(Graphics2D g2D, boolean forRealPrint) {
		if (currentDisplayList == null) return;

		AWT.setHighQualityRenderingHints(g2D);

		allowHighlighting = forRealPrint;
		switch (printOption) {
		// Full layout: the corner at the origin, the column header shifted right by the row
		// panel's width, the rows shifted down by the header's height, and the chart shifted by
		// both.
		case -2: {
			int rowRightEdge = (int) mRowPanel.getFrame().width();
			int colBottomEdge = getColumnView().getBounds().height;

			mCornerPanel.paintComponent(g2D);
			
			AffineTransform savedTransform = g2D.getTransform();
			g2D.translate(rowRightEdge, 0);
			mColumnPanel.paintComponent(g2D);
			g2D.setTransform(savedTransform);
			
			g2D.translate(0, colBottomEdge);
			mRowPanel.paintComponent(g2D);
			
			try {
				_zoomFractionIsUnity = true;
				if (printingDisplayList == null) {
					layoutForPrinting();
				}
				currentDisplayList = printingDisplayList;
				g2D.setTransform(savedTransform);
				g2D.translate(rowRightEdge, colBottomEdge);
				paintComponent(g2D);
			} finally {
				g2D.setTransform(savedTransform);
				currentDisplayList = screenDisplayList;
				_zoomFractionIsUnity = false;
			}
		} break;
		case -1: {
			try {
				_zoomFractionIsUnity = true;
				if (printingDisplayList == null) {
					layoutForPrinting();
				}
				currentDisplayList = printingDisplayList;
				paintComponent(g2D);
			} finally {
				currentDisplayList = screenDisplayList;
				_zoomFractionIsUnity = false;
			}
		} break;
		// Plain screen paint at the current zoom.
		case 0: {
			paintComponent(g2D);
		} break;
		// Options 1 to 4 draw nothing here.
		default:
			break;
		}
		allowHighlighting = true;
	}
	
	@Override
	public void repaintAll() {
		mCornerPanel.repaint();
		mRowPanel.repaint();
		mColumnPanel.repaint();
		repaint();
	}
	
	/**
	 * Paints the theme background, the current list, the overlay and a grid line under the last
	 * row. A pending frozen list first replaces the current and screen lists here, which ends the
	 * freeze.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		
		if (frozenDisplayList != null) {
			currentDisplayList = frozenDisplayList; // unfreeze.
			screenDisplayList = currentDisplayList;
			printingDisplayList = null;
			frozenDisplayList = null;
		}
		
		AWT.setHighQualityRenderingHints(g2d);

		if (currentDisplayList == null) {
			return;
		}
		
		Rect2i dispFrame = expandedScreenFrame(currentDisplayList.screenFrame());
		int updatedHeight = 0;
		// updatedHeight is the bottom of the chart list when there are rows, and 0 otherwise; it
		// bounds the background fill when highlighting and places the bottom grid line.
		if (mChartRows.size() > 0) {
			AWT.setColor(g2d, gridColor);
			updatedHeight = dispFrame.yMax();
		}
		
		ColorRGB backgroundColor = (printOption != 0) && (printOption != -1) ?
				ColorRGB.WHITE : document.getDisplayTheme().getChartBackgroundColor();

		// Keeps the column header's background matched to the theme on every paint.
		getScrollPane().getColumnHeader().setBackground(document.getDisplayTheme().getBackgroundColor().asColor());
		
		// With find shading on, only the area below the rows is filled here; otherwise the whole
		// canvas is filled.
		if (isHighlighting()) {
			if (updatedHeight < getUserSize().height()) {
				AWT.setColor(g2d, backgroundColor);
				AWT.fillRect(g2d, new Rect2(0.0, updatedHeight,
						getUserSize().width(), getUserSize().height() - updatedHeight));
			}
		} else {
			AWT.setColor(g2d, backgroundColor);
			AWT.fillRect(g2d, new Rect2(0.0, 0.0, getUserSize()));
		}

		// Passes the chart list the bottom of the rows, the same height used for the fill and the
		// grid line.
		if (currentDisplayList instanceof ChartDisplayList) {
			((ChartDisplayList) currentDisplayList).setHightlightHeight(updatedHeight);
		}

		currentDisplayList.draw(g2d, true);
		// The overlay keeps its size under zoom because the x scale is divided out before drawing.
		// It is left out of chart-only (-1) output.
		if ((mOverlayShape != null) && (printOption != -1)) {
			if (getZoomFraction() != 1.0) { // avoid scaling
				AffineTransform saveTransform = g2d.getTransform();
				g2d.scale(1.0 / getZoomFraction(), 1.0);
				mOverlayShape.draw(g2d, true);
				g2d.setTransform(saveTransform);
			} else {
				mOverlayShape.draw(g2d, true);
			}
		}
		
		// One-unit line along the bottom of the last row, skipped in chart-only output.
		if (updatedHeight > 0) {
			if (printOption != -1) {
				g2d.setColor(document.getDisplayTheme().getChartGridColor().asColor());
				g2d.drawLine(0, updatedHeight-1, (int) getUserSize().width(), updatedHeight-1);
			}
		}
	}

	/**
	 * Marker type for re-posted Ctrl-arrow events, which lets the chart's key listener recognise
	 * and ignore its own copies.
	 */
	private static class ChartCompKeyEvent extends KeyEvent {
		ChartCompKeyEvent(Component source, int id, long when, int modifiers,
				int keyCode, char keyChar, int keyLocation) {
			super(source, id, when, modifiers, keyCode, keyChar, keyLocation);
		}
	}
	
	private void modifySelection(int code, boolean extend) {
		document.modifySelection(code, extend);
	}
	
	private boolean hasActiveOverlay() {
		return document.hasActiveOverlay();
	}
	
	/**
	 * Class, confidence and entity ID columns follow their document flags alone. Effort, dates,
	 * completion and resources also require project management to be visible.
	 */
	public boolean showClassColumn() {
		return document.isChartClassVisible();
	}
	
	public int getClassWidth() {
		return document.getChartClassColumnWidth();
	}

	/**
	 * Only title, class and resources widths are stored in the document, where corner-panel drags
	 * update them; the other widths are fixed.
	 */
	public int getEntityIDWidth() {
		return DEFAULT_ENTITY_ID_COLUMN_WIDTH;
	}

	public boolean showStartDateColumn() {
		return document.isProjectManagementVisible() && document.isChartStartDateVisible();
	}

	public int getStartDateWidth() {
		return DEFAULT_DATE_COLUMN_WIDTH;
	}

	public boolean showEndDateColumn() {
		return document.isProjectManagementVisible() && document.isChartEndDateVisible();
	}

	public int getEndDateWidth() {
		return DEFAULT_DATE_COLUMN_WIDTH;
	}

	public boolean showEffortColumn() {
		return document.isProjectManagementVisible() && document.isChartEffortVisible();
	}

	public int getEffortWidth() {
		return DEFAULT_EFFORT_COLUMN_WIDTH;
	}

	public boolean showCompletionColumn() {
		return document.isProjectManagementVisible() && document.isChartCompletionVisible();
	}
	
	public boolean showResourcesColumn() {
		return document.isProjectManagementVisible() && document.isChartResourceVisible();
	}

	public int getIndexWidth() {
		return DEFAULT_ROW_INDEX_COLUMN_WIDTH;
	}

	public int getTitleWidth() {
		return document.getChartTitleColumnWidth();
	}
	
	public int getResourcesWidth() {
		return document.getChartResourceColumnWidth();
	}
	
	// Keys of the column layout map:
	// *-left is the x of a column's left edge,
	// *-width is the column's display width,
	// *-line is the x of the separator line after the column.
	
	static final String COL_INDEX_LEFT = "index-left";
	static final String COL_INDEX_WIDTH = "index-width";
	static final String COL_INDEX_LINE = "index-line";
	static final String COL_NOTE_LEFT = "note-left";
	static final String COL_NOTE_LINE = "note-line";
	static final String COL_DISCLOSURE_LEFT = "disclosure-left";
	static final String COL_TITLE_LEFT = "title-left";
	static final String COL_TITLE_WIDTH = "title-width";
	static final String COL_TITLE_LINE = "title-line";
	/**
	 * x of the class colour swatch, which is drawn just before the class label.
	 */
	static final String COL_CLASS_COLOR = "class-color";
	static final String COL_CLASS_LEFT = "class-left";
	static final String COL_CLASS_WIDTH = "class-width";
	static final String COL_CLASS_LINE = "class-line";
	static final String COL_CONFIDENCE_LEFT = "confidence-left";
	static final String COL_CONFIDENCE_LINE = "confidence-line";
	static final String COL_EID_LEFT = "eid-left";
	static final String COL_EID_WIDTH = "eid-width";
	static final String COL_EID_LINE = "eid-line";
	static final String COL_START_LEFT = "start-left"; 
	static final String COL_START_WIDTH = "start-width"; 
	static final String COL_START_LINE = "start-line";
	static final String COL_FINISH_LEFT = "finish-left";
	static final String COL_FINISH_WIDTH = "finish-width";
	static final String COL_FINISH_LINE = "finish-line";
	static final String COL_EFFORT_LEFT = "effort-left";
	static final String COL_EFFORT_WIDTH =  "effort-width"; 
	static final String COL_EFFORT_LINE = "effort-line";
	static final String COL_COMPLETION_LEFT = "completion-left";
	static final String COL_COMPLETION_LINE = "completion-line";
	static final String COL_RESOURCE_LEFT = "resource-left";
	static final String COL_RESOURCE_WIDTH = "resource-width";
	static final String COL_RESOURCE_LINE = "resource-line";
	static final String COL_TOTAL_WIDTH = "total-width";
	
	/**
	 * Bit flags for the optional columns; class plus resources is 4 | 128 = 132. The index, note,
	 * disclosure and title columns are always present and have no flag.
	 */
	static final int COL_CONFIDENCE = 1,
	                 COL_ENTITYID = 2,
	                 COL_CLASS = 4,
	                 COL_EFFORT = 8,
	                 COL_STARTDATE = 16,
	                 COL_ENDDATE = 32,
	                 COL_COMPLETION = 64,
	                 COL_RESOURCES = 128;
	
	/**
	 * Gathers the visible-column flags from the document and returns their x layout.
	 */
	public HashMap<String, Integer> determineColumns() {
		int columns = 0;
		if (document.isConfidenceVisible()) {
			columns |= COL_CONFIDENCE;
		}
		if (document.isEntityIDVisible()) {
			columns |= COL_ENTITYID;
		}
		if (showClassColumn()) {
			columns |= COL_CLASS;
		}
		if (showEffortColumn()) {
			columns |= COL_EFFORT;
		} 
		if (showStartDateColumn()) {
			columns |= COL_STARTDATE;
		}
		if (showEndDateColumn()) {
			columns |= COL_ENDDATE;
		}
		if (showCompletionColumn()) {
			columns |= COL_COMPLETION;
		}
		if (showResourcesColumn()) {
			columns |= COL_RESOURCES;
		}	
		return determineColumnsExplicit(columns);
	}
		
	public HashMap<String,Integer> determineColumnsExplicit(int columns) {
		HashMap<String,Integer> colPositons = new HashMap<String,Integer>();
		int xLocation = 3;
		colPositons.put(COL_INDEX_LEFT,xLocation);
		colPositons.put(COL_INDEX_WIDTH,getIndexWidth());
		xLocation += getIndexWidth() + 2;
		colPositons.put(COL_INDEX_LINE, xLocation);
		xLocation += 3;
		colPositons.put(COL_NOTE_LEFT, xLocation);
		xLocation += 12.0;
		colPositons.put(COL_NOTE_LINE, xLocation);
		xLocation += 3;
		colPositons.put(COL_DISCLOSURE_LEFT, xLocation);
		xLocation += (DISCLOSURE_TRIANGLE_SIZE.width() + 2);
		colPositons.put(COL_TITLE_LEFT,xLocation);
		colPositons.put(COL_TITLE_WIDTH, getTitleWidth() );
		xLocation = xLocation + getTitleWidth() + 2;
		colPositons.put(COL_TITLE_LINE, xLocation);

		// The class column starts with an 8-unit colour swatch. With a class width of 90 and a
		// title line at 167, the swatch is at 170, the label at 178 with a usable width of 82, and
		// the line at 178 + 92 = 270.
		if ((columns & COL_CLASS) != 0) {
			xLocation += 3;
			colPositons.put(COL_CLASS_COLOR, xLocation);
			xLocation += 8;
			colPositons.put(COL_CLASS_LEFT, xLocation);
			colPositons.put(COL_CLASS_WIDTH, getClassWidth()-8 );
			xLocation += getClassWidth() + 2;
			colPositons.put(COL_CLASS_LINE, xLocation);
		} else {
			colPositons.put(COL_CLASS_LINE, 0);
		}
		if ((columns & COL_CONFIDENCE) != 0) {
			xLocation += 2;
			colPositons.put(COL_CONFIDENCE_LEFT, xLocation);
			xLocation += SPINNER_SIZE.width() + 1;
			colPositons.put(COL_CONFIDENCE_LINE, xLocation);
		} else {
			colPositons.put(COL_CONFIDENCE_LINE, 0);
		}
		if ((columns & COL_ENTITYID) != 0) {
			xLocation += 3;
			colPositons.put(COL_EID_LEFT, xLocation);
			colPositons.put(COL_EID_WIDTH, getEntityIDWidth());
			xLocation += getEntityIDWidth() + 2;
			colPositons.put(COL_EID_LINE, xLocation);
		} else {
			colPositons.put(COL_EID_LINE, 0);
		}
		if ((columns & COL_EFFORT) != 0) {
			xLocation += 3;
			colPositons.put(COL_EFFORT_LEFT, xLocation);
			colPositons.put(COL_EFFORT_WIDTH, (getEffortWidth()));
			xLocation += getEffortWidth() + 2;
			colPositons.put(COL_EFFORT_LINE, xLocation);
		} else {
			colPositons.put(COL_EFFORT_LINE, 0);
		}
		if ((columns & COL_STARTDATE) != 0) {
			xLocation += 3;
			colPositons.put(COL_START_LEFT, xLocation);
			colPositons.put(COL_START_WIDTH, (getStartDateWidth()));
			xLocation += getStartDateWidth() + 2;
			colPositons.put(COL_START_LINE, xLocation);
		} else {
			colPositons.put(COL_START_LINE, 0);
		}
		if ((columns & COL_ENDDATE) != 0) {	
			xLocation += 3;
			colPositons.put(COL_FINISH_LEFT, xLocation);
			colPositons.put(COL_FINISH_WIDTH, (getEndDateWidth()));
			xLocation += getEndDateWidth() + 2;
			colPositons.put(COL_FINISH_LINE, xLocation);
		} else {
			colPositons.put(COL_FINISH_LINE, 0);
		}
		if ((columns & COL_COMPLETION) != 0) {
			xLocation += 2;			
			colPositons.put(COL_COMPLETION_LEFT, xLocation);
			xLocation += SPINNER_SIZE.width() + 1;
			colPositons.put(COL_COMPLETION_LINE, xLocation);
		} else {
			colPositons.put(COL_COMPLETION_LINE, 0);
		}
		if ((columns & COL_RESOURCES) != 0) {
			xLocation += 3;
			colPositons.put(COL_RESOURCE_LEFT, xLocation);
			colPositons.put(COL_RESOURCE_WIDTH, getResourcesWidth());
			xLocation += getResourcesWidth() + 2;
			colPositons.put(COL_RESOURCE_LINE, xLocation);
		} else {
			colPositons.put(COL_RESOURCE_LINE, 0); 
		}
		// Total width is the last x reached, which is 167 when no optional column is shown at
		// default widths.
		colPositons.put(COL_TOTAL_WIDTH,xLocation);
		return colPositons;
	}
	
	/**
	 * Gathers the same flags as determineColumns but returns only separator positions.
	 */
	public HashMap<String, Integer> determineLines() {
		int columns = 0;
		if (document.isConfidenceVisible()) {
			columns |= COL_CONFIDENCE;
		}
		if (document.isEntityIDVisible()) {
			columns |= COL_ENTITYID;
		}
		if (showClassColumn()) {
			columns |= COL_CLASS;
		}
		if (showEffortColumn()) {
			columns |= COL_EFFORT;
		}
		if (showStartDateColumn()) {
			columns |= COL_STARTDATE;
		}
		if (showEndDateColumn()) {
			columns |= COL_ENDDATE;
		}
		if (showCompletionColumn()) {
			columns |= COL_COMPLETION;
		}
		if (showResourcesColumn()) {
			columns |= COL_RESOURCES;
		}
		
		return determineLinesExplicit(columns);
	}
		
	/**
	 * Repeats determineColumnsExplicit's arithmetic for separators only. Unlike it, hidden columns
	 * get no key, so map.get returns null for them and unboxing that into an int throws.
	 */
	public HashMap<String,Integer> determineLinesExplicit(int columns) {
		HashMap<String,Integer> colPositons = new HashMap<String,Integer>();
		int xLocation = 3 + (getIndexWidth() + 2);
		colPositons.put(COL_INDEX_LINE, xLocation);
		xLocation += 3;
		xLocation += 12.0;
		colPositons.put(COL_NOTE_LINE, xLocation);
		xLocation += 3;
		xLocation += DISCLOSURE_TRIANGLE_SIZE.width() + 2;
		xLocation += getTitleWidth() + 2;
		colPositons.put(COL_TITLE_LINE, xLocation);

		if ((columns & COL_CLASS) != 0) {
			xLocation += 3;
			xLocation += 8;
			xLocation += getClassWidth() + 2;
			colPositons.put(COL_CLASS_LINE, xLocation);
		}
		if ((columns & COL_CONFIDENCE) != 0) {
			xLocation += 2;
			xLocation += SPINNER_SIZE.width() + 1;
			colPositons.put(COL_CONFIDENCE_LINE, xLocation);
		}
		if ((columns & COL_ENTITYID) != 0) { 
			xLocation += 3;
			xLocation += getEntityIDWidth() + 2;
			colPositons.put(COL_EID_LINE, xLocation);
		}
		if ((columns & COL_EFFORT) != 0) {
			xLocation += 3;
			xLocation += getEffortWidth() + 2;
			colPositons.put(COL_EFFORT_LINE, xLocation);
		}
		if ((columns & COL_STARTDATE) != 0) {
			xLocation += 3;
			xLocation += getStartDateWidth() + 2;
			colPositons.put(COL_START_LINE, xLocation);
		} 
		if ((columns & COL_ENDDATE) != 0) {
			xLocation += 3;
			xLocation += getEndDateWidth() + 2;
			colPositons.put(COL_FINISH_LINE, xLocation);
		}
		if ((columns & COL_COMPLETION) != 0) {
			xLocation += 2;
			xLocation += SPINNER_SIZE.width() + 1;
			colPositons.put(COL_COMPLETION_LINE, xLocation);
		}
		if ((columns & COL_RESOURCES) != 0) {
			xLocation += 3;
			xLocation += getResourcesWidth() + 2;
			colPositons.put(COL_RESOURCE_LINE, xLocation);
		}
		
		return colPositons;
	}

	/**
	 * One label rectangle per header slot, indexed like the column constants; slots 0 and 1 are
	 * always set and hidden columns stay null. Swing returns null from the corner panel's
	 * getGraphics until the panel is displayable, so this must run after it is shown.
	 */
	public Rect2[] calcLabelRects() {
		Rect2[] rects = new Rect2[8];
		Graphics2D g2D = (Graphics2D) mCornerPanel.getGraphics();
		FontRenderContext xfrc = g2D.getFontRenderContext();
		Font font = g2D.getFont();
		double vertOffset = AWT.getAscent(xfrc, font);
		double descent = AWT.getDescent(xfrc, font);
		int height = (int) (mCornerPanel.getBounds().getHeight());
		HashMap<String,Integer> colPositions = determineColumns();
		// labelY is the top of a box ascent + descent high, centred vertically in the panel.
		double labelY = (height - vertOffset - descent)/2;
		double vertSize = vertOffset + descent;
		rects[0] = new Rect2(colPositions.get(COL_INDEX_LEFT), labelY, colPositions.get(COL_INDEX_WIDTH), vertSize);
		rects[1] = new Rect2(colPositions.get(COL_TITLE_LEFT), labelY, colPositions.get(COL_TITLE_WIDTH), vertSize);
		if (showClassColumn()) {
			rects[2] = new Rect2(colPositions.get(COL_CLASS_LEFT), labelY, colPositions.get(COL_CLASS_WIDTH), vertSize);
		}
		if (document.isEntityIDVisible()) {
			rects[3] = new Rect2(colPositions.get(COL_EID_LEFT), labelY, colPositions.get(COL_EID_WIDTH), vertSize);
		}
		if (showEffortColumn()) {
			rects[4] = new Rect2(colPositions.get(COL_EFFORT_LEFT), labelY, colPositions.get(COL_EFFORT_WIDTH), vertSize);
		}
		if (showStartDateColumn()) {
			rects[5] = new Rect2(colPositions.get(COL_START_LEFT), labelY, colPositions.get(COL_START_WIDTH), vertSize);
		}
		if (showEndDateColumn()) {
			rects[6] = new Rect2(colPositions.get(COL_FINISH_LEFT), labelY, colPositions.get(COL_FINISH_WIDTH), vertSize);
		}
		if (showResourcesColumn()) {
			rects[7] = new Rect2(colPositions.get(COL_RESOURCE_LEFT), labelY, colPositions.get(COL_RESOURCE_WIDTH), vertSize);
		}
		return rects;
	}
	
	/**
	 * Expects exactly the eight headers the constructor adds.
	 */
	public String[] getColumnHeaderTitles() {
		String[] titles = new String[8];
		for (int i = 0; i < 8; i++) {
			titles[i] = mColumns.elementAt(i).mHeader;
		}
		return titles;
	}
	
	/**
	 * Header strip above the row panel. It paints the row-column labels and separators, resizes
	 * the title, class and resource columns when their separators are dragged, and opens a context
	 * menu for showing or hiding columns.
	 */
	class CornerPanel extends JPanel {
		/**
		 * Hot zones keyed by column index, rebuilt on every resize. mColumn is the column whose
		 * zone the mouse last entered; mDragStart is non-null only during a drag.
		 */
		private HashMap<Integer, Rect2> mResizeRect = new HashMap<Integer, Rect2>();
		private boolean mWasOverRect;
		private Point2 mDragStart;
		private int mColumn, mMinColumnWidth, mStartColumnWidth, mCurrentColumnWidth;
		private KeyListener mKeyListener;
		private JPopupMenu columnOptionsMenu;
		private Vector<RMenuItem> columnOptionsItems;
		
		public CornerPanel() {
			MouseAdapter mouseAdapter = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					super.mousePressed(e);
					Point2 p = new Point2(e.getPoint()); 
					// A popup trigger opens the menu. Otherwise, a press over a separator's hot
					// zone starts a drag, records the starting and minimum widths, and takes key
					// focus so Escape can cancel.
					if (e.isPopupTrigger()) {
						showContextMenu(p);
				    } else if (mWasOverRect) {
						// Start drag, if it is a column boundary.
				    	mDragStart = p;
						// makeResizeInfo adds hot zones only for title, class and resources, so a
						// drag never reaches the EFFORT_COLUMN case.
						switch(mColumn) {
						case TITLE_COLUMN:
							mStartColumnWidth = getTitleWidth();
							mMinColumnWidth = MIN_TITLE_COLUMN_WIDTH;
							break;
						case CLASS_COLUMN:
							mStartColumnWidth = getClassWidth();
							mMinColumnWidth = MIN_CLASS_COLUMN_WIDTH;
							break;
						case EFFORT_COLUMN:
							break;
						case RESOURCES_COLUMN:
							mStartColumnWidth = getResourcesWidth();
							mMinColumnWidth = MIN_RESOURCES_COLUMN_WIDTH;
							break;
						}
						mCurrentColumnWidth = mStartColumnWidth;
						// The key listener is attached, and the panel made focusable, only for the
						// length of a drag.
						addKeyListener(mKeyListener);
						setFocusable(true);
						requestFocus();
				    }
				}
								
				@Override
				public void mouseReleased(MouseEvent e) {
					super.mouseReleased(e);
					// A release ends any drag and gives up key focus. Otherwise the popup trigger
					// is checked here as well, since platforms differ on whether press or release
					// carries it.
					if (mDragStart != null) {
						mDragStart = null;
						CornerPanel.this.removeKeyListener(mKeyListener);
						CornerPanel.this.setFocusable(false);
					} else if (e.isPopupTrigger()) {
						Point2 p = new Point2(e.getPoint());
						showContextMenu(p);
					}
				}
				
				// The new width is the starting width plus horizontal travel, floored at the
				// minimum. A title starting at 104 and pressed at x 167 gives 37 when dragged to x
				// 100, and 27 raised to 36 when dragged to x 90. Each changed width is stored in
				// the document, and the rows, canvas size and chart are recomputed at once.
				@Override
				public void mouseDragged(MouseEvent e) {
					if (mDragStart != null) {
						int changeInWidth = (int) (mStartColumnWidth + e.getX() - mDragStart.x);
						if (changeInWidth < mMinColumnWidth) {
							changeInWidth = mMinColumnWidth;
						}
						if (changeInWidth != mCurrentColumnWidth) {
							switch(mColumn) {
							case TITLE_COLUMN:
								document.setChartTitleColumnWidth(changeInWidth);
								break;
							case CLASS_COLUMN:
								document.setChartClassColumnWidth(changeInWidth);
								break;
							case EFFORT_COLUMN:
								break;
							case RESOURCES_COLUMN:
								document.setChartResourceColumnWidth(changeInWidth);
								break;
							}
							mCurrentColumnWidth = changeInWidth;
							mRowPanel.performLayout(mChartRows, true);
							mRowPanel.calcPreferredSize();
							recalcUserSize();
							ChartComponent.this.repaint();
						}
					}
				}
				
				// Switches to the splitter cursor on entering any hot zone and back to the default
				// on leaving them all; mColumn updates on each move inside a zone.
				@Override
				public void mouseMoved(MouseEvent e) {
					Point2 p = new Point2(e.getX(), e.getY());
					boolean isOverSomeRect = false;
					for (Integer column : mResizeRect.keySet()) {
						if (mResizeRect.get(column).contains(p)) {
							isOverSomeRect = true;
							mColumn = column;
							if (!mWasOverRect) {
								setCursor(RCursor.getHorizSplitterCursor());
								mWasOverRect = true;
							}
							break;
						}
					}
					if (!isOverSomeRect && mWasOverRect) {
						setCursor(Cursor.getDefaultCursor());
						mWasOverRect = false;
					}
				}
				
				@Override
				public void mouseExited(MouseEvent e) {
					super.mouseExited(e);
					// The splitter cursor stays during a drag even if the pointer leaves the
					// panel.
					if ((mDragStart == null) && mWasOverRect) {
						setCursor(Cursor.getDefaultCursor());
						mWasOverRect = false;
					}
				}
			};
			
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
			
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					super.componentResized(e);
					// Hot zones depend on the panel's height and the column layout, so they are
					// rebuilt whenever the panel is resized.
					makeResizeInfo();
				}				
			});
			
			// Escape during a drag restores the starting width, ends the drag and re-lays out, so
			// nothing of the cancelled drag remains.
			mKeyListener = new KeyListener() {
				public void keyTyped(KeyEvent e) {}
				
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						switch(mColumn) {
						case TITLE_COLUMN:
							document.setChartTitleColumnWidth(mStartColumnWidth);
							break;
						case CLASS_COLUMN:
							document.setChartClassColumnWidth(mStartColumnWidth);
							break;
						case EFFORT_COLUMN:
							break;
						case RESOURCES_COLUMN:
							document.setChartResourceColumnWidth(mStartColumnWidth);
							break;
						}
						removeKeyListener(mKeyListener);
						setFocusable(false);
						setCursor(Cursor.getDefaultCursor());
						mWasOverRect = false;
						mDragStart = null;
						mRowPanel.performLayout(mChartRows, true);
						mRowPanel.calcPreferredSize();
						recalcUserSize();
						getScrollPane().repaint();
					}
				}
				
				public void keyReleased(KeyEvent e) {}
			};
			
			setVisible(true);
		}
		
		/**
		 * Menu items are built once, in a fixed order that the index lookups below depend on:
		 * class, confidence, entity ID, effort, start, end, completion, resources. Each item
		 * toggles its document flag. On every call the menu is refilled with show or hide labels
		 * matching current visibility, and the project-management items appear only when that mode
		 * is visible.
		 */
		public JPopupMenu getColumnOptionsMenu() {
			if (columnOptionsMenu == null) {
				columnOptionsMenu = new RPopupMenu();
				columnOptionsItems = new Vector<RMenuItem>();
				
				RMenuItem classToggle = new RMenuItem(resources.get("fl.command.show.class"), true);
				classToggle.addActionListener(e -> document.setChartClassVisible(!document.isChartClassVisible()));
				columnOptionsItems.add(classToggle);

				RMenuItem confidenceToggle = new RMenuItem(resources.get("fl.command.show.confidence"), true);
				confidenceToggle.addActionListener(e -> {
					document.setConfidenceVisible(!document.isConfidenceVisible());
					document.myDocumentController().syncWindowControlsToDocument();
				});
				columnOptionsItems.add(confidenceToggle);

				RMenuItem eidToggle = new RMenuItem(resources.get("fl.command.show.entity.id"), true);
				eidToggle.addActionListener(e -> {
					document.setEntityIDVisible(!document.isEntityIDVisible());
					document.myDocumentController().syncWindowControlsToDocument();
				});
				columnOptionsItems.add(eidToggle);

				RMenuItem effortToggle = new RMenuItem(resources.get("fl.command.show.effort"), true);
				effortToggle.addActionListener(e -> document.setChartEffortVisible(!document.isChartEffortVisible()));
				columnOptionsItems.add(effortToggle);

				RMenuItem startToggle = new RMenuItem(resources.get("fl.command.show.start.date"), true);
				startToggle.addActionListener(e -> document.setChartStartDateVisible(!document.isChartStartDateVisible()));
				columnOptionsItems.add(startToggle);
				
				RMenuItem endToggle = new RMenuItem(resources.get("fl.command.show.end.date"), true);
				endToggle.addActionListener(e -> document.setChartEndDateVisible(!document.isChartEndDateVisible()));
				columnOptionsItems.add(endToggle);
				
				RMenuItem completionToggle = new RMenuItem(resources.get("fl.command.show.completion"), true);
				completionToggle.addActionListener(e -> document.setChartCompletionVisible(!document.isChartCompletionVisible()));
				columnOptionsItems.add(completionToggle);
				
				RMenuItem resourcesToggle = new RMenuItem(resources.get("fl.command.show.resource"), true);
				resourcesToggle.addActionListener(e -> document.setChartResourceVisible(!document.isChartResourceVisible()));
				columnOptionsItems.add(resourcesToggle);
				
			}
			
			columnOptionsMenu.removeAll();
			
			RMenuItem item;
			
			item = columnOptionsItems.elementAt(0);
			item.setText(resources.get( document.isChartClassVisible() ? 
					"fl.command.hide.class" : "fl.command.show.class" ));
			columnOptionsMenu.add(item);
			
			item = columnOptionsItems.elementAt(1);
			item.setText(resources.get( document.isConfidenceVisible() ? 
					"fl.command.hide.confidence" : "fl.command.show.confidence"));
			columnOptionsMenu.add(item);
			
			item = columnOptionsItems.elementAt(2);
			item.setText(resources.get( document.isEntityIDVisible() ?
					"fl.command.hide.entity.id" : "fl.command.show.entity.id"));			
			columnOptionsMenu.add(item);
			
			if (document.isProjectManagementVisible()) {
				
				item = columnOptionsItems.elementAt(3);
				item.setText(resources.get( document.isChartEffortVisible() ? 
						"fl.command.hide.effort" : "fl.command.show.effort"));			
				columnOptionsMenu.add(item);
				
				item = columnOptionsItems.elementAt(4);
				item.setText(resources.get( document.isChartStartDateVisible() ? 
						"fl.command.hide.start.date" : "fl.command.show.start.date"));			
				columnOptionsMenu.add(item);
				
				item = columnOptionsItems.elementAt(5);
				item.setText(resources.get( document.isChartEndDateVisible() ? 
						"fl.command.hide.end.date" : "fl.command.show.end.date"));			
				columnOptionsMenu.add(item);
				
				item = columnOptionsItems.elementAt(6);
				item.setText(resources.get( document.isChartCompletionVisible() ? 
						"fl.command.hide.completion" : "fl.command.show.completion"));			
				columnOptionsMenu.add(item);
				
				item = columnOptionsItems.elementAt(7);
				item.setText(resources.get( document.isChartResourceVisible() ? 
						"fl.command.hide.resource" : "fl.command.show.resource"));			
				columnOptionsMenu.add(item);
				
			}
			
			return columnOptionsMenu;
		}
		
		/**
		 * Cancels any hover or drag state, then opens the menu at the click point converted to
		 * screen coordinates.
		 */
		private void showContextMenu(Point2 p) {
			mWasOverRect = false;
			mDragStart = null;	
			JPopupMenu menu = getColumnOptionsMenu();
			menu.setInvoker(this);
			p = AWT.convertComponentToScreen(this, p);
			menu.setLocation((int) p.x, (int) p.y);
			menu.setVisible(true);
		}
		
		/**
		 * Each resizable separator gets a 3-unit-wide hot zone centred on it over the panel's full
		 * height; a title line at 167 gives x 166 to 169.
		 */
		public void makeResizeInfo() {
			HashMap<String, Integer> map = determineColumns();
			Rectangle b = getBounds();
			mResizeRect.clear();
			int xPos;
			xPos = map.get(COL_TITLE_LINE);
			mResizeRect.put(TITLE_COLUMN, new Rect2(xPos - 1, 0, 3, b.getHeight()));
			if (showClassColumn()) {
				xPos = map.get(COL_CLASS_LINE);
				mResizeRect.put(CLASS_COLUMN, new Rect2(xPos - 1, 0, 3, b.getHeight()));
			}
			if (showResourcesColumn()) {
				xPos = map.get(COL_RESOURCE_LINE);
				mResizeRect.put(RESOURCES_COLUMN, new Rect2(xPos - 1, 0, 3, b.getHeight()));
			}
		}
				
		/**
		 * Draws the header row from determineColumns: background, left border, each visible
		 * column's label and separator, then top and bottom borders. Nothing is drawn before the
		 * first layout.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			if (currentDisplayList == null) return;

			Graphics2D g2d = (Graphics2D) g;
			FontRenderContext xfrc = g2d.getFontRenderContext();
			Font font = mRowFont;
			double vertOffset = AWT.getAscent(xfrc, font);
			double descent = AWT.getDescent(xfrc, font);
			Rectangle b = getBounds();
			int height = (int) b.getHeight();
			// Centres the baseline: with height 20, ascent 11 and descent 3 it lands at (20 + 11 −
			// 3) / 2 = 14.
			double labelY = (height + vertOffset - descent)/2;
			HashMap<String, Integer> map = determineColumns();
			g2d.setFont(mRowFont);
			
			AWT.setHighQualityRenderingHints(g2d);
			
			AWT.setColor(g2d, document.getDisplayTheme().getBackgroundColor());
			AWT.fillRect(g2d, new Rect2(0, 0, getUserSize().width(), height));
			// draw vertical lines
			AWT.setColor(g2d, gridColor);
			g2d.drawLine(0, 0, 0, height);
			
			AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
			
			// Index, entity ID, effort and date labels are centred in their columns; title and
			// class labels are left-aligned.
			ChartColumn nextCol = mColumns.elementAt(INDEX_COLUMN);
			Rectangle2D rect = font.getStringBounds(nextCol.mHeader, xfrc);
			AWT.drawString(g2d, nextCol.mHeader, new Point2(map.get(COL_INDEX_LEFT) + (map.get(COL_INDEX_WIDTH) - rect.getWidth()) / 2.0, labelY));
			int columnBreak = map.get(COL_INDEX_LINE);
			AWT.setColor(g2d, gridColor);
			g2d.drawLine(columnBreak, 0, columnBreak, height);
			columnBreak = map.get(COL_NOTE_LINE);
			g2d.drawLine(columnBreak, 0, columnBreak, height);

			AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
			AWT.drawString(g2d, mColumns.elementAt(TITLE_COLUMN).mHeader, new Point2(map.get(COL_TITLE_LEFT), labelY));
			columnBreak = map.get(COL_TITLE_LINE);
			AWT.setColor(g2d, gridColor);
			g2d.drawLine(columnBreak, 0, columnBreak, height);
			
			if (showClassColumn()) {
				AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
				String header = mColumns.elementAt(CLASS_COLUMN).mHeader;
				Rect2 bounds = AWT.getStringBounds(xfrc, font, header);
				// Switches to the short class header when the full one is wider than the class
				// width.
				if (bounds.width() > getClassWidth()) {
					header = resources.get("fl.chart.column.class.short");
				}
				AWT.drawString(g2d, header, new Point2(map.get(COL_CLASS_LEFT) + 8, labelY));
				int classBreak = map.get(COL_CLASS_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(classBreak, 0, classBreak, height);
			}

			if (document.isConfidenceVisible()) {
				int confidenceBreak = map.get(COL_CONFIDENCE_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(confidenceBreak, 0, confidenceBreak, height);
			}
			
			if (document.isEntityIDVisible()) {
				nextCol = mColumns.elementAt(ENTITY_ID_COLUMN);
				rect = font.getStringBounds(nextCol.mHeader, xfrc);
				AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
				AWT.drawString(g2d, nextCol.mHeader, new Point2(map.get(COL_EID_LEFT) + (map.get(COL_EID_WIDTH) - rect.getWidth()) / 2.0, labelY));
				int entityIDBreak = map.get(COL_EID_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(entityIDBreak, 0, entityIDBreak, height);
			} 
			
			if (showEffortColumn()) {
				nextCol = mColumns.elementAt(EFFORT_COLUMN);
				rect = font.getStringBounds(nextCol.mHeader, xfrc);
				AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
				AWT.drawString(g2d, nextCol.mHeader, new Point2(map.get(COL_EFFORT_LEFT) + (map.get(COL_EFFORT_WIDTH) - rect.getWidth()) / 2.0, labelY));
				int effortBreak = map.get(COL_EFFORT_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(effortBreak, 0, effortBreak, height);
			}
			
			if (showStartDateColumn()) {
				nextCol = mColumns.elementAt(START_DATE_COLUMN);
				rect = font.getStringBounds(nextCol.mHeader, xfrc);
				AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
				AWT.drawString(g2d, nextCol.mHeader, new Point2(map.get(COL_START_LEFT) + (map.get(COL_START_WIDTH) - rect.getWidth()) / 2.0, labelY));
				int startDateBreak = map.get(COL_START_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(startDateBreak, 0, startDateBreak, height);
			}
			
			if (showEndDateColumn()) {
				nextCol = mColumns.elementAt(END_DATE_COLUMN);
				rect = font.getStringBounds(nextCol.mHeader, xfrc);
				AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
				AWT.drawString(g2d, nextCol.mHeader, new Point2(map.get(COL_FINISH_LEFT) + (map.get(COL_FINISH_WIDTH) - rect.getWidth()) / 2.0, labelY));
				int endDateBreak = map.get(COL_FINISH_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(endDateBreak, 0, endDateBreak, height);
			}
			
			if (showCompletionColumn()) {
				int completionBreak = map.get(COL_COMPLETION_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(completionBreak, 0, completionBreak, height);
			}

			if (showResourcesColumn()) {
				// The resource header is shortened with an ellipsis to fit the column, then
				// centred.
				String truncatedHeader = StringUtils.truncateWithEllipsis(mColumns.elementAt(RESOURCES_COLUMN).mHeader, font, xfrc, getResourcesWidth());
				Rectangle2D resourceRect = font.getStringBounds(truncatedHeader, xfrc);
				AWT.setColor(g2d, document.getDisplayTheme().getDefaultTextColor());
				AWT.drawString(g2d, truncatedHeader, new Point2(map.get(COL_RESOURCE_LEFT) + (map.get(COL_RESOURCE_WIDTH) - resourceRect.getWidth()) / 2.0, labelY));
				int resourcesBreak = map.get(COL_RESOURCE_LINE);
				AWT.setColor(g2d, gridColor);
				g2d.drawLine(resourcesBreak, 0, resourcesBreak, height);
			}
			
			// horizontal borders
			g2d.drawLine((int) b.getX(), 0, (int) (b.getX() + b.getWidth()), 0);
			g2d.drawLine((int) b.getX(), height-1, (int) (b.getX() + b.getWidth()), height-1);
		}
	}
	
	/**
	 * Row header of the scroll pane. It holds one ChartRowShape per chart row, stacked with 1-unit
	 * gaps in unzoomed coordinates, and does its own hit testing, selection halos and tooltips.
	 */
	public class RowPanel extends JPanel {
		private DisclosureTriangle disclosureTriangle;
		private Spinner confidenceSpinner;
		private Spinner completionSpinner;
		private GestureManager gestureManager;

		/**
		 * Frame of the installed row list plus padding, refreshed each time a list is installed.
		 */
		private Rect2 frame;
		private AbstractDisplayList<RKey> currentRowDisplayList; // displayed on screen

		public RowPanel() {
			setVisible(true);
			disclosureTriangle = new DisclosureTriangle(DISCLOSURE_TRIANGLE_OPEN_COLOR, DISCLOSURE_TRIANGLE_CLOSED_COLOR, DISCLOSURE_TRIANGLE_PRESSED_COLOR);
			confidenceSpinner = new FuzzyBooleanSpinner();
			completionSpinner = new CompletionSpinner();
			setToolTipText("enable");
		}
		
		public Rect2 getFrame() {
			return frame;
		}
		
		public AbstractDisplayList<RKey> getCurrentRowDisplayList() {
			return currentRowDisplayList;
		}
		
		public void setCurrentRowDisplayList(AbstractDisplayList<RKey> rowDisplayList) {
			currentRowDisplayList = rowDisplayList;
			frame = getDisplayListScreenFrame().asRect2();
		}
		
		/**
		 * The row list's size plus right and bottom padding, anchored at the origin; 300×210
		 * becomes 302×211. Returns 5×5 when no list is installed.
		 */
		public Rect2i getDisplayListScreenFrame() {
			Rect2i frame = null;
			if (currentRowDisplayList != null) {
				Rect2i rDLFrame = currentRowDisplayList.screenFrame();
				frame = new Rect2i(0, 0, rDLFrame.width() + ROWS_RIGHT_MARGIN, rDLFrame.height() + ROWS_BOTTOM_MARGIN);
			}
			return (frame != null) ? frame : new Rect2i(0, 0, 5, 5); // can't be empty
		}
		
		/**
		 * Removes any previous manager before attaching the new one, so listeners are never
		 * registered twice.
		 */
		public void setGestureManager(GestureManager gm) {
			removeGestureManager();
			gestureManager = gm;
			if (gestureManager != null) {
		    	this.addMouseListener(gestureManager);
		    	this.addMouseMotionListener(gestureManager);
			}
		}
		
		private void removeGestureManager() {
			if (gestureManager != null) {
		    	this.removeMouseListener(gestureManager);
		    	this.removeMouseMotionListener(gestureManager);
		    	gestureManager = null;
			}
		}
		
		/**
		 * Inline editing is offered only on the single selected element; the part must be a
		 * String, since it becomes the AID's part.
		 */
		public GestureHandler getInlineEditHandler(GestureManager gm, RKey rKey, Object part) {
			if (ObjectUtils.same(rKey, document.singleSelectedElement())) {
				return new FLInlineEditGestureHandler(gm, new AID((EID) rKey, (String) part), document.myDocumentController());
			}
			return null;
		}

		/**
		 * Rows are not zoomed, so the raw mouse point is used for hit testing; a note icon takes
		 * precedence over a row tip.
		 */
		@Override
		public String getToolTipText(MouseEvent me) {
			Point2 p = new Point2(me.getPoint());
			RKey k = keyHitByPoint(p);
			if ((k != null) && (k instanceof EID)) {
				EID eid = (EID) k;
				AbstractShape<RKey> shape = shapeForKey(eid);
				if ((shape instanceof NoteIconVisualImpl) && (((NoteIconVisualImpl) shape).overNoteIcon(p))) {
					return getStyledNoteTooltip(document, graph, eid);
				} else if ((shape instanceof ChartRowTipImpl) && (((ChartRowTipImpl) shape).overRowTip(p))) {
					return ((ChartRowTipImpl) shape).tooltipForRow(p);
				}
			}
			return null;
		}
		
		/**
		 * The preferred size follows the installed frame. When the width changes, mRowWidth is
		 * updated and revalidate lets the scroll pane reposition the chart beside the rows.
		 */
		public void calcPreferredSize() {
			int width = (int) frame.width();
			int height = (int) frame.height();
			setPreferredSize(new Dimension(width, height));
			if (mRowWidth != width) {
				mRowWidth = width;
				this.revalidate();
			}
		}
		
		/**
		 * Only the first row shape matching eid is updated; its frame is already in panel
		 * coordinates.
		 */
		public void setSelected(EID eid, boolean selected) {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartRowDisplayList) currentRowDisplayList).frontToBackIterator())) {
				ChartRowShape rowShape = (ChartRowShape) shape;
				if (GraphUtils.eidForKey(rowShape.key()).equals(eid)) {
					rowShape.setHaloColor(selected ? SELECTION_HALO_COLOR : null);
					Rect2i frame = rowShape.screenFrame();
					repaint(new Rectangle(frame.xMin(), frame.yMin(), frame.width(), frame.height()));
					return;
				}
			}
		}
		
		/**
		 * Stacks one row shape per chart row from y 0, each premeasured height plus 1 apart; with
		 * a height of 20, rows sit at 0, 21 and 42. Each vertex's row index is also written to the
		 * graph under ROW_INDEX_KEY. With setIt false the list is only returned, which is what
		 * _layout needs for interpolation.
		 */
		public ChartRowDisplayList performLayout(ArrayList<ChartRow> chartRows, boolean setIt) {
			ChartRowDisplayList rowDisplayList = new ChartRowDisplayList(graph, document, ChartComponent.this);

			Delta2 rowSize = ChartRowShape.premeasure(document, ChartComponent.this);
			int vPosition = 0;
			for (ChartRow chartRow : chartRows) {
				Rect2 rowShapeFrame = new Rect2(0, vPosition, rowSize);
				ChartRowShape rowShape = new ChartRowShape(chartRow.mVertex.eid(), rowShapeFrame, document, ChartComponent.this, chartRow.mIndex);
				graph.setAttribute(chartRow.mVertex, ROW_INDEX_KEY, chartRow.mIndex, null);
				rowShape.syncToAttributes();
				rowDisplayList.addShape(rowShape);
				vPosition += rowSize.height() + 1;
			}

			if (setIt) {
				setCurrentRowDisplayList(rowDisplayList);
			}
			return rowDisplayList;
		}

		/**
		 * Fills with the theme's chart background only for printOption 0; any other value, -1
		 * included, fills white.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			Rectangle bounds = getBounds();
			
			AWT.setHighQualityRenderingHints(g2d);
			
			AWT.setColor(g2d, printOption == 0 ? 
					document.getDisplayTheme().getChartBackgroundColor() : ColorRGB.WHITE);
			
			AWT.fillRect(g2d, new Rect2(bounds));

			if (currentRowDisplayList == null) return;
			
			currentRowDisplayList.draw(g2d, false);
		}

		/**
		 * Same resync rule as the chart's update: a repaint only when a live element's shape
		 * reports a change.
		 */
		private void update(AbstractShape<RKey> shape) {
			boolean really = false;
			if (shape instanceof GraphShape) {
				RKey k = shape.key();
				Object element = document.elementForKey((k instanceof AID) ? ((AID) k).eid() : (EID) k);
				if (element != null) {
					really = ((GraphShape) shape).syncToAttributes();
				}
			}
			if (really) repaint(shape.screenFrame().asRectangle());
		}

		public void update(RKey key) {
			AbstractShape<RKey> shape = shapeForKey(key);
			if (shape != null) {
				update(shape);
			}
		}

		public void updateAll() {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartRowDisplayList) currentRowDisplayList).frontToBackIterator())) {
				update((ChartRowShape) shape);
			}
		}
		
		/**
		 * Paints the union of every row shape's frame synchronously.
		 */
		public void updateAllImmediately() {
			Rect2i rect = Rect2i.ZERO;
			Iterator<AbstractShape<RKey>> keysIter = currentRowDisplayList.backToFrontIterator();

			while (keysIter.hasNext()) {
				rect = rect.unionWithEmpty(keysIter.next().screenFrame());
			}
			paintImmediately(rect.asRectangle());
		}
		
		/**
		 * Row coordinates are never zoomed, so viewport and user points are the same.
		 */
		public Point2 convertViewportToUser(Point2 p) {
			return p;
		}
		
		/**
		 * Returns the first row, front to back, whose frame contains the point; null when none
		 * does.
		 */
		public RKey keyHitByPoint(Point2 p) {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartRowDisplayList) currentRowDisplayList).frontToBackIterator())) {
				ChartRowShape rowShape = (ChartRowShape) shape;
				if (rowShape.frame().contains(p)) return rowShape.key();
			}
			return null;
		}

		public EID eidHitByPoint(Point2 p) {
			RKey k = keyHitByPoint(p);
			return (k != null) ? GraphUtils.eidForKey(k) : null;
		}

		/**
		 * Collects every row whose frame intersects the rectangle.
		 */
		public Set<EID> eidsHitByRect(Rect2 userFrame) {
			HashSet<EID> eids = new HashSet<EID>();
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartRowDisplayList) currentRowDisplayList).frontToBackIterator())) {
				ChartRowShape rowShape = (ChartRowShape) shape;
				if (rowShape.frame().intersects(userFrame)) {
					eids.add(GraphUtils.eidForKey(rowShape.key()));
				}
			}
			return eids;
		}
				
		/**
		 * Linear search by key equality; null when no row has that key.
		 */
		public AbstractShape<RKey> shapeForKey(RKey key) {
			for (AbstractShape<RKey> shape : new Iteration<AbstractShape<RKey>>(((ChartRowDisplayList) currentRowDisplayList).frontToBackIterator())) {
				ChartRowShape rowShape = (ChartRowShape) shape;
				if (rowShape.key().equals(key)) {
					return rowShape;
				}
			}
			return null;
		}

		public PanningScrollPane getScrollPane() {
			return ChartComponent.this.getScrollPane();
		}
	}

	/**
	 * Column header of the scroll pane. In project management mode it shows a day ruler with
	 * ticks, weekday labels and Monday dates, aligned to the horizontally zoomed chart.
	 */
	class ColumnPanel extends JPanel {
		public ColumnPanel() {
			setVisible(true);
			ChartComponent.this.addPropertyChangeListener("ZoomableCanvas.Zoom", e -> repaint());
		}
		
		/**
		 * Height fits two text lines, a 1-unit separator and 2 units of padding; with ascent 9 and
		 * descent 2 that is 2 × 11 + 3 = 25. Width follows the canvas's scaled user size.
		 */
		public void calcPreferredSize(Graphics g) {
			FontRenderContext frc = ((Graphics2D) g).getFontRenderContext();
			Font font = mPMHeaderFont;
			double dateHeight = AWT.getAscent(frc, font) + AWT.getDescent(frc, font);	
			Dimension size = scaleSize(getUserSize());
			// need 2 text lines, 1 pixel separator, and padding top + bottom
			int vSize = (int) (2 * dateHeight + 1 + 2);
			setPreferredSize(new Dimension(size.width, vSize));
		}
		
		@Override
		public boolean isOpaque() { // no opaque paint needed
			return false;
		}
		
		private final static double minRulerScale = 0.5;

		/**
		 * Returns the midpoint of the zoom and 1, so zoom 0.25 gives 0.625.
		 */
		private double rulerScale(double zoomFraction) {
			return (1.0 + zoomFraction) / 2.0;
		}
		
		/**
		 * Below half zoom the whole panel is drawn under an extra x scale of rulerScale; a finally
		 * block restores the original transform.
		 */
		@Override
		final public void paint(Graphics g) {
			if (currentDisplayList == null) return;
			
			DisplayTheme displayTheme = document.getDisplayTheme();
			Graphics2D g2d = (Graphics2D) g;
			Rectangle columnHeaderViewRect = getScrollPane().getColumnHeader().getViewRect();

			final int leftMargin = columnHeaderViewRect.x;

			{ // outline the area;
				AWT.setColor(g2d, displayTheme.getChartBorderColor());
				g2d.drawLine(columnHeaderViewRect.x, 0, columnHeaderViewRect.x + columnHeaderViewRect.width, 0);
				g2d.drawLine(columnHeaderViewRect.x, columnHeaderViewRect.height-1, columnHeaderViewRect.x + columnHeaderViewRect.width, columnHeaderViewRect.height-1);
			}
			
			AffineTransform oldTransform = null;

			try {
				double zoomFraction = getHorizontalZoomFraction();
				if (zoomFraction < minRulerScale) {
					oldTransform = g2d.getTransform();
					g2d.scale(rulerScale(zoomFraction), 1.0);
				}

				super.paint(g2d);
			} finally {
				if (oldTransform != null) {
					// restore original transform
					g2d.setTransform(oldTransform);
				}
			}
		}

		/**
		 * Places x so that, after paint's extra scale, it lands where the zoomed chart puts it. At
		 * zoom 0.25, x 100 becomes 100 × 0.25 / 0.625 = 40, and 40 × 0.625 = 25 = 100 × 0.25.
		 */
		private double adjustX(double x, double zoomFraction) {
			if (zoomFraction <= minRulerScale) {
				return x * zoomFraction / rulerScale(zoomFraction);
			} else {
				return x * zoomFraction;
			}
		}

		/**
		 * Starts at the project's earliest date, or its start date if there is none, and runs to
		 * the latest date, or the end date. Enough extra days are added to cover the visible
		 * width. Each day is 26 units at zoom 1: a 4-unit step to its weekday label, then 22.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			// veto painting if we're not in PM mode
			if (!document.isProjectManagementVisible()) return;
			
			Graphics2D g2d = (Graphics2D) g;

			DisplayTheme displayTheme = document.getDisplayTheme();
			FontRenderContext frc = g2d.getFontRenderContext();

			Font font = mPMHeaderFont;
			double vertOffset = AWT.getAscent(frc, font);
			double descent = AWT.getDescent(frc, font);
			
			Rectangle columnHeaderViewRect = getScrollPane().getColumnHeader().getViewRect();

			final int rightMargin = columnHeaderViewRect.width + columnHeaderViewRect.x;
			final int height = columnHeaderViewRect.height;
			// Weekday labels sit on a baseline one descent plus 1 above the bottom; dates sit just
			// below the top.
			final int rulerDownset = (int) (height - descent - 1);
			final int dateYOffset = (int) (vertOffset + 2);

			AWT.setHighQualityRenderingHints(g2d);
			
			g2d.setFont(mPMHeaderFont);

			double zoomFraction = getHorizontalZoomFraction();
			// Visible width in unzoomed units; 800 pixels at zoom 1 needs at least ceil(800 / 26)
			// = 31 days.
			int logicalRightMargin = (int) Math.ceil(rightMargin / zoomFraction);
	
			FLDate rangeBegin = ((FLDate) graph.getProjectEarliestDate());
			if (rangeBegin == null) rangeBegin = ((FLDate) graph.getProjectStartDate());
			
			FLDate rangeEnd = ((FLDate) graph.getProjectLatestDate());
			if (rangeEnd == null) rangeEnd = ((FLDate) graph.getProjectEndDate());
			
			// With a hoist key the ruler starts one day earlier.
			if (document.getHoistKey() != null) {
				rangeBegin = rangeBegin.addDays(-1);
			}
			final double widthOfDay = 22.0; // suitable minimum width of each day
			final double dayLeftMargin = 4.0; // used to avoid collision with left-most margin
			final double dayHeaderLeftMargin = 2.0; 
			final double dayRuleSep = 4.0;
			
			// Weekdays count from Sunday as 0, so 1 is Monday; the value picks the daysOfWeek
			// label and wraps from 6 back to 0.
			int dayOfWeek = rangeBegin.weekdayFromSunday();
			double yOffset = dayLeftMargin;
			int days = rangeBegin.daysUntilDate(rangeEnd);
			// draw at least enough days to fill the visible width
			int minDays = (int) Math.ceil(logicalRightMargin / (dayRuleSep + widthOfDay));
			if (days < minDays) days = minDays;
			// The inclusive bound draws days + 1 columns, so both ends of the range appear.
			for (int dayActual = 0; dayActual <= days; dayActual++) {	
				double updatedMargin = adjustX(yOffset, zoomFraction);
				// Mondays also get that day's date, drawn just right of the tick.
				if (dayOfWeek == 1) { // Monday -- tick and date
					AWT.setColor(g2d, displayTheme.getChartBorderColor());
					g2d.drawLine((int) updatedMargin, height - 10, (int) updatedMargin, height);

					double rightMonthBegin = adjustX(yOffset + dayHeaderLeftMargin, zoomFraction);
					AWT.setColor(g2d, displayTheme.getDefaultTextColor());					
					String dateStr = dateFormat.format(rangeBegin.addDays(dayActual).date());
					g2d.drawString(dateStr, (int) rightMonthBegin, dateYOffset);				
				} else { // other days -- tick only
					AWT.setColor(g2d, displayTheme.getChartBorderColor());
					g2d.drawLine((int) updatedMargin, height - 10, (int) updatedMargin, height);
				}
				// Whether it is a Monday or not, print the day-of-the-week
				yOffset += dayRuleSep;
				AWT.setColor(g2d, displayTheme.getDefaultTextColor());					
				updatedMargin = adjustX(yOffset, zoomFraction);
				g2d.drawString(daysOfWeek[dayOfWeek], (int) updatedMargin, rulerDownset);
				// Now increment, wrap and repeat
				yOffset += widthOfDay;
				// Moves to the next weekday; the wrap below keeps the index within the seven
				// daysOfWeek labels.
				dayOfWeek++;
				if (dayOfWeek == 7) dayOfWeek = 0;
			}
		}
	}
	
	// Locale information
	private final static String[] daysOfWeek = { resources.get("fl.inspector.pm.dayofweek1.0"),
												resources.get("fl.inspector.pm.dayofweek1.1"),
												resources.get("fl.inspector.pm.dayofweek1.2"),
												resources.get("fl.inspector.pm.dayofweek1.3"),
												resources.get("fl.inspector.pm.dayofweek1.4"),
												resources.get("fl.inspector.pm.dayofweek1.5"),
												resources.get("fl.inspector.pm.dayofweek1.6")};
}
