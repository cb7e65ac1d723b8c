/*
 * Paints a scaled-down copy of a CanvasComponent with its visible rectangle outlined, and scrolls
 * the canvas's viewport to wherever the user presses or drags. setCanvasComponent moves a viewport
 * change listener and a resize listener from the old canvas to the new one, so that scrolling or
 * resizing repaints the overview. The inner Overview computes one scale factor that fits the whole
 * canvas inside its own bounds, and uses it both to paint and to map mouse points back to canvas
 * coordinates. Until a canvas is set, it paints only its background and ignores the mouse.
 */
package com.lannetia.app.inspectors;

import com.lannetia.app.FLRes;
import com.lannetia.display.CanvasComponent;
import com.lorrerel.app.inspector.InspectorPane;
import com.lorrerel.app.inspector.InspectorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

/**
 * The navigation inspector: the whole diagram in small with the visible part outlined; pressing
 * or dragging in it scrolls the canvas there.
 */
public class NavigationInspector extends InspectorPanel {
	private static final int HEIGHT = 140;

	private final Overview mOverview = new Overview();
	private final ChangeListener mViewportListener = event -> mOverview.repaint();
	private final ComponentAdapter mCanvasListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			mOverview.repaint();
		}
	};
	private CanvasComponent mCanvas;

	public NavigationInspector(InspectorPane pane, int visibility) {
		super(FLRes.r, "fl.inspector.navigation");
		mPane = pane;
		mVisibility = visibility;
		setLayout(new BorderLayout());
		// A preferred width of 0 leaves the width to the parent's layout; only the height is asked
		// for.
		mOverview.setPreferredSize(new Dimension(0, HEIGHT));
		add(mOverview, BorderLayout.CENTER);
		themeChanged();
		mPane.addInspectorPanel(this);
	}

	/** The canvas that the overview shows and scrolls. */
	public void setCanvasComponent(CanvasComponent canvas) {
		// Detaching from the previous canvas first stops a replaced canvas from repainting this
		// overview; a null canvas simply clears it.
		if (mCanvas != null) {
			mCanvas.getViewport().removeChangeListener(mViewportListener);
			mCanvas.removeComponentListener(mCanvasListener);
		}
		mCanvas = canvas;
		if (mCanvas != null) {
			mCanvas.getViewport().addChangeListener(mViewportListener);
			mCanvas.addComponentListener(mCanvasListener);
		}
		mOverview.repaint();
	}

	/** Takes the colours of the current look and feel. */
	public void themeChanged() {
		mOverview.setBackground(UIManager.getColor("Panel.background"));
		mOverview.repaint();
	}

	private class Overview extends JComponent {
		Overview() {
			MouseAdapter scroller = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					scrollTo(e.getPoint());
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					scrollTo(e.getPoint());
				}
			};
			addMouseListener(scroller);
			addMouseMotionListener(scroller);
		}

		private double scale() {
			// Takes the smaller ratio so the whole canvas fits with its aspect kept, and
			// Math.max(1, …) avoids dividing by zero. Example: a 200×140 overview and a 1000×2000
			// canvas give min(0.2, 0.07) = 0.07.
			return Math.min((double) getWidth() / Math.max(1, mCanvas.getWidth()), (double) getHeight() / Math.max(1, mCanvas.getHeight()));
		}

		private void scrollTo(Point p) {
			if (mCanvas == null) return;
			JViewport viewport = mCanvas.getViewport();
			double scale = scale();
			Dimension extent = viewport.getExtentSize();
			// Maps the point back to canvas coordinates and subtracts half the extent so that spot
			// becomes the view centre. Example: scale 0.1, point (50, 30), extent 400×300 gives x
			// = 500 − 200 = 300 and y = 300 − 150 = 150.
			int x = (int) (p.x / scale) - extent.width / 2;
			int y = (int) (p.y / scale) - extent.height / 2;
			// Keeps the view inside the canvas; when the canvas is smaller than the extent the
			// upper bound goes negative and Math.max makes it 0.
			x = Math.max(0, Math.min(x, mCanvas.getWidth() - extent.width));
			y = Math.max(0, Math.min(y, mCanvas.getHeight() - extent.height));
			viewport.setViewPosition(new Point(x, y));
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			if (mCanvas == null || mCanvas.getWidth() == 0 || mCanvas.getHeight() == 0) return;
			double scale = scale();
			// The scaling goes on a copy so that g stays unscaled for the outline, whose
			// coordinates are therefore multiplied by the scale by hand.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.scale(scale, scale);
			g2.setClip(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
			mCanvas.paint(g2);
			g2.dispose();
			Rectangle visible = mCanvas.getViewport().getViewRect();
			g.setColor(Color.RED);
			g.drawRect((int) (visible.x * scale), (int) (visible.y * scale), (int) (visible.width * scale), (int) (visible.height * scale));
		}
	}
}
