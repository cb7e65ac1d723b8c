/*
 * Displays a document's decision graph as a scrollable Swing canvas, lays it out, animates
 * changes, and prints it across tiled pages. Each layout pass builds a new GraphDisplayList and
 * either swaps it in directly or tweens to it through a GraphInterpolableDisplayList. While a
 * tween runs, repaints are forced with paintImmediately. Hit-testing, selection halos, hover,
 * connect-target and copyset highlights, tooltips and click magnetizing all read
 * currentDisplayList, and they do nothing unless that list is a GraphDisplayList. Printing first
 * sets printScaling through calcNumPages or one of the setPrintScalingFrom methods, and print then
 * cuts the scaled drawing into a row-major grid of pages.
 */
package com.lannetia.display;

import com.lorrerel.Iteration;
import com.lorrerel.MathUtils;
import com.lorrerel.Pair;
import com.lorrerel.RKey;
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
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graph.layout.YFilesIncrementalLayoutEngine;
import com.lorrerel.graph.layout.YFilesOrganicLayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.FrameRateLimiter;
import com.lorrerel.graphics.FrameTimer;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.notification.NotificationObserver;
import com.lorrerel.notification.TimeCoalescingNotificationObserver;
import com.lorrerel.shape.AbstractDisplayList;
import com.lorrerel.shape.AbstractRectShape;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.StaticDisplayList;
import com.lorrerel.ui.ClickMagnet;
import com.lorrerel.ui.TransferComponent;
import com.lannetia.app.AnimationStyle;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLMagneticSlider;
import com.lannetia.app.FLPreferenceData;
import com.lannetia.app.FLRes;
import com.lannetia.app.print.MultiPagePrintable;
import com.lannetia.decisiongraph.DecisionGraph;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class GraphComponent extends CanvasComponent implements TransferComponent, ClickMagnet, MultiPagePrintable {
	private static final long serialVersionUID = 1L;
	/**
	 * Halo colors are applied by setSelected, setHover and setIsConnectTarget; they are drawn at
	 * half alpha so the shape underneath stays visible.
	 */
	public static final ColorRGB SELECTION_HALO_COLOR = ColorRGB.GREEN.setA(0.5);
	public static final ColorRGB CONNECT_TARGET_HALO_COLOR = ColorRGB.BLUE.setA(0.5);
	public static final ColorRGB CONNECT_TARGET_ILLEGAL_HALO_COLOR = ColorRGB.RED.setA(0.5);
	public static final ColorRGB COPYSET_COPY_HIGHLIGHT_COLOR = ColorRGB.ORANGE;
	public static final ColorRGB COPYSET_MOVE_HIGHLIGHT_COLOR = ColorRGB.RED;

	/**
	 * Bounds, in seconds, for adaptive animation length. The slow and fast minimums are both 0.25,
	 * so the lower end is 0.25 whatever the adaptive speed preference is. The upper end moves
	 * between 5.0 (slow) and 1.0 (fast).
	 */
	private static final double ADAPTIVE_SLOW_MIN_SECONDS = 0.25;
	private static final double ADAPTIVE_SLOW_MAX_SECONDS = 5.0;
	private static final double ADAPTIVE_FAST_MIN_SECONDS = 0.25;
	private static final double ADAPTIVE_FAST_MAX_SECONDS = 1.0;
	/**
	 * Shape counts that map onto a 0..1 weight in _layout; counts below 10 or above 40 are clamped
	 * first, so 25 shapes sit halfway.
	 */
	private static final int ADAPTIVE_OBJECT_MIN_COUNT = 10;
	private static final int ADAPTIVE_OBJECT_MAX_COUNT = 40;

	private FLDocument document;
	private DecisionGraph graph;
	/**
	 * The list that painting, hit-testing and printing use; during an animated layout it
	 * temporarily holds the interpolating list.
	 */
	private AbstractDisplayList<RKey> currentDisplayList;
	/**
	 * Holds the pre-layout display list while indirect layouts run; paintComponent and the next
	 * direct layout put it back into currentDisplayList.
	 */
	private AbstractDisplayList<RKey> frozenDisplayList;
	private LayoutEngine<RKey> layoutEngine;
	private NotificationObserver mSelectionWatcher;
	private PropertyChangeListener focusOwnerListener;
	private ComponentAdapter componentWatcher;
	private NotificationObserver selectedDocumentChangedObserver;
	/**
	 * Key whose part is currently tinted by setHover, remembered so clearHover can untint it.
	 */
	private RKey hoverKey;
	/**
	 * Animation duration in seconds, fed by the AnimationSpeed preference; zero turns animation
	 * off in _layout.
	 */
	private double animationSpeed;
	private boolean fixedFrameRate;
	/**
	 * Multiplier from graph units to printer points, set by calcNumPages or the
	 * setPrintScalingFrom methods and read by print.
	 */
	private double printScaling = 1.0;
	private boolean adaptiveAnimation;
	private double adaptiveSpeed;
	/**
	 * Lowered only while drawComponentForPrinting draws without visual cues, so isHighlighting
	 * reports false during that draw.
	 */
	private boolean allowHighlighting = true;
	/**
	 * Layout engine center point shifted by MARGIN_WIDTH into component coordinates, or null when
	 * the engine gives none.
	 */
	private Point2 graphCenter;
	private boolean shouldDrawWrappedTextAsChars = false;

	public GraphComponent(FLDocumentWindow w) {
		super();
		window = w;
		document = w.myDocument();
		graph = document.graph();

		// The incremental engine is primary; for the INNER_TO_OUTER and OUTER_TO_INNER
		// orientations it is given the organic engine as an alternate.
		layoutEngine = new YFilesIncrementalLayoutEngine<RKey>();
		YFilesOrganicLayoutEngine organicLayoutEngine = new YFilesOrganicLayoutEngine(layoutEngine);

		layoutEngine.addAlternateEngine(LayoutEngine.Orientation.INNER_TO_OUTER, organicLayoutEngine);
		layoutEngine.addAlternateEngine(LayoutEngine.Orientation.OUTER_TO_INNER, organicLayoutEngine);

		// Any non-null tooltip text registers the component with Swing's ToolTipManager, which
		// then calls getToolTipText(MouseEvent) below for the real text.
		setToolTipText("enable");
		// Must run before any ancestor is added, because ancestorAdded registers
		// focusOwnerListener, which this call creates.
		setupCopyAndPaste();

		setFocusable(true);

		// Taking focus on press lets the arrow-key listener below receive keys after the user
		// clicks the graph.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
			}
		});

		addKeyListener(new KeyAdapter() {
			
			// Only these four modifiers count when classifying an arrow key; the masks are
			// distinct bits, so the sum equals their bitwise OR.
			private static final int modMask = KeyEvent.SHIFT_DOWN_MASK + KeyEvent.CTRL_DOWN_MASK
					+ KeyEvent.META_DOWN_MASK + KeyEvent.ALT_DOWN_MASK;
			private static final int moveMask = 0;
			private static final int extendMask = KeyEvent.SHIFT_DOWN_MASK;
			private static final int scrollMask = KeyEvent.CTRL_DOWN_MASK;

			@Override
			public void keyPressed(KeyEvent e) {
				// Events this listener reposted itself are skipped, and so are all keys while an
				// overlay is active, so the overlay or other handlers get them.
				if (hasActiveOverlay() || e instanceof GraphCompKeyEvent) {
					return;
				}

				int keyCode = e.getKeyCode();

				if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_UP
						|| keyCode == KeyEvent.VK_DOWN) {
					// With no modifier an arrow moves the selection; with Shift alone it extends
					// it. Any other combination falls through.
					int modifiers = e.getModifiersEx() & modMask;
					if (modifiers == moveMask) {
						modifySelection(keyCode, false);
						e.consume();
					} else if (modifiers == extendMask) {
						modifySelection(keyCode, true);
						e.consume();
					}
					// Ctrl+arrow is reposted with Ctrl cleared, as a GraphCompKeyEvent, so other
					// handlers see a plain arrow while this listener ignores it.
					if (!e.isConsumed() && modifiers == scrollMask) {
						Component c = e.getComponent();
						GraphCompKeyEvent ke = new GraphCompKeyEvent(c, e.getID(), e.getWhen(),
								e.getModifiersEx() ^ scrollMask, e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
						Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ke);
						e.consume();
					}
				}
			}

		});

		// Resizes the canvas when this component or the ancestor it was added to changes size, so
		// the content never ends up smaller than the viewport.
		componentWatcher = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateSize();
			}
		};

		// Listeners and observers are attached only while the component is in a hierarchy, and
		// ancestorRemoved detaches each of them, including the selection watcher that the focus
		// listener may have added.
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				event.getAncestor().addComponentListener(componentWatcher);
				addComponentListener(componentWatcher);

				NotificationCenter.defaultCenter().addObserver(selectedDocumentChangedObserver,
						"selectedDocumentChanged", window, false);
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusOwnerListener);
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				event.getAncestor().removeComponentListener(componentWatcher);
				removeComponentListener(componentWatcher);

				NotificationCenter.defaultCenter().removeObserver(selectedDocumentChangedObserver,
						"selectedDocumentChanged", window);
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", focusOwnerListener);
				NotificationCenter.defaultCenter().removeObserver(mSelectionWatcher, "SELECTION_STABILIZED", document);
			}
		});

		setEnabled(true);

		PropertyChangeListener pcl;

		// Each preference listener copies the new value into a field that _layout reads on its
		// next pass.
		pcl = event -> animationSpeed = (double) event.getNewValue();
		FLPreferenceData.AnimationSpeed.addPropertyChangeListener(pcl, true);

		pcl = event -> fixedFrameRate = (event.getNewValue() == AnimationStyle.FixedFrameRate);
		FLPreferenceData.Animation_Style.addPropertyChangeListener(pcl, true);

		pcl = event -> adaptiveAnimation = (boolean) event.getNewValue();
		FLPreferenceData.AdaptiveAnimation.addPropertyChangeListener(pcl, true);

		pcl = event -> adaptiveSpeed = (double) event.getNewValue();
		FLPreferenceData.AdaptiveSpeed.addPropertyChangeListener(pcl);

		// Assigned last, but ancestorAdded is the first to use it, and that happens only once the
		// component is placed in a window.
		selectedDocumentChangedObserver = notification -> syncDocument();
	}

	private FLDocumentWindow window;

	@Override
	public void syncDocument() {
		FLDocument doc = window.myDocument();
		DecisionGraph g = doc.graph();
		if (doc != document || g != graph) {
			document = doc;
			graph = g;
			((SubgraphTransferHandler) getTransferHandler()).setDocument(document);
		}
	}

	public boolean isHighlighting() {
		// True only when the document asks for find shading and no print-without-cues draw is
		// under way.
		return document.getRenderWithFindShading() && allowHighlighting;
	}

	/**
	 * Grows only the size by MARGIN_WIDTH; the origin is left as it is. For example, a 300x200
	 * frame becomes 320x220.
	 */
	private Rect2i adjustScreenFrame(Rect2i frame) {
		frame = frame.setSize(frame.size.add(MARGIN_WIDTH, MARGIN_WIDTH));
		// can set the origin as well here
		return frame;
	}

	@Override
	public void updateSize() {
		if (currentDisplayList == null) {
			return;
		}
		Rect2i screenFrame = currentDisplayList.screenFrame();
		Delta2i size = screenFrame.size;
		setMySize(size);
	}

	@Override
	public Rect2i getDisplayListScreenFrame() {
		Rect2i frame = null;
		if (currentDisplayList != null) {
			frame = currentDisplayList.screenFrame();
		}

		return frame != null ? frame : new Rect2i(0, 0, MARGIN_WIDTH, MARGIN_WIDTH);
	}

	@Override
	public Point2 getGraphCenter() {
		return graphCenter;
	}

	@Override
	public Rect2 getZoomFocus() {
		if (document.hasSelection()) {
			Rect2 bounds = selectionBounds();
			if (bounds != null) {
				Rect2 selectionBounds = bounds.inset(-MARGIN_WIDTH).normalize();
				double currentX = selectionBounds.xMin();
				double currentY = selectionBounds.yMin();
				double addX = currentX < 0 ? -currentX : 0.0;
				double addY = currentY < 0 ? -currentY : 0.0;
				if (addX > 0 || addY > 0) {
					selectionBounds = selectionBounds.add(new Delta2(addX, addY));
				}
				return selectionBounds;
			}
		}
		return super.getZoomFocus();
	}

	private void setMySize(Delta2i contentSize) {
		// Without a viewport (not inside a scroll pane) the viewport term is zero, so only the
		// content and the minimum size count.
		Delta2 viewportSize = Delta2.ZERO;
		JViewport viewport = getViewport();
		if (viewport != null) {
			viewportSize = convertViewportToUser(new Delta2(viewport.getSize()));
		}
		// Takes the largest of content plus margin, viewport size in user units and MIN_SIZE. For
		// example, content 500 wide inside an 800-wide viewport gives a width of 800, so the
		// canvas always fills the visible area.
		final double w = MathUtils.max(contentSize.dx + MARGIN_WIDTH, viewportSize.dx, MIN_SIZE.dx);
		final double h = MathUtils.max(contentSize.dy + MARGIN_WIDTH, viewportSize.dy, MIN_SIZE.dy);
		setUserSize(new Delta2(w, h));
	}

	@Override
	protected void reZoom(Point2i location) {
		super.reZoom(location);
	}

	public void layout(boolean animate) {
		layout(animate, false);
	}

	@Override
	public void layout(boolean animate, boolean indirect) {
		if (indirect && (frozenDisplayList == null)) {
			frozenDisplayList = currentDisplayList;
		} else if (!indirect && (frozenDisplayList != null)) {
			currentDisplayList = frozenDisplayList;
			frozenDisplayList = null;
		}

		// Layout always runs on the event thread. Callers off that thread wait for indirect
		// layouts, with any exception from invokeAndWait discarded, while direct layouts are only
		// queued.
		if (SwingUtilities.isEventDispatchThread()) {
			_layout(animate, !indirect);
		} else {
			if (indirect) {
				try {
					SwingUtilities.invokeAndWait(() -> _layout(animate, !indirect));
				} catch (Exception ex) {
				}
			} else {
				SwingUtilities.invokeLater(() -> _layout(animate, !indirect));
			}
		}
	}

	@Override
	public void clearDisplayList() {
		currentDisplayList = null;
		frozenDisplayList = null;
	}

	/**
	 * lifted is true for direct layouts. Only those may animate, resize the canvas, scroll to
	 * reveal and repaint.
	 */
	private void _layout(boolean animate, boolean lifted) {
		if (animationSpeed == 0 || !lifted) {
			animate = false;
		}
		// Any list other than a StaticDisplayList here means an interpolation is in progress.
		// Returning also keeps the StaticDisplayList cast in the animated branch below valid.
		if (animate && currentDisplayList != null && !(currentDisplayList instanceof StaticDisplayList)) {
			// we already have a layout active
			return;
		}

		// Incremental layout reuses the current list only if orientation and bias are unchanged.
		// The engine still holds the previous pass's values here because the setters run below.
		boolean layoutIncrementally = (document
				.shouldLayoutIncrementally() && (currentDisplayList != null)
				&& ((layoutEngine.getOrientation() == document.getOrientation())
						&& ((layoutEngine.getBias() == document.getBias()))));

		// The alignment frame starts at the margin so laid-out shapes sit MARGIN_WIDTH in from the
		// canvas edge.
		Rect2 layoutFrame = new Rect2(MARGIN_WIDTH, MARGIN_WIDTH, 1000, 1000, false);
		layoutEngine.setAlignmentFrame(layoutFrame);
		layoutEngine.setAlignment(73);
		layoutEngine.setOrientation(document.getOrientation());
		layoutEngine.setBias(document.getBias());
		layoutEngine.setBackEdgeAttribute("backEdge");
		layoutEngine.setCompactnessFactor(document.getGraphCompactness());
		layoutEngine.setCenterPoint(null);

		// The old list is passed as a starting point only for an incremental layout; null asks for
		// a fresh layout.
		GraphDisplayList newDisplayList = new GraphDisplayList(graph, layoutEngine, document,
				layoutIncrementally ? currentDisplayList : null, this);
		newDisplayList.performLayout();

		/*
		 * Place the document attribute box below the graph.
		 */
		if (document.isDocUserDefinedAttributesVisible() && document.getUserDefinedAttributesNoPrefix() != null) {
			// A fixed EID built from Integer.MAX_VALUE, paired with the "udas" key, identifies the
			// attribute box; getToolTipText matches the same "udas" key.
			EID udaEID = new EID(Integer.MAX_VALUE);
			AID dugKey = new AID(udaEID, "udas");
			Pair ps = UserDefinedAttrsShape.premeasure(document, udaEID);
			Rect2i newDisplayListBounds = newDisplayList.screenFrame();
			// The box starts 4 units below the graph's bottom edge, indented by the shape's left
			// inset plus 4; its size comes from the premeasured pair.
			Rect2 newFrame = new Rect2((UserDefinedAttrsShape.MIN_INSETS.getLeft() + 4),
					(newDisplayListBounds.yMax() + 4), (Delta2) ps.a);

			/*
			 * If the box overlaps a shape, move it below that shape.
			 */
			Iterator<AbstractShape<RKey>> it = newDisplayList.frontToBackIterator();

			// One front-to-back pass: each shape that overlaps the box pushes it to x=0 just below
			// that shape, and later shapes are tested against the moved box.
			while (it.hasNext()) {
				Rect2 r = it.next().frame();
				if (r.intersects(newFrame))
					newFrame = new Rect2(0, r.yMax(), (Delta2) ps.a);
			}

			DocUserDefinedAttrsShape attrsShape = new DocUserDefinedAttrsShape(dugKey, newFrame, document, this);
			attrsShape.syncToAttributes();
			newDisplayList.add(dugKey, attrsShape, 4);
		}

		// The animated path tweens from the old static list to the new one and then installs the
		// new list.
		if (animate && (currentDisplayList != null)) {
			Rect2i oldFrame = adjustScreenFrame(currentDisplayList.screenFrame());
			Rect2i newFrame = adjustScreenFrame(newDisplayList.screenFrame());

			GraphInterpolableDisplayList newInterpolableDisplayList = new GraphInterpolableDisplayList(graph,
					document.getDisplayTheme());

			newInterpolableDisplayList.beginInterpolation((StaticDisplayList<RKey>) currentDisplayList, newDisplayList);
			currentDisplayList = newInterpolableDisplayList;
			prepareForAnimation();
			// The canvas is sized to the union of the old and new extents so no frame of the tween
			// is cut off.
			setMySize(oldFrame.unionNoEmpty(newFrame).size);

			double duration = animationSpeed;
			if (adaptiveAnimation) {
				// Adaptive length is speedFactor times the shape-count weight, capped at 1, then
				// placed between the bounds derived from the adaptive speed preference. Big
				// changes to big graphs get the longest animations.
				double minAdaptiveSpeed = MathUtils.denormalize(adaptiveSpeed, ADAPTIVE_SLOW_MIN_SECONDS, ADAPTIVE_FAST_MIN_SECONDS);
				double maxAdaptiveSpeed = MathUtils.denormalize(adaptiveSpeed, ADAPTIVE_SLOW_MAX_SECONDS, ADAPTIVE_FAST_MAX_SECONDS);
				double speedFactor = newInterpolableDisplayList.getMaxChangeFraction();
				// Caps the change fraction at 5.0; the Math.min below limits the product to 1 in
				// any case.
				if (speedFactor > ADAPTIVE_SLOW_MAX_SECONDS) {
					speedFactor = ADAPTIVE_SLOW_MAX_SECONDS;
				}
				double t = MathUtils.normalize(MathUtils.clamp(newInterpolableDisplayList.size(), ADAPTIVE_OBJECT_MIN_COUNT, ADAPTIVE_OBJECT_MAX_COUNT), ADAPTIVE_OBJECT_MIN_COUNT, ADAPTIVE_OBJECT_MAX_COUNT);
				duration = MathUtils.denormalize(Math.min(speedFactor * t, 1.0), minAdaptiveSpeed, maxAdaptiveSpeed);
			}

			if (fixedFrameRate) {
				// Fixed frame rate turns the duration into a frame count at 30 fps; for example,
				// 0.5 s gives 15 frames.
				fixedFrameRateAnimationLoop((int) Math.round(duration * FRAMES_PER_SECOND), FRAMES_PER_SECOND, Easing.IN_AND_OUT, oldFrame, newInterpolableDisplayList);
			} else {
				fixedTimeAnimationLoop(duration, Easing.IN_AND_OUT, oldFrame, newInterpolableDisplayList);
			}

			// The final list replaces the interpolating one only after the loop, so hit-tests stay
			// disabled until the tween ends.
			currentDisplayList = newDisplayList;
			if (lifted) {
				setMySize(newFrame.size);
			}
			newInterpolableDisplayList.endInterpolation();
		} else {
			// Non-animated path: swap the list in, and for a direct layout resize, scroll to
			// reveal and repaint at once.
			currentDisplayList = newDisplayList;
			if (lifted) {
				setMySize(adjustScreenFrame(currentDisplayList.screenFrame()).size);
				reveal();
				repaint();
			}
		}

		// Read after the layout pass so it reflects this layout; setCenterPoint(null) above clears
		// any earlier value.
		graphCenter = layoutEngine.getCenterPoint();
		if (graphCenter != null) {
			graphCenter = graphCenter.add(MARGIN_WIDTH, MARGIN_WIDTH);
		}
	}

	/**
	 * Takes a rectangle in user (graph) coordinates, converts it to viewport pixels and rounds it
	 * to integers before asking Swing to repaint that region.
	 */
	public void repaint(Rect2i userRepaintBounds) {
		Rect2 repaintBounds = userRepaintBounds.asRect2();
		Rect2 viewportRepaintBounds = convertUserToViewport(repaintBounds);
		Rect2i ir = viewportRepaintBounds.integral().asRect2i();
		Point2i ro = ir.origin;
		Delta2i rs = ir.size;
		repaint(ro.x, ro.y, rs.dx, rs.dy);
	}

	/**
	 * Same conversion as repaint(Rect2i), but it paints synchronously. The animation loops run on
	 * the event thread and block it, so a queued repaint would not show until they finish.
	 */
	private void paintImmediately(Rect2i userRepaintBounds) {
		Rect2 repaintBounds = userRepaintBounds.asRect2();
		Rect2 viewportRepaintBounds = convertUserToViewport(repaintBounds);
		Rect2i ir = viewportRepaintBounds.integral().asRect2i();
		Point2i ro = ir.origin;
		Delta2i rs = ir.size;
		paintImmediately(ro.x, ro.y, rs.dx, rs.dy);
	}

	private enum Easing {NONE, IN, OUT, IN_AND_OUT};
	/**
	 * Maps linear progress t through the chosen easing curve; NONE returns t unchanged.
	 */
	private double ease(double t, Easing easing) {
		switch(easing) {
		case NONE:
			break;
		case IN:
			t = GeometryUtils.easeIn(t);
			break;
		case OUT:
			t = GeometryUtils.easeOut(t);
			break;
		case IN_AND_OUT:
			t = GeometryUtils.easeInAndOut(t);
			break;
		}
		return t;
	}

	/**
	 * Formats a byte count in kibibytes (divided by 1024) or mebibytes (divided by 1048576) to one
	 * decimal place.
	 */
	private String byteCountAsK(long byteCount) {
		return String.format("%.1fK", ((double) byteCount) / 1024);
	}

	private String byteCountAsM(long byteCount) {
		return String.format("%.1fM", ((double) byteCount) / 1048576);
	}

	private void prepareForAnimation() {
	}

	@Override
	public void setShouldDrawWrappedTextAsChars(boolean shouldDrawWrappedTextAsChars) {
		this.shouldDrawWrappedTextAsChars = shouldDrawWrappedTextAsChars;
	}

	@Override
	public boolean drawWrappedTextAsChars() {
		return shouldDrawWrappedTextAsChars;
	}

	private static final double FRAMES_PER_SECOND = 30.0;
	private static final boolean OPTIMIZE_LAST_FRAME = true;

	/**
	 * Paints frames 0..frames inclusive with t = frame/frames, each time repainting the union of
	 * the previous and new extents so areas the graph leaves are cleared.
	 */
	private void fixedFrameRateAnimationLoop(int frames, double fps, Easing easing, Rect2i lastFrame, GraphInterpolableDisplayList newInterpolableDisplayList) {
		FrameRateLimiter frameRateLimiter = null;
		if (fps > 0) {
			frameRateLimiter = new FrameRateLimiter(fps);
		}
		
		int frame = 0;
		while (frame <= frames) {
			boolean lastIteration = frame == frames;

			// Each frame drops to low paint quality and re-arms the delayed return to high
			// quality.
			reducePaintQuality();
			
			if (frameRateLimiter != null) {
				frameRateLimiter.startFrame();
			}
			double t = MathUtils.normalize(frame, 0, frames);
			t = ease(t, easing);
			newInterpolableDisplayList.setInterpolation(t);
			Rect2i newFrame = adjustScreenFrame(newInterpolableDisplayList.screenFrame());
			Rect2i damage = lastFrame.unionNoEmpty(newFrame);
			reveal();
			paintImmediately(damage);
			lastFrame = newFrame;
			
			if (frameRateLimiter != null) {
				// skip the frames the limiter reports as dropped, but never skip the last one
				frame += frameRateLimiter.endFrame();
				if (!lastIteration && frame >= frames) {
					frame = frames - 1;
				}
			}
			frame++;
		}	
	}
	
	/**
	 * Drives interpolation from wall-clock time instead of a frame count, so slow paints shorten
	 * the tween instead of lengthening it.
	 */
	private void fixedTimeAnimationLoop(double duration, Easing easing, Rect2i lastFrame, GraphInterpolableDisplayList newInterpolableDisplayList) {
		FrameTimer frameTimer = new FrameTimer();
		double timeElapsed = 0.0;
		boolean lastIteration = false;
		while (timeElapsed <= duration) {
			reducePaintQuality();

			// A zero duration jumps straight to the end state instead of dividing by zero.
			double t = MathUtils.approximatelyEquals(duration, 0.0) ? 1.0 : MathUtils.normalize(timeElapsed, 0, duration);
			t = ease(t, easing);
			newInterpolableDisplayList.setInterpolation(t);
			Rect2i newFrame = adjustScreenFrame(newInterpolableDisplayList.screenFrame());
			Rect2i repaintBounds = lastFrame.unionNoEmpty(newFrame);
			reveal();
			paintImmediately(repaintBounds);
			lastFrame = newFrame;

			if (lastIteration) {
				break;
			}
			
			timeElapsed = frameTimer.time();
			// Elapsed time past the end is clamped to the duration, so the last pass paints
			// exactly t=1 and then breaks. For example, with a 1.0 s duration, 1.03 s becomes 1.0.
			if (timeElapsed > duration) {
				timeElapsed = duration;
				lastIteration = true;
			}
		}
	}

	@Override
	public boolean isOpaque() {
		// Always opaque, so paintComponent must fill the whole area with the background before
		// drawing shapes.
		return true;
	}

	@Override
	public void updateTheme(DisplayTheme theme) {
		RKey k;
		for (Object element : displayedKeys()) {
			k = (RKey)element;
			GraphShape h = (GraphShape) shapeForKey(k);
			h.setTheme(theme);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		AWT.setHighQualityRenderingHints(g2);
		if (isOpaque()) {
			g2.setColor(document.getDisplayTheme().getBackgroundColor().asColor());
			Rect2 r = new Rect2(0, 0, getUserSize());
			AWT.fillRect(g2, r);
		}

		// a frozen display list takes over before drawing
		if (frozenDisplayList != null) {
			// A frozen list wins over any list built by indirect layouts since, so the screen
			// keeps showing the frozen state.
			currentDisplayList = frozenDisplayList;
			frozenDisplayList = null;
		}

		if (currentDisplayList != null) {
			// Drawing is at reduced quality while reducePaintQuality keeps _paintHighQuality false
			// during animation or zoom.
			boolean paintHighQuality = shouldPaintHighQuality();
			currentDisplayList.draw(g2, paintHighQuality);
		}
	}

	@Override
	public void drawComponentForPrinting(Graphics2D g2) {
		drawComponentForPrinting(g2, false);
	}

	@Override
	public void drawComponentForPrinting(Graphics2D g2, boolean saveVisualCues) {
		// Before the first layout nothing is drawn.
		if (currentDisplayList == null) {
			return;
		}

		AWT.setHighQualityRenderingHints(g2);
		// Lowering allowHighlighting for the draw makes isHighlighting false unless visual cues
		// are to be kept; it is raised again right after.
		allowHighlighting = saveVisualCues;
		currentDisplayList.draw(g2, true);
		allowHighlighting = true;
	}

	@Override
	public void repaintAll() {
		repaint();
	}

	private Delta2 getImageableSize(PageFormat pf) {
		return new Delta2(pf.getImageableWidth(), pf.getImageableHeight());
	}

	@Override
	public void calcNumPages(Dimension ret, PageFormat pf, String[] header, String[] footer) {
		/*
		 * set numPages based on header/footer and pageFormat note imageable size is
		 * number of points on the sheet, not pixels
		 */
		Delta2 paperSize = getImageableSize(pf);
		int footerSpace = 0, headerSpace = 0;

		// Header and footer arrays are read at indexes 0 to 2 (left, center, right), so each must
		// hold at least three strings.
		if (header[0].length() > 0 || header[1].length() > 0 || header[2].length() > 0)
			headerSpace = sHeaderFooterSpace;
		if (footer[0].length() > 0 || footer[1].length() > 0 || footer[2].length() > 0)
			footerSpace = sHeaderFooterSpace;
		Rect2i screenFrame = getDisplayListScreenFrame();
		double w, h;
		w = screenFrame.width();
		h = screenFrame.height();
		double numX = Math.ceil(w / paperSize.dx);
		double numY = Math.ceil(h / (paperSize.dy - headerSpace - footerSpace));
		// An empty graph still counts as one page in each direction.
		if (numX == 0)
			numX = 1;
		if (numY == 0)
			numY = 1;

		ret.setSize(numX, numY);
		printScaling = 1.0;
	}

	public double getPrintScaling() {
		return printScaling;
	}

	@Override
	public Delta2i setPrintScalingFromPages(PageFormat pf, int numX, int numY, String[] header, String[] footer) {
		/*
		 * set printScaling and return number of pages required numX and numY are the
		 * number of user requested pages pf is PageFormat for paper header/footer
		 * should be same as used for print(..) note printable size is number of points
		 * on the sheet, not pixels
		 */
		Delta2 paperSize = getImageableSize(pf);
		int footerSpace = 0, headerSpace = 0;
		if (header[0].length() > 0 || header[1].length() > 0 || header[2].length() > 0)
			headerSpace = sHeaderFooterSpace;
		if (footer[0].length() > 0 || footer[1].length() > 0 || footer[2].length() > 0)
			footerSpace = sHeaderFooterSpace;

		Rect2i screenFrame = getDisplayListScreenFrame();
		double w, h;
		w = screenFrame.width();
		h = screenFrame.height();
		if (w == 0 || h == 0) {
			printScaling = 1.0;
			return new Delta2i(1, 1);
		}

		int newNumX = numX, newNumY = numY;
		double p1 = numX * paperSize.dx;
		double p2 = numY * (paperSize.dy - headerSpace - footerSpace);

		double userPageRatio = p1 / p2;// paper page ratio
		// The requested grid is relatively narrower than the graph, so width limits the scale. For
		// example, a 2x2 grid of 468x632 areas (ratio 0.74) and a 1000x500 graph (ratio 2) give a
		// scale of 0.936, 2 columns and ceil(468/632) = 1 row.
		if (userPageRatio < w / h) {
			// set printScaling based on imageable width
			printScaling = p1 / w;
			newNumY = (int) Math.ceil(printScaling * h / (paperSize.dy - headerSpace - footerSpace));
			newNumX = (int) Math.ceil(printScaling * w / paperSize.dx);
			// Steps the scale down by 1% until the column count no longer exceeds the request, so
			// rounding can never add a page.
			while (newNumX > numX) {
				printScaling *= 0.99;
				newNumX = (int) Math.ceil(printScaling * w / paperSize.dx);
			}
			newNumY = (int) Math.ceil(printScaling * h / (paperSize.dy - headerSpace - footerSpace));
			return new Delta2i(numX, newNumY);
		} else {
			// Otherwise height limits the scale, and rows are shrunk the same way.
			printScaling = p2 / h;
			newNumY = (int) Math.ceil(printScaling * h / (paperSize.dy - headerSpace - footerSpace));
			newNumX = (int) Math.ceil(printScaling * w / paperSize.dx);
			while (newNumY > numY) {
				printScaling *= 0.99;
				newNumY = (int) Math.ceil(printScaling * h / (paperSize.dy - headerSpace - footerSpace));
			}
			newNumX = (int) Math.ceil(printScaling * w / paperSize.dx);
			return new Delta2i(newNumX, numY);
		}
	}

	@Override
	public int setPrintScalingFromPagesWide(PageFormat pf, int numX, String[] header, String[] footer) {
		/*
		 * set printScaling and return number of pages required numX is the number of
		 * user requested pages pf is PageFormat for paper header/footer should be same
		 * as used for print(..) note printable size is number of points on the sheet,
		 * not pixels
		 */
		Delta2 paperSize = getImageableSize(pf);
		int footerSpace = 0, headerSpace = 0;
		if (header[0].length() > 0 || header[1].length() > 0 || header[2].length() > 0)
			headerSpace = sHeaderFooterSpace;
		if (footer[0].length() > 0 || footer[1].length() > 0 || footer[2].length() > 0)
			footerSpace = sHeaderFooterSpace;

		Rect2i screenFrame = getDisplayListScreenFrame();
		double w, h;
		w = screenFrame.width();
		h = screenFrame.height();
		if (w == 0 || h == 0) {
			printScaling = 1.0;
			return 1;
		}

		// set printScaling based on imageable width
		printScaling = numX * paperSize.dx / w;
		int newNumX = (int) Math.ceil(printScaling * w / paperSize.dx);
		assert (newNumX >= numX);
		while (newNumX > numX) {
			printScaling *= 0.99;
			newNumX = (int) Math.ceil(printScaling * w / paperSize.dx);
		}

		int newNumY = (int) Math.ceil(printScaling * h / (paperSize.dy - headerSpace - footerSpace));
		return newNumY;
	}

	@Override
	public int setPrintScalingFromPagesHigh(PageFormat pf, int numY, String[] header, String[] footer) {
		/*
		 * set printScaling and return number of pages required numY is the number of
		 * user requested pages pf is PageFormat for paper header/footer should be same
		 * as used for print(..) note printable size is number of points on the sheet,
		 * not pixels
		 */
		Delta2 paperSize = getImageableSize(pf);
		int footerSpace = 0, headerSpace = 0;
		if (header[0].length() > 0 || header[1].length() > 0 || header[2].length() > 0)
			headerSpace = sHeaderFooterSpace;
		if (footer[0].length() > 0 || footer[1].length() > 0 || footer[2].length() > 0)
			footerSpace = sHeaderFooterSpace;

		Rect2i screenFrame = getDisplayListScreenFrame();
		double w, h;
		w = screenFrame.width();
		h = screenFrame.height();
		if (w == 0 || h == 0) {
			printScaling = 1.0;
			return 1;
		}

		// set printScaling based on imageable height
		printScaling = numY * (paperSize.dy - headerSpace - footerSpace) / h;
		int newNumY = (int) Math.ceil(printScaling * h / (paperSize.dy - headerSpace - footerSpace));
		assert (newNumY >= numY);
		while (newNumY > numY) {
			printScaling *= 0.99;
			newNumY = (int) Math.ceil(printScaling * h / (paperSize.dy - headerSpace - footerSpace));
		}

		int newNumX = (int) Math.ceil(printScaling * w / paperSize.dx);
		return newNumX;
	}

	/**
	 * Header and footer text is 8-point, and each band that is used reserves twice that, 16
	 * points.
	 */
	private static final int sHeaderFooterPointSize = 8, sHeaderFooterSpace = 2 * sHeaderFooterPointSize;

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		/*
		 * Draw the graph view into the printable area of the PageFormat. Use the
		 * document's header/footer
		 */
		return print(g, pf, pageIndex, document.getHeader(), document.getFooter(), document.getPrintShowSelectionHalo(),
				document.getPrintSaveInk());
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex, String[] header, String[] footer,
			boolean includeSelectionHalo, boolean saveInk) {
		Rect2i screenFrame = getDisplayListScreenFrame();

		Delta2 paperSize = getImageableSize(pf);
		int footerSpace = 0, headerSpace = 0;
		if (header[0].length() > 0 || header[1].length() > 0 || header[2].length() > 0) {
			headerSpace = sHeaderFooterSpace;
		}

		if (footer[0].length() > 0 || footer[1].length() > 0 || footer[2].length() > 0) {
			footerSpace = sHeaderFooterSpace;
		}

		int hfSpace = headerSpace + footerSpace;
		// These counts must match the setPrintScaling methods' results, because both use the same
		// scale, frame and header/footer space.
		int numX = (int) Math.ceil(screenFrame.width() * printScaling / paperSize.dx);
		int numY = (int) Math.ceil(screenFrame.height() * printScaling / (paperSize.dy - hfSpace));
		int maxPage = numX * numY;
		if (pageIndex >= maxPage)
			return Printable.NO_SUCH_PAGE;

		Graphics2D g2 = (Graphics2D) g;

		/*
		 * Draw edition watermark.
		 */
		FLEditionManager edMgr = FLEditionManager.getInstance();

		boolean registered = (1 == AbstractApplication.app()
				.registrationStatus());

		// Status 1 is an unregistered copy (FLApplication.registrationStatus), so "registered"
		// holds true when unregistered: such copies always get a watermark.
		if (registered || edMgr.addWatermark()) {
			// Registered subtle editions get a small watermark at the bottom of the page
			boolean small = (edMgr.isSubtleWatermark() && !registered);
			String edName = edMgr.getLongEditionName().trim().toUpperCase();

			// The small mark is sized from the page width and the large one from the shorter page
			// side; font size is heightScale*pageWidth/612, so a 612-point side gives 64 points
			// for the large mark.
			float pageWidth = small ? (float) paperSize.dx
					: (float) Math.min(paperSize.dx, paperSize.dy);
			float heightScale = small ? 32.0f : 64.0f;

			Font font = new Font("SansSerif", Font.BOLD,
					(int) (heightScale * pageWidth / 612.0f));
			String waterMark = registered ? FLRes.r.get("fl.flying.logic") : edName;

			g2.setColor(!registered ? GraphTextViewer.REGISTERED_WATERMARK_COLOR
					: GraphTextViewer.UNREGISTERED_WATERMARK_COLOR);
			g2.setFont(font);

			FontMetrics fontMetrics = g2.getFontMetrics();
			Rectangle2D stringBounds = fontMetrics.getStringBounds(waterMark,
					g2);
			if (small) {
				double wm_height = (5.0 / 100) * paperSize.dx;
				wm_height = Math.max(wm_height, stringBounds.getHeight());

				g2.drawString(waterMark,
						(float) pf.getImageableX(),
						(float) (pf.getImageableY() + paperSize.dy - fontMetrics.getDescent()));
			} else {
				AffineTransform xform = new AffineTransform();
				// The rotation is about the paper-size center and does not include the imageable
				// offset. It is added to the printer's (or preview's) transform, which is restored
				// below.
				xform.rotate(-Math.PI / 4.0, paperSize.dx / 2.0,
						paperSize.dy / 2.0);

				AffineTransform old_xform = g2.getTransform();
				g2.transform(xform);

				g2.drawString(waterMark,
						(float) pf.getImageableX()
								+ ((float) paperSize.dx - (int) stringBounds
										.getWidth()) / 2.0f,
						(float) pf.getImageableY()
								+ (float) paperSize.dy / 2.0f);

				g2.setTransform(old_xform);
			}
		}

		if (headerSpace != 0) {
			Font font = new Font("SansSerif", Font.BOLD, sHeaderFooterPointSize);
			g2.setColor(Color.BLACK);
			g2.setFont(font);
			FontMetrics fontMetrics = g2.getFontMetrics();
			float ascent = (float) fontMetrics.getAscent();
			// Header slots are left-aligned to the imageable area, centered on the full page
			// width, and right-aligned to the imageable right edge, on a baseline one ascent below
			// the imageable top. Markers are filled with a 1-based page number and the page total.
			if (header[0].length() > 0)
				g2.drawString(document.replaceHeaderFooterMarkers(header[0], pageIndex + 1, maxPage),
						(float) pf.getImageableX(),
						(float) pf.getImageableY() + ascent);
			if (header[1].length() > 0) {
				String s = document.replaceHeaderFooterMarkers(header[1], pageIndex + 1, maxPage);
				Rectangle2D bounds = fontMetrics.getStringBounds(s, g2);
				g2.drawString(s, (float) ((pf.getWidth() - bounds.getWidth()) / 2.0),
						(float) pf.getImageableY() + ascent);
			}
			if (header[2].length() > 0) {
				String s = document.replaceHeaderFooterMarkers(header[2], pageIndex + 1, maxPage);
				Rectangle2D bounds = fontMetrics.getStringBounds(s, g2);
				g2.drawString(s,
						(float) (pf.getImageableX() + pf.getImageableWidth() - bounds.getWidth()),
						(float) pf.getImageableY() + ascent);
			}
		}

		if (footerSpace != 0) {
			Font font = new Font("SansSerif", Font.BOLD, sHeaderFooterPointSize);
			g2.setColor(Color.BLACK);
			g2.setFont(font);
			FontMetrics fontMetrics = g2.getFontMetrics();

			// Footer baselines sit one descent above the imageable bottom so descenders stay
			// inside the printable area.
			if (footer[0].length() > 0)
				g2.drawString(document.replaceHeaderFooterMarkers(footer[0], pageIndex + 1, maxPage),
						(float) pf.getImageableX(),
						(float) (pf.getImageableY() + paperSize.dy - fontMetrics.getDescent()));
			if (footer[1].length() > 0) {
				String s = document.replaceHeaderFooterMarkers(footer[1], pageIndex + 1, maxPage);
				Rectangle2D bounds = fontMetrics.getStringBounds(s, g2);
				g2.drawString(s, (float) ((pf.getWidth() - bounds.getWidth()) / 2.0),
						(float) (pf.getImageableY() + paperSize.dy - fontMetrics.getDescent()));
			}
			if (footer[2].length() > 0) {
				String s = document.replaceHeaderFooterMarkers(footer[2], pageIndex + 1, maxPage);
				Rectangle2D bounds = fontMetrics.getStringBounds(s, g2);
				g2.drawString(s,
						(float) (pf.getImageableX() + pf.getImageableWidth() - bounds.getWidth()),
						(float) (pf.getImageableY() + paperSize.dy - fontMetrics.getDescent()));
			}
		}

		Shape savC = g2.getClip();
		// Pages run row-major: column = pageIndex % numX, row = pageIndex / numX. For example,
		// with 3 columns, page index 4 is column 1, row 1. The translate shifts that tile to the
		// imageable origin below the header.
		g2.translate(pf.getImageableX() - pageIndex % numX * paperSize.dx,
				pf.getImageableY() + headerSpace
						- pageIndex / numX * (paperSize.dy - hfSpace));
		// The clip is set before scaling, so it is expressed in scaled units and matches the tile
		// size exactly.
		g2.setClip((int) (pageIndex % numX * paperSize.dx),
				(int) (pageIndex / numX * (paperSize.dy - hfSpace)),
				(int) paperSize.dx, (int) (paperSize.dy - hfSpace));
		g2.scale(printScaling, printScaling);

		// Halo visibility is a static flag on AbstractShape, so it affects every shape in the
		// application until it is reset below.
		AbstractShape.setHalosVisible(includeSelectionHalo);


		setSaveInk(saveInk);
		drawComponentForPrinting(g2);
		setSaveInk(false);
		// failing to do this reset leads to halos being supressed in application.
		AbstractShape.setHalosVisible(true);
		g2.setClip(savC);// restore old Clip

		return Printable.PAGE_EXISTS;
	}

	@Override
	public RKey keyHitByPoint(Point2 p) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return ((GraphDisplayList) currentDisplayList).keyHitByPoint(p);
	}

	@Override
	public EID eidHitByPoint(Point2 p) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return ((GraphDisplayList) currentDisplayList).eidHitByPoint(p);
	}

	@Override
	public RKey eidPartHitByPoint(Point2 p) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return ((GraphDisplayList) currentDisplayList).eidPartHitByPoint(p);
	}

	@Override
	public Set<RKey> keysHitByRect(Rect2 r) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return ((GraphDisplayList) currentDisplayList).keysHitByRect(r);
	}

	@Override
	public Set<EID> eidsHitByRect(Rect2 r) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return ((GraphDisplayList) currentDisplayList).eidsHitByRect(r);
	}

	@Override
	public boolean keyIsSelectable(RKey key) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return false;
		}
		AbstractShape<RKey> i = shapeForKey(key);
		return !(i instanceof DecorationShape);
	}

	@Override
	public Set<RKey> displayedKeys() {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return new HashSet<>();
		}
		return currentDisplayList.keys();
	}

	@Override
	public AbstractShape<RKey> shapeForKey(RKey key) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return currentDisplayList.get(key);
	}

	public boolean keyIsEditableAnnotation(RKey key) {
		return GraphDisplayList.keyIsEditableAnnotation(key);
	}

	@Override
	public AbstractShape<RKey> annotationShapeForEID(EID id) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return ((GraphDisplayList) currentDisplayList).annotationShapeForEID(id);
	}

	public boolean isAnyEdgeAnnotationVisible() {
		for (Object element : displayedKeys()) {
			RKey key = (RKey) element;
			if (keyIsEditableAnnotation(key)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Vector<AbstractShape<RKey>> shapesForKey(EID key) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return null;
		}
		return ((GraphDisplayList) currentDisplayList).shapesForKey(key);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void setSelected(EID key, boolean select) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return;
		}

		AbstractShape shape;

		Iteration<AbstractShape> shapes = new Iteration(
				((GraphDisplayList) currentDisplayList).frontToBackIterator());
		Iterator iterator = shapes.iterator();
		while (iterator.hasNext()) {
			shape = (AbstractShape) iterator.next();
			if (GraphUtils.eidForKey((RKey) shape.key()).equals(key)) {
				if (select) {
					shape.setHaloColor(SELECTION_HALO_COLOR);
				} else {
					shape.setHaloColor(null);
				}
				repaint(shape.screenFrame());
			}
		}
	}

	@Override
	public void setHover(RKey mouseOverKey, Object mouseOverPartKey) {
		clearHover();
		AbstractShape<RKey> shape = shapeForKey(mouseOverKey);
		if (shape != null) {
			hoverKey = mouseOverKey;
			shape.setPartColor(mouseOverPartKey, CONNECT_TARGET_HALO_COLOR);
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
	 * Returns the AID's dictionary key when it is one of the five connector part names, else null;
	 * it decides whether connect-target feedback tints a part or the whole shape.
	 */
	public static String getPartKey(RKey key) {
		if (key instanceof AID) {
			Object dictEntry = ((AID) key).key();
			if (dictEntry instanceof String
					&& (dictEntry.equals("predecessor") || dictEntry.equals("successor") || dictEntry.equals("split")
							|| dictEntry.equals("head") || dictEntry.equals("tail"))) {
				return (String) dictEntry;
			}
		}
		return null;
	}
	
	@Override
	public void setIsConnectTarget(RKey key, boolean isConnectTarget, boolean legal) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return;
		}

		Iteration<AbstractShape> shapes = new Iteration(
				((GraphDisplayList) currentDisplayList).frontToBackIterator());
		Iterator<AbstractShape> it = shapes.iterator();
		while (it.hasNext()) {
			AbstractShape shape = (AbstractShape)it.next(); 
			EID eid;
			if (key instanceof AID) {
				eid = ((AID)key).eid();
			} else {
				eid = (EID)key;
			}
			if (GraphUtils.eidForKey((RKey) shape.key()).equals(eid)) {
				String partKey = getPartKey(key);
				if (isConnectTarget) {
					if (partKey != null) {
						shape.setPartColor(partKey, CONNECT_TARGET_HALO_COLOR);
					} else {
						shape.setHaloColor(legal ? CONNECT_TARGET_HALO_COLOR : CONNECT_TARGET_ILLEGAL_HALO_COLOR);
					}
				} else {
					if (partKey != null) {
						shape.setPartColor(null, null);
					} else {
						shape.setHaloColor(null);
					}
				}
				repaint(shape.screenFrame());
			}
		}
	}
	
	@Override
	public void setIsInCopyset(EID eid, boolean isInCopyset, boolean isMove) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return;
		}

		AbstractShape shape;

		Iteration<AbstractShape> shapes = new Iteration(
				((GraphDisplayList) currentDisplayList).frontToBackIterator());
		Iterator iterator = shapes.iterator();
		while (iterator.hasNext()) {
			shape = (AbstractShape) iterator.next();
			if (GraphUtils.eidForKey((RKey) shape.key()).equals(eid)) {
				if (isInCopyset) {
					if (isMove) {
						shape.setHighlightColor(COPYSET_MOVE_HIGHLIGHT_COLOR);
					} else {
						shape.setHighlightColor(COPYSET_COPY_HIGHLIGHT_COLOR);
					}
				} else {
					shape.setHighlightColor(null);
				}
				repaint(shape.screenFrame());
			}
		}
	}

	/**
	 * Only graph shapes whose element still exists in the document are resynced, and a repaint
	 * happens only if the sync reports that something changed.
	 */
	private void update(AbstractShape<RKey> shape) {
		boolean damaged = false;
		if (shape instanceof GraphShape) {
			RKey key = (RKey) shape.key();
			EID eid = key instanceof AID ? ((AID) key).eid() : (EID) key;
			Object element = document.elementForKey(eid);
			if (element != null) {
				damaged = ((GraphShape) shape).syncToAttributes();
			}
		}
		if (damaged) {
			repaint(shape.screenFrame());
		}
	}

	@Override
	public void update(RKey key) {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return;
		}

		AbstractShape<RKey> shape = currentDisplayList.get(key);
		if (shape != null) {
			update(shape);
			if (shape.canHaveRelatedShapes()) {
				Iterator<AbstractShape<RKey>> it = ((GraphDisplayList) currentDisplayList).frontToBackIterator();
				while (it.hasNext()) {
					AbstractShape<RKey> relatedShape = it.next();
					RKey relatedKey = relatedShape.key();
					if (relatedKey instanceof AID && ((AID) relatedKey).eid().equals(key)) {
						update(relatedShape);
					}
				}
			}
		}
	}

	@Override
	public void updateAll() {
		if (!(currentDisplayList instanceof GraphDisplayList)) {
			return;
		}

		Iteration<AbstractShape<RKey>> i = new Iteration<AbstractShape<RKey>>(
				((GraphDisplayList) currentDisplayList).frontToBackIterator());
		Iterator<AbstractShape<RKey>> it = i.iterator();
		while (it.hasNext()) {
			AbstractShape<RKey> shape = it.next();
			update(shape);
		}
	}

	@Override
	public Rect2 selectionBounds() {
		Rect2 bounds = null;
		if (currentDisplayList != null) {
			Iteration<AbstractShape<RKey>> i = new Iteration<AbstractShape<RKey>>(currentDisplayList.backToFrontIterator());
			Iterator<AbstractShape<RKey>> it = i.iterator();
			while (it.hasNext()) {
				AbstractShape<RKey> shape = it.next();
				if (document.isSelected(GraphUtils.eidForKey(shape.key()))) {
					// element selected
					Rect2 frame = shape.frame();
					if (bounds == null) {
						// this is the first one found
						bounds = frame;
					} else {
						// add to previously found
						bounds = bounds.unionWithEmpty(frame);
					}
				}
			}

		}
		return bounds;
	}

	@Override
	public Delta2 getContentLimits() {
		Delta2 contentLimits;
		if (currentDisplayList == null) {
			contentLimits = MIN_SIZE.asDelta2();
		} else {
			contentLimits = adjustScreenFrame(currentDisplayList.screenFrame()).size.asDelta2();
		}
		return contentLimits;
	}

	private static final double HALO_WIDTH = 0.0;
	/**
	 * Padding in user units added around the laid-out graph, used for the layout origin, canvas
	 * sizing and zoom focus.
	 */
	private static final int MARGIN_WIDTH = 20;
	private static final Delta2i MIN_SIZE = new Delta2i(12, 8);

	private void setupCopyAndPaste() {
		// The selection watcher is observed only while this component is the permanent focus
		// owner, so only the focused graph updates the clipboard menu items as its selection
		// settles.
		PropertyChangeListener pcl = event -> {
			Object newValue = event.getNewValue();
			NotificationCenter nc = NotificationCenter.defaultCenter();
			if (newValue == this) {
				nc.addObserver(mSelectionWatcher, "SELECTION_STABILIZED", document, false);
			} else if (event.getOldValue() == this) {
				nc.removeObserver(mSelectionWatcher, "SELECTION_STABILIZED", document);
			}
		};
		focusOwnerListener = pcl;

		mSelectionWatcher = arg -> EditMenu.adjustClipboardActions(this);
		setTransferHandler(new SubgraphTransferHandler(document));
	}

	@Override
	public boolean canCut() {
		return FLApplication.myApp().isEditable() && document.canCut();
	}

	@Override
	public boolean canCopy() {
		return FLApplication.myApp().isEditable() && document.canCopy();
	}

	@Override
	public boolean canPaste() {
		// Paste also needs the component enabled, unlike cut and copy.
		return FLApplication.myApp().isEditable() && isEnabled() && document.canPaste();
	}

	@Override
	public void clear(int removeAction) {
		document.deleteSelection(removeAction);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
	}

	@Override
	protected void processEvent(AWTEvent e) {
		super.processEvent(e);
	}

	@Override
	public Point2 magnetizeClick(Point2 viewportPoint) {
		if (inGestureTableMode() && (currentDisplayList instanceof GraphDisplayList) && getVisibleRect().contains(viewportPoint.x, viewportPoint.y)) {
			Point2 userPoint = convertViewportToUser(viewportPoint);
			Iterator<AbstractShape<RKey>> it = ((GraphDisplayList)currentDisplayList).frontToBackIterator();
			while (it.hasNext()) {
				AbstractShape<RKey> shape = it.next();
				if (shape instanceof AbstractRectShape) {
					Rect2 frame = shape.frame();
					if (frame.contains(userPoint)) {
						return viewportPoint;
					}
				}
			}
			double bestDistance = Double.POSITIVE_INFINITY;
			Point2 bestPoint = null;
			it = ((GraphDisplayList)currentDisplayList).frontToBackIterator();
			while (it.hasNext()) {
				AbstractShape<RKey> shape = it.next();
				if (shape instanceof EdgeShape) {
					Point2 closest = shape.closestPoint(userPoint);
					double distance = closest.distance(userPoint);
					if (distance < bestDistance) {
						bestPoint = closest;
						bestDistance = distance;
					}
				}
			}
			if (bestPoint != null && bestDistance < 10.0) {
				return convertUserToViewport(bestPoint);
			}
			it = ((GraphDisplayList)currentDisplayList).frontToBackIterator();
			while (it.hasNext()) {
				AbstractShape<RKey> shape = it.next();
				if (shape instanceof ClickMagnet) {
					Point2 magnetized = ((ClickMagnet) shape).magnetizeClick(userPoint);
					if (!(magnetized.equals(userPoint))) {
						return convertUserToViewport(magnetized);
					}
				}
			}
		}
		return viewportPoint;
	}

	public boolean inGestureTableMode() {
		return document.inGestureTableMode();
	}

	@Override
	protected JSlider instantiateSliderComponent(int orientation, int min, int max, int value) {
		return new FLMagneticSlider(orientation, min, max, value, 20, document);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		Point2 p = convertViewportToUser(new Point2(e.getPoint()));
		RKey key = keyHitByPoint(p);
		if (key != null) {
			if (key instanceof AID) {
				AID aid = (AID) key;
				if (aid.key().equals("entityhoistcap")) {					
					AbstractShape<RKey> shape = shapeForKey(aid);
					if (shape != null) {
						return EntityShape.hoistEdgeCapTooltip(shape);
					}
				} else if (aid.key().equals("junctorhoistcap")) {
					AbstractShape<RKey> shape = shapeForKey(aid);
					if (shape != null) {
						return JunctorShape.hoistEdgeCapTooltip(shape);
					}
				} else if (aid.key().equals("udas") || aid.key().equals("udas")) {
					AbstractShape<RKey> shape = shapeForKey(aid);
					if (shape != null) {
						return ((UserDefinedAttrsShape) shape).toolTipForVisual();
					}
				}
			} else if (key instanceof EID) {
				EID eid = (EID) key;
				AbstractShape<RKey> shape = shapeForKey(eid);
				if (shape instanceof NoteIconVisualImpl && ((NoteIconVisualImpl)shape).overNoteIcon(p)) {
					return getStyledNoteTooltip(document, graph, eid);
				} else if (shape instanceof ToolTipVisualImpl && ((ToolTipVisualImpl)shape).overToolTipVisual(p)) {
					return ((ToolTipVisualImpl)shape).toolTipForVisual();
				}
			}
		}
		return null;
	}

	/**
	 * Set false by reducePaintQuality and set true again only by the stabilized-quality observer.
	 */
	private boolean _paintHighQuality = true;

	private boolean shouldPaintHighQuality() {
		return _paintHighQuality;
	}

	NotificationObserver qualityReducedObserver = null;
	NotificationObserver qualityReducedStabilizedObserver = null;

	private static final String QUALITY_REDUCED = "QUALITY_REDUCED";
	private static final String QUALITY_REDUCED_STABILIZED = "QUALITY_REDUCED_STABILIZED";
	private static final double STABILIZE_SECS = 0.25;

	/**
	 * Lazily sets up two observers. The time-coalescing one, built with STABILIZE_SECS, turns
	 * QUALITY_REDUCED posts into a QUALITY_REDUCED_STABILIZED notification, and the second
	 * restores high quality and repaints when that arrives. Every call drops quality and posts
	 * again.
	 */
	private void reducePaintQuality() {
		if (qualityReducedObserver == null) {
			qualityReducedObserver = new TimeCoalescingNotificationObserver(QUALITY_REDUCED_STABILIZED,
					GraphComponent.this, null, STABILIZE_SECS);
			NotificationCenter.defaultCenter().addObserver(qualityReducedObserver, QUALITY_REDUCED, GraphComponent.this,
					false);
			qualityReducedStabilizedObserver = ex -> {
				if (!_paintHighQuality) {
					_paintHighQuality = true;
					repaint();
				}
			};
			NotificationCenter.defaultCenter().addObserver(qualityReducedStabilizedObserver, QUALITY_REDUCED_STABILIZED,
					GraphComponent.this, false);
		}

		if (_paintHighQuality) {
			_paintHighQuality = false;
		}

		NotificationCenter.defaultCenter().postNotification(new Notification(QUALITY_REDUCED, GraphComponent.this));
	}

	private static final boolean DEBUG_PAINT_QUALITY = false;

	@Override
	public void zoomFractionWillChange(double oldZoomFraction, double newZoomFraction) {
		reducePaintQuality();
	}

	private void modifySelection(int keyCode, boolean shiftDown) {
		document.modifySelection(keyCode, shiftDown);
	}

	private boolean hasActiveOverlay() {
		return document.hasActiveOverlay();
	}

	/**
	 * Marks Ctrl+arrow events this component reposts so its key listener lets them pass unhandled.
	 */
	private static class GraphCompKeyEvent extends KeyEvent {
		GraphCompKeyEvent(Component source, int id, long when, int modifiers, int keyCode, char keyChar, int keyLocation) {
			super(source, id, when, modifiers, keyCode, keyChar, keyLocation);
		}
	}

}
