/*
 * Abstract Swing drawing canvas that shows content laid out in user units at an adjustable zoom,
 * inside a JViewport whose parent is a PanningScrollPane. The canvas keeps a user-space size and a
 * zoom fraction. reZoom resizes the component to their per-axis product, and paint scales the
 * Graphics so subclasses draw in user units. An optional slider maps positions 0..1000 to zoom
 * fractions and is kept in step by adjustZoomRange. The reveal methods scroll the viewport, and
 * can zoom first, so that a user-space rectangle comes into view. Viewport and scroll pane lookups
 * cast the parents, so the canvas must already sit in that hierarchy.
 */
package com.lorrerel.ui.drag;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.ui.gesture.GestureManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ZoomableCanvas extends JComponent implements Scrollable {
	public static final String USER_SIZE_PROPERTY = "ZoomableCanvas.userSize"; //$NON-NLS-1$
	public static final String ZOOM_PROPERTY = "ZoomableCanvas.Zoom"; //$NON-NLS-1$

	/**
	 * Slider range is 0..1000, and the midpoint 500 corresponds to zoom fraction 1.
	 */
	private static final int SLIDER_MAX = 1000;
	private static final int SCROLLABLE_UNIT_INCREMENT = 20;

	/**
	 * Upper bound for zoom fractions, used by reveal's clamp and reached at the slider's far end.
	 */
	public static final double MAX_STANDARD_ZOOM = 4;
	public static final double MIN_STANDARD_ZOOM = 1 / MAX_STANDARD_ZOOM;
	public static final double ONE = 1;

	/**
	 * Bit flags combined into mZoomAxis and zoomDirections; both set means zoom applies to width
	 * and height.
	 */
	public static final int ZOOM_HORIZONTALLY = 1;
  public static final int ZOOM_VERTICALLY = 1<<1;
  
	public static final int WIDTH_ZOOM = ZOOM_HORIZONTALLY;
	public static final int HEIGHT_ZOOM = ZOOM_VERTICALLY;

	/**
	 * Current zoom, where 1 means one user unit per pixel; setZoomFraction keeps it rounded to
	 * four decimals.
	 */
	private double mZoomFraction = 1;
	/**
	 * Unscaled canvas size in user units, set lazily from the component size on the first
	 * getUserSize call.
	 */
	private Delta2 mUserSize;
	private GestureManager mGestureMgr;
	private JSlider mZoomSlider;
	private int mZoomAxis = ZOOM_HORIZONTALLY | ZOOM_VERTICALLY;
  /**
   * Alternates between -1 and +1 each time reveal applies its one-pixel horizontal nudge.
   */
  private int antiJitterKludge = -1;
  /**
   * Zoom fraction seen by the last pass through reveal's nudge branch, so the nudge only happens
   * after the zoom changed.
   */
  private double antiJitterZoom = mZoomFraction;
  
	public ZoomableCanvas() {
		// Taking focus on click lets key listeners, including a gesture manager's, receive keys.
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				requestFocusInWindow();
			}
		});

		// The slider-to-zoom mapping depends on the viewport extent and content limits, so after a
		// resize the same slider position is converted again and may give a different zoom.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {

				if (mZoomSlider != null) {
					int sliderValue = mZoomSlider.getValue();
					double zoom = convertSliderToZoom(sliderValue);
					
					setZoomFraction(zoom);
				}
			}
		});
	}

	public void setZoomAxis(int zoomAxis) {
		mZoomAxis = zoomAxis;
	}

	public int getZoomAxis() {
		return mZoomAxis;
	}

	/**
	 * Registers the controller with the toolkit, so it receives key events from every component in
	 * the application, not only this canvas.
	 */
	public void addDragController(DragController dragger) {
		Toolkit.getDefaultToolkit().addAWTEventListener(dragger, AWTEvent.KEY_EVENT_MASK);
	}

	/**
	 * Removing the previous manager first stops it from staying registered alongside the new one;
	 * passing null just detaches the current one.
	 */
	public void setGestureManager(GestureManager gestureMgr) {
		removeGestureManager();

		mGestureMgr = gestureMgr;

		if (mGestureMgr != null) {
			addMouseListener(gestureMgr);
			addMouseMotionListener(gestureMgr);
			addKeyListener(gestureMgr);
		}
	}

	private void removeGestureManager() {
		if (mGestureMgr != null) {
			removeMouseListener(mGestureMgr);
			removeMouseMotionListener(mGestureMgr);
			removeKeyListener(mGestureMgr);

			mGestureMgr = null;
		}
	}

	protected GestureManager getGestureManager() {
		return mGestureMgr;
	}

	/**
	 * Multiplies each axis by its own zoom fraction and rounds, e.g. 1000x600 with only horizontal
	 * zoom 0.5 gives 500x600.
	 */
	protected Dimension scaleSize(final Delta2 size) {
		final Delta2 scaledUserSize = size.multiply(getHorizontalZoomFraction(), getVerticalZoomFraction());
		final Dimension scaledSize = new Dimension(scaledUserSize.round().asDimension());
		return scaledSize;
	}

	/**
	 * Any attempt to add a child fails immediately, because paint scales everything and children
	 * would be laid out in scaled pixels.
	 */
	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		throw new AssertionError("Do not add components to a ZoomableCanvas component. This is a drawing canvas only."); //$NON-NLS-1$
	}

	/**
	 * Override for custom zoom centering. Otherwise the zoom center defaults to the visual center.
	 */
	public Point2i getZoomCenter() {
		return determineCenter();
	}

	/**
	 * Override for custom zoom focus to make sure this part of the canvas is focused, otherwise the whole canvas focus is
	 * zoomed in on.
	 */
	public Rect2 getZoomFocus() {
		return new Rect2(0, 0, getUserWidth(), getUserHeight());
	}

	/**
	 * If any coordinate is NaN, the whole rectangle becomes the unit rectangle at the origin, so
	 * later shift arithmetic gets finite values.
	 */
	private static Rect2 fixNaN(final Rect2 rect) {
		if (Double.isNaN(rect.xMin()) || Double.isNaN(rect.yMin()) || Double.isNaN(rect.xMax()) || Double.isNaN(rect.yMax())) {
			return new Rect2(0, 0, 1, 1);
		}

		return rect;
	}

	/**
	 * Works in user units: the visible pixel rectangle is divided by the zoom, the target is
	 * optionally zoomed into, and the resulting user-space shift is converted back to pixels to
	 * move the viewport.
	 */
	public void reveal(final Rect2 rectIn, final boolean shouldZoom, final boolean shouldAlign) {
		final Rect2i visibleRectInPix = new Rect2i(getVisibleRect()).normalize();
		Rect2 visibleRectInUser = convertViewportToUser(visibleRectInPix.asRect2()).normalize();
		final Rect2 rect = rectIn.normalize();

		// Zooming is skipped for empty rectangles, which would divide by a zero width or height.
		if (shouldZoom && !rect.isEmpty() && !visibleRectInUser.isEmpty()) {
			final double zx = visibleRectInUser.width() / rect.width();
			final double zy = visibleRectInUser.height() / rect.height();

			final double zoom;
			switch (zoomDirections()) {
			case ZOOM_HORIZONTALLY:
				zoom = zx;
				break;
			case ZOOM_VERTICALLY:
				zoom = zy;
				break;
			case ZOOM_HORIZONTALLY | ZOOM_VERTICALLY:
				zoom = Math.min(zx, zy);
				break;
			default:
				zoom = 1;
				break;
			}

			final double zoomFraction = getZoomFraction();
			final double newZoomFraction = zoomFraction * zoom;
			// The ratio scales the current fraction, e.g. 400 user units visible and a target 100
			// wide at zoom 1 gives 4. The result is clamped between 1/calculateMaxZoom and 4.
			// Passing isRefit true stops setZoomFraction from calling reveal again.
			setZoomFraction(Math.min(MAX_STANDARD_ZOOM, Math.max(1 / calculateMaxZoom(), newZoomFraction)), true);
			// The visible area in user units shrinks or grows with the new zoom, so it must be
			// recomputed before the shift is measured.
			visibleRectInUser = convertViewportToUser(visibleRectInPix.asRect2()).normalize();
		}

		final Rect2 fixedRect = fixNaN(rect);
		final Rect2 fixedVisibleRectInUser = fixNaN(visibleRectInUser);

		// deltaPix is the needed shift in pixels. trueDeltaPix measures the shift in the opposite
		// direction, rounded up, so a fractional offset that truncates to zero is still noticed.
		final Delta2 shiftedRect = fixedRect.shiftInto(fixedVisibleRectInUser);
		final Delta2i deltaPix = convertUserToViewport(shiftedRect).asDelta2i();
		final Delta2i trueDeltaPix = fixedVisibleRectInUser.shiftInto(fixedRect).ceil();

		if (!deltaPix.equals(Delta2i.ZERO)) {
			final Delta2i delta;

			// With alignment, the shift is the distance from the rectangle's current origin to
			// where alignTo places it relative to the visible area.
			if (shouldAlign) {
				final Rect2 alignedRect = fixedRect.alignTo(fixedVisibleRectInUser, 146);
				final Delta2 alignedDeltaInUser = new Delta2(fixedRect.origin.x - alignedRect.origin.x, fixedRect.origin.y - alignedRect.origin.y);
				delta = convertUserToViewport(alignedDeltaInUser).asDelta2i();
			}
			else {
				delta = deltaPix;
			}

			shiftView(delta);

		}
		else if (trueDeltaPix.equals(Delta2i.ZERO) && antiJitterKludge != 0) {
			// Reached when no scroll is needed. If the zoom changed since the last pass and either
			// scroll bar sits at its maximum, the view is nudged one pixel sideways, alternating
			// direction. The position is set again either way.
			JViewport vp = getViewport();
			Point pos = vp.getViewPosition();
      double zoom = getZoomFraction();
      if (zoom != antiJitterZoom && (hScrollIsMax() || vScrollIsMax())) {
			  pos.translate(antiJitterKludge, 0);
			  antiJitterKludge *= -1;
      }
      antiJitterZoom = zoom;
			vp.setViewPosition(pos);
		}
	}

	private boolean vScrollIsMax() {
	  JScrollBar sb = getScrollPane().getVerticalScrollBar();
	  return scrollBarIsAtMaximum(sb);
	}
	
	private boolean hScrollIsMax() {
    JScrollBar sb = getScrollPane().getHorizontalScrollBar();
    return scrollBarIsAtMaximum(sb);	  
	}
	
	private boolean scrollBarIsAtMaximum(JScrollBar sb) {
    final BoundedRangeModel model = sb.getModel();
    final int value = model.getValue();
    // A bar at 0 never counts as at maximum, even when its whole range is visible.
    return value > 0 && value == (model.getMaximum() - model.getExtent());
	}
	
	/**
	 * Moves by the given pixel delta without clamping; the viewport handles out-of-range positions
	 * itself.
	 */
	private void shiftView(Delta2i dp) {
		final JViewport viewPort = getViewport();
		final Point viewPos = viewPort.getViewPosition();
		viewPos.translate(dp.dx, dp.dy);
		viewPort.setViewPosition(viewPos);
	}

	public void reveal() {
		assert SwingUtilities.isEventDispatchThread();
		reveal(getZoomFocus(), false, false);
	}

	public void reveal(final boolean shouldZoom) {
		assert SwingUtilities.isEventDispatchThread();
		reveal(getZoomFocus(), shouldZoom, false);
	}

	public void reveal(final boolean shouldZoom, final boolean shouldAlign) {
		assert SwingUtilities.isEventDispatchThread();
		reveal(getZoomFocus(), shouldZoom, shouldAlign);
	}

	public void reveal(final Rect2 rect) {
		assert SwingUtilities.isEventDispatchThread();
		reveal(rect, false, false);
	}

	public double getZoomFraction() {
		return mZoomFraction;
	}

	/**
	 * The fraction applies only if the axis bit is set in mZoomAxis; otherwise the axis stays at
	 * scale 1.
	 */
	public double getHorizontalZoomFraction() {
		return (mZoomAxis & ZOOM_HORIZONTALLY) != 0 ? mZoomFraction : 1;
	}

	public double getVerticalZoomFraction() {
		return (mZoomAxis & ZOOM_VERTICALLY) != 0 ? mZoomFraction : 1;
	}

	public void setZoomFraction(double zoomIn) {
		setZoomFraction(zoomIn, false);
	}

	/**
	 * Set while a zoom change is being applied, so nested calls triggered by slider syncing,
	 * resizing or property listeners return without effect.
	 */
	private boolean _inSetZoomFraction;

	public void setZoomFraction(double zoomIn, boolean isRefit) {
		double oldZoom = getZoomFraction();
		// Rounds to four decimals, e.g. 0.123456 becomes 0.1235. A value that rounds to 0 becomes
		// 0.0001, which keeps later divisions by the zoom finite.
		double zoom = (double) Math.round(zoomIn * 10000) / 10000;
		if (zoom == 0) {
			zoom = 0.0001;
		}

		// Equal values after rounding do nothing, so listeners fire only on a real change.
		if (oldZoom != zoom && !_inSetZoomFraction) {
			_inSetZoomFraction = true;

			zoomFractionWillChange(oldZoom, zoom);
			mZoomFraction = zoom;
			// The slider is synced before resizing, under its isRescaling guard, so its change
			// listener does not feed a converted, possibly different, zoom back in.
			adjustZoomRange();
			reZoom();
			firePropertyChange(ZOOM_PROPERTY, oldZoom, getZoomFraction());

			// A plain zoom change scrolls to getZoomFocus without zooming again; refits from
			// reveal skip this, since reveal scrolls afterwards.
			if (!isRefit) {
				reveal();
			}

			repaint();

			zoomFractionDidChange(oldZoom, mZoomFraction);

			_inSetZoomFraction = false;
		}
	}

	public void zoomFractionWillChange(double oldZoom, double newZoom) {
	}

	public void zoomFractionDidChange(double oldZoom, double newZoom) {
	}

	/**
	 * On the first call the current pixel size becomes the user size. The result is a new Delta2
	 * built from the stored one.
	 */
	public Delta2 getUserSize() {
		if (mUserSize == null) {
			mUserSize = new Delta2(getSize());
		}

		return new Delta2(mUserSize);
	}

	public void setUserSize(final int userWidth, final int userHeight) {
		setUserSize(new Delta2(userWidth, userHeight));
	}

	public void setUserSize(final Dimension size) {
		setUserSize(new Delta2(size));
	}

	public void setUserSize(final Delta2i size) {
		setUserSize(new Delta2(size));
	}

	/**
	 * The new size is always stored, but resizing and USER_SIZE_PROPERTY listeners run only when
	 * it differs from the old one.
	 */
	public void setUserSize(final Delta2 userSize) {
		final boolean userSizeChanged = !userSize.equals(mUserSize);

		final Delta2 oldSize = mUserSize;
		mUserSize = userSize;

		if (userSizeChanged) {
			reZoom();
			firePropertyChange(USER_SIZE_PROPERTY, oldSize, mUserSize);
		}
	}

	public void setUserWidth(final double width) {
		setUserSize(new Delta2(width, mUserSize.height()));
	}

	public void setUserHeight(final double height) {
		setUserSize(new Delta2(mUserSize.width(), height));
	}

	public double getUserWidth() {
		return mUserSize.width();
	}

	public double getUserHeight() {
		return mUserSize.height();
	}

	public Point2 getUserPoint(MouseEvent e) {
		return convertViewportToUser(new Point2(e.getPoint()));
	}

	public Point2 convertViewportToUser(final Point2 point) {
		return point.divide(getHorizontalZoomFraction(), getVerticalZoomFraction());
	}

	public Rect2 convertViewportToUser(final Rect2 rect) {
		return rect.divide(getHorizontalZoomFraction(), getVerticalZoomFraction());
	}

	public Point2 convertUserToViewport(final Point2 point) {
		return point.multiply(getHorizontalZoomFraction(), getVerticalZoomFraction());
	}

	public Rect2 convertUserToViewport(final Rect2 rect) {
		return rect.multiply(getHorizontalZoomFraction(), getVerticalZoomFraction());
	}

	public Delta2 convertViewportToUser(final Delta2 point) {
		return point.divide(getHorizontalZoomFraction(), getVerticalZoomFraction());
	}

	public Delta2 convertUserToViewport(final Delta2 point) {
		return point.multiply(getHorizontalZoomFraction(), getVerticalZoomFraction());
	}

	/**
	 * View position plus half the extent gives the center of the visible area in canvas pixels,
	 * e.g. position (400,200) with extent 800x600 gives (800,500).
	 */
	private Point2i determineCenter() {
		final JViewport viewPort = getViewport();
		final Delta2i d = new Delta2i(viewPort.getExtentSize());
		return new Point2i(viewPort.getViewPosition()).add(d.divide(2));
	}

	/**
	 * Both lookups cast the parent chain and fail with ClassCastException or NullPointerException
	 * if the canvas is not inside a viewport of a PanningScrollPane.
	 */
	public JViewport getViewport() {
		return (JViewport) getParent();
	}

	public PanningScrollPane getScrollPane() {
		return (PanningScrollPane) getParent().getParent();
	}

	private void reZoom() {
		reZoom(null);
	}

	/**
	 * Resizes to the scaled user size. If a center is given, the view is moved by the gap between
	 * that point and the current visible center, so the point ends up in the middle.
	 */
	protected void reZoom(Point2i center) {
		final Dimension newSize = scaleSize(getUserSize());
		setPreferredSize(newSize);
		setSize(newSize);
		if (center != null) {
			Delta2i delta = center.subtract(determineCenter());
			final JViewport viewPort = getViewport();
			viewPort.setViewPosition(new Point2i(viewPort.getViewPosition()).add(delta).asPoint());
		}
		repaint();
	}

	/**
	 * Final, so subclasses draw in user units from paintComponent. The scale is applied only when
	 * an axis is not 1, and the saved transform is restored in finally so it does not leak into
	 * the caller's Graphics.
	 */
	@Override
	public final void paint(Graphics gr) {
		double zoomX = getHorizontalZoomFraction();
		double zoomY = getVerticalZoomFraction();
		Graphics2D g2 = (Graphics2D) gr;
		AffineTransform savedTransform = null;

		try {
			if (zoomX != 1 || zoomY != 1) {
				savedTransform = g2.getTransform();
				g2.scale(zoomX, zoomY);
			}

			super.paint(g2);
		} finally {
			if (savedTransform != null) {
				g2.setTransform(savedTransform);
			}
		}
	}

	/**
	 * Converts a canvas point to scroll-pane coordinates by subtracting the view position and
	 * adding header sizes. For example, (500,300) with view position (400,200), a 50-wide row
	 * header and a 20-high column header gives (150,120).
	 */
	public Point2i adjustForScrollPane(Point pointIn) {
		final Point2i res = new Point2i(pointIn);
		final Point viewPos = getViewport().getViewPosition();
		final PanningScrollPane scrollPane = getScrollPane();
		int rowHeadWidth = 0;
		int colHeadHeight = 0;

		final JComponent rowHeader = scrollPane.getRowHeader();
		if (rowHeader != null) {
			rowHeadWidth = rowHeader.getWidth();
		}

		final JComponent colHeader = scrollPane.getColumnHeader();
		if (colHeader != null) {
			colHeadHeight = colHeader.getHeight();
		}

		return res.subtract(new Delta2i(viewPos.x - rowHeadWidth, viewPos.y - colHeadHeight));
	}

	public Point2 adjustForScrollPane(final Point2 inPoint) {
		final Point viewPos = getViewport().getViewPosition();
		final PanningScrollPane scrollPane = getScrollPane();
		int rowHeadWidth = 0;
		int colHeadHeight = 0;

		final JComponent rowHeader = scrollPane.getRowHeader();
		if (rowHeader != null) {
			rowHeadWidth = rowHeader.getWidth();
		}

		final JComponent colHeader = scrollPane.getColumnHeader();
		if (colHeader != null) {
			colHeadHeight = colHeader.getHeight();
		}

		return inPoint.subtract(new Delta2(viewPos.x - rowHeadWidth, viewPos.y - colHeadHeight));
	}

	public void shift(Delta2i pixels) {
		final JScrollPane scrollPane = getScrollPane();
		final int saveScrollMode = scrollPane.getViewport().getScrollMode();
		// Simple scroll mode is used only for this move, and the caller's mode is restored
		// afterwards.
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		assert SwingUtilities.isEventDispatchThread();
		final JViewport viewPort = getViewport();
		viewPort.setViewPosition(constrain(new Point2i(viewPort.getViewPosition()).add(pixels)));
		scrollPane.getViewport().setScrollMode(saveScrollMode);
	}

	public void setScrollPos(Point2i pixels) {
		final JScrollPane scrollPane = getScrollPane();
		final int saveScrollMode = scrollPane.getViewport().getScrollMode();
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		assert SwingUtilities.isEventDispatchThread();
		final JViewport viewPort = getViewport();
		viewPort.setViewPosition(constrain(pixels));
		scrollPane.getViewport().setScrollMode(saveScrollMode);
	}

	/**
	 * Clamps a requested view position against the scroll range computed from view size minus
	 * extent, e.g. view 2000 wide and extent 800 leaves a span of 1200. The range size is kept at
	 * least 1 per axis.
	 */
	public Point constrain(Point2i pos) {
		final JViewport viewPort = getViewport();
		final Delta2i extent = new Delta2i(viewPort.getExtentSize());
		final Delta2i span = new Delta2i(viewPort.getViewSize()).subtract(extent);
		final Point2i minimumPos2 = Point2i.ZERO.clampLessEqual(span);
		final Delta2i maximumPos2 = span.abs().clampGreaterEqual(Delta2i.ONE);

		return pos.clampInside(new Rect2i(minimumPos2, maximumPos2)).asPoint();
	}

	/**
	 * Falls back to the scaled user size when no preferred size is set.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		Dimension size = getPreferredSize();
		if (size == null) {
			size = scaleSize(getUserSize());
		}
		return size;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return SCROLLABLE_UNIT_INCREMENT;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, // The view area visible within the viewport
			int orientation, // Either SwingConstants.VERTICAL SwingConstants.HORIZONTAL
			int direction) { // Less than zero to scroll up/left, greater than zero for down/right
		// Pages by 90% of the visible extent, e.g. 800 pixels wide gives 720, so some content
		// stays in view after the jump.
		int blockIncrement;

		if (orientation == SwingConstants.HORIZONTAL) {
			blockIncrement = visibleRect.width * 9 / 10;
		}
		else {
			blockIncrement = visibleRect.height * 9 / 10;
		}

		return blockIncrement;
	}

	/**
	 * Neither dimension follows the viewport, so the canvas keeps its zoomed size and the viewport
	 * scrolls over it.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * Subclasses can override this to supply their own JSlider type.
	 */
	protected JSlider instantiateSliderComponent(int orientation, int min, int max, int val) {
		return new JSlider(orientation, min, max, val);
	}

	private JSlider makeZoomSlider() {
		JSlider zs = instantiateSliderComponent(SwingConstants.HORIZONTAL, 0, SLIDER_MAX, 0);

		zs.setSnapToTicks(false);
		zs.setPaintLabels(false);
		zs.setPaintTicks(false);

		// The zoom-to-slider mapping depends on content limits, which default to the user size, so
		// a size change moves the slider to the position for the same zoom.
		addPropertyChangeListener(USER_SIZE_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				adjustZoomRange();
			}
		});

		zs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSlider slider = (JSlider) e.getSource();
				// Changes made by adjustZoomRange are ignored here; only other changes, such as
				// the user dragging, set the zoom.
				if (!isRescaling) {
					setZoomFraction(convertSliderToZoom(slider.getValue()));
				}
			}
		});

		return zs;
	}

	public JSlider getZoomSlider() {
		if (mZoomSlider == null) {
			mZoomSlider = makeZoomSlider();
			adjustZoomRange();
		}

		return mZoomSlider;
	}

	private boolean isRescaling = false;

	/**
	 * Returns at once if the slider was never created, so zooming works without one.
	 */
	private void adjustZoomRange() {
		if (mZoomSlider == null) {
			return;
		}
		int sliderVal = convertZoomToSlider(getZoomFraction());
		if (mZoomSlider.getValue() != sliderVal) {
			isRescaling = true;
			try {
				mZoomSlider.setValue(sliderVal);
			} finally {
				isRescaling = false;
			}
		}
	}

	public void addSliderListener(ChangeListener listener) {
		getZoomSlider().addChangeListener(listener);
	}

	public void removeSliderListener(ChangeListener listener) {
		getZoomSlider().removeChangeListener(listener);
	}

	public void setMaxZoom() {
		// calculateActualMaxZoom is at least 1, so this sets a fraction of 1 or less, small enough
		// for the content to fit the viewport.
		setZoomFraction(1 / calculateActualMaxZoom());
	}

	/**
	 * Ratio of content size in user units to visible pixels. For example, content 4000x1000 in an
	 * 800x500 extent gives max(5, 2) = 5, and zoom 1/5 fits it. Extents below 1 are raised to 1 to
	 * avoid dividing by zero.
	 */
	private double calculateMaxContentZoom() {
		final Dimension visSize = getViewport().getExtentSize();

		double vw = visSize.width; // Visible Width pix
		double vh = visSize.height; // Visible Height pix

		if (vw < 1) {
			vw = 1;
		}

		if (vh < 1) {
			vh = 1;
		}

		final Delta2 dim = getContentLimits();

		switch (zoomDirections()) {
		case ZOOM_HORIZONTALLY:
			return dim.dx / vw;
		case ZOOM_VERTICALLY:
			return dim.dy / vh;
		case ZOOM_HORIZONTALLY | ZOOM_VERTICALLY:
			return Math.max(dim.dx / vw, dim.dy / vh);
		default:
			return 1;
		}
	}

	/**
	 * Caps the content ratio at 10000, which bounds how small the zoom fraction can go.
	 */
	private double calculateMaxZoom() {
		return Math.min(calculateMaxContentZoom(), MAX_STANDARD_ZOOM * 2500);
	}

	private double calculateActualMaxZoom() {
		return Math.max(calculateMaxContentZoom(), 1);
	}

	/**
	 * Fixed to both axes here, independent of mZoomAxis; reveal and the content-ratio calculation
	 * use this, so subclasses change it by overriding.
	 */
	public int zoomDirections() {
		return ZOOM_HORIZONTALLY | ZOOM_VERTICALLY;
	}

	public Delta2 getContentLimits() {
		return getUserSize();
	}

	/**
	 * Slider positions 0..500 map onto zoom 1/maxZoom..1 through a reciprocal curve: for maxZoom
	 * 5, slider 375 gives 1/(4/500*125+1) = 0.5. Positions above 500 map linearly, e.g. 750 gives
	 * 4-0.006*250 = 2.5, and 1000 gives 4.
	 */
	public double convertSliderToZoom(int sliderValue) {

		double zoom;
		// Inverting the position lets both branches measure distance from the zoomed-in end.
		final int val = SLIDER_MAX - sliderValue;

		if (val >= SLIDER_MAX / 2) {
			double maxZoom = calculateMaxZoom();
			if (maxZoom < 1) {
				maxZoom = 1;
			}

			final double fraction = 1 / (((maxZoom - 1) / (SLIDER_MAX / 2.0)) * (val - SLIDER_MAX / 2.0) + 1);
			zoom = fraction;
			final double minZoom = 1 / maxZoom;
			if (zoom < minZoom) {
				zoom = minZoom;
			}
		}
		else {

			zoom = MAX_STANDARD_ZOOM - 0.006 * val;
		}

		return zoom;
	}

	public int convertZoomToSlider(double zoom) {

		int val;

		if (zoom <= 1) {
			double maxZoom = calculateMaxZoom();
			if (maxZoom < 1) {
				maxZoom = 1;
			}

			final double minZoom = 1 / maxZoom;

			if (zoom < minZoom) {
				zoom = minZoom;
			}

			// Inverse of the reciprocal branch: for maxZoom 5 and zoom 0.5, 500/4*(2-1) = 125, so
			// val is 625. When maxZoom is 1, zoom is clamped to 1, the product is NaN, and
			// Math.round gives 0, so val is 500.
			val = (int) Math.round((SLIDER_MAX / 2.0) / (maxZoom - 1) * (1 / zoom - 1)) + SLIDER_MAX / 2;
		}
		else {
			// Inverse of the linear branch, since 1000/6*(zoom-1) equals 500-(4-zoom)*500/3. For
			// example, zoom 2.5 gives val 250, which is slider 750.
			val = SLIDER_MAX / 2 - (int) Math.round((SLIDER_MAX / 6.0) * (zoom - 1));
		}

		// Flips back to slider orientation, so larger slider values mean a larger zoom.
		return SLIDER_MAX - val;
	}

}
