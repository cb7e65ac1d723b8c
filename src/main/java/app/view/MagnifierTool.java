/*
 * Draws a circular magnifying lens that follows the mouse and shows an enlarged second rendering
 * of the graph inside it. Mouse press, drag and move all go through showLens, which creates the
 * lens and its own GridContext layer on first use, recentres it and repaints the union of the old
 * and new lens areas. While the mode is active with wheel zoom enabled, the view's own wheel
 * listeners are swapped out for one that changes the lens zoom, or the radius when Ctrl is held;
 * deactivation puts them back. LensShape paints that layer clipped to a circle, lending it the
 * view's other drawables for the length of one paint.
 */
package app.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import javax.swing.JComponent;

import app.geom.Point3;
import app.graph.model.DoublyLinkedList;

/**
 * A magnifying glass.
 */
public class MagnifierTool
extends NavigationMode
{
	/**
	 * Null whenever no lens is shown; showLens creates it, and mouse exit and deactivation clear
	 * it.
	 */
	private LensShape lens;
	private double zoom = 2d; //default
	private int radius = 100; //default

	/**
	 * Filled on activation only when wheel zoom is enabled, so that deactivation can re-add
	 * exactly the listeners it removed.
	 */
	private MouseWheelListener[] savedWheelListeners;
	private MouseWheelListener wheelListener;
	private boolean wheelZoomEnabled = true;
	/**
	 * The second view that paints the enlarged graph; created together with each new lens and
	 * detached from the graph on deactivation.
	 */
	private GridContext lensLayer;


	/**
	 * Creates the magnifier navigation mode.
	 */
	public MagnifierTool()
	{
		setName("NAVIGATION_MAGNIFIER");
	}


	public void mousePressed(double x, double y)
	{
		showLens(x, y);		
	}

	public void mouseDragged(double x, double y)
	{
		showLens(x, y);		
	}

	public void mouseMoved(double x, double y)
	{
		showLens(x, y);		
	}

	/**
	 * Only the lens is dropped here, not lensLayer; the next showLens builds a new lens and a new
	 * layer.
	 */
	public void mouseExited(MouseEvent ev)
	{
		super.mouseExited(ev);

		if (lens != null) {
			view.removeDrawable(lens);
			lens = null;
			view.update();
		}
	}

	protected GridContext createLensLayer()
	{
		GridContext lensLayer = new GridContext(getGraph());
		lensLayer.setBackgroundRenderer(view.getBackgroundRenderer());
		return lensLayer;
	}

	/**
	 * Activation swaps the wheel listeners before activating navigation; deactivation first stops
	 * navigation, then destroys the lens and layer, then restores the listeners and repaints.
	 */
	public void setActive(boolean ind)
	{
		if (ind)
		{
			JComponent component = view;
	
			if (wheelZoomEnabled)
			{
				// remove all mouse wheel listeners
				savedWheelListeners = component.getMouseWheelListeners();
				for (int i=0; i<savedWheelListeners.length; i++)
				{
					component.removeMouseWheelListener(
							savedWheelListeners[i]);
				}
				
				// add own listener
				wheelListener = 
					new WheelListener();
				component.addMouseWheelListener(
						wheelListener);
			}

			super.setActive(true);
		}
		else
		{
			// deactivate navigation
			super.setActive(false);

			// destroy lens
			view.removeDrawable(lens);
			lens = null;
			getGraph().removeView(lensLayer);
			lensLayer = null;

			JComponent component = view;

			if (wheelZoomEnabled)
			{
				// remove own listener
				if (wheelListener != null)
				{
					component.removeMouseWheelListener(
							wheelListener);
					wheelListener = null;
				}
				// restore registered listeners 
				for (int i=0; i<savedWheelListeners.length; i++)
				{
					component.addMouseWheelListener(
							savedWheelListeners[i]);
				}
			}
			
			view.update();
		}		
	}

	/**
	 * Calls super.setActive directly, so activating here does not swap the wheel listeners.
	 */
	private void showLens(double x, double y)
	{
		if (!isActive()) {
			super.setActive(true);
		}

		if (lens == null)
		{
			lensLayer = createLensLayer();

			// create lens
			lens = new LensShape(lensLayer);
			lens.setLensZoom(zoom);
			lens.setLensRadius(radius);

			view.addDrawable(lens);
			
			// Placing the new lens at the mouse first makes the bounds taken below match the new
			// bounds, so only that one area is repainted.
			lens.setCenter(new Point3(x, y));
		}
		
		Rectangle2D bounds = lens.getBounds2D();
		lens.setCenter(new Point3(x, y));
		
		bounds.add(lens.getBounds2D());
		// enlarge slightly
		double grow = 5d / view.getZoom();
		bounds.setFrame(
				bounds.getX()-grow, 
				bounds.getY()-grow, 
				bounds.getWidth()+2*grow, 
				bounds.getHeight()+2*grow);
		
		view.repaintRegion(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}

	/**
	 * No range check here; wheel input is clamped by adjustZoom before it arrives.
	 */
	public void setZoom(double zoom)
	{
		if (this.zoom != zoom)
		{
			this.zoom = zoom;
			
			if (lens != null)
			{
				lens.setLensZoom(zoom);
				view.update();
			}
		}		
	}
	public double getZoom()
	{
		return zoom;
	}

	public void setRadius(int radius)
	{
		if (radius != this.radius)
		{
			this.radius = radius;

			if (lens != null)
			{
				lens.setLensRadius(this.radius);
				view.update();
			}
		}		
	}
	public int getRadius()
	{
		return radius;
	}


	public void onWheel(MouseWheelEvent ev)
	{
		// Block scrolling uses the raw notch count, unit scrolling uses units to scroll, and any
		// other scroll type leaves rot at 0 and changes nothing.
		int rot = 0; 
		if (ev.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
			rot = ev.getWheelRotation();
		} else if (ev.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			rot = ev.getUnitsToScroll();
		}
		
		if (rot != 0)
		{
			if ((ev.getModifiers() & MouseEvent.CTRL_MASK) == 0) {
				// change zoom
				setZoom(adjustZoom(zoom, rot));
			} else {
				// change radius
				setRadius(adjustRadius(radius, rot));
			}
		}
	}

	/**
	 * Each unit moves the radius by 10 with a floor of 10: old 100 and change -3 give 70; old 20
	 * and change -5 give -30, clamped to 10.
	 */
	protected int adjustRadius(int old, int change)
	{
		int inc = 10;
		if (change == 0) return old;
		int value = old + change*inc;
		return Math.max(inc, value);
	}
	
	/**
	 * Only the sign of change counts: positive divides by 1.25, negative multiplies, so 2 becomes
	 * 1.6 or 2.5; the result never drops below 1, so 1.1 shrinks to 0.88 and is clamped to 1.
	 */
	protected double adjustZoom(double old, int change)
	{
		double inc = 1.25;
		if (change == 0) return old;
		double value = change>0 ? old/inc : old*inc;
		return Math.max(1, value);
	}

	public boolean isWheelZoomEnabled()
	{
		return wheelZoomEnabled;
	}

	public void setWheelZoomEnabled(boolean ind)
	{
		this.wheelZoomEnabled = ind;
	}

	class LensShape
	implements GraphListener
	{
		private Point3 center;
		private int lensRadius;
		private double lensZoom;
		private GridContext layer;
		/**
		 * Flips on each paint, so only every second paint call actually draws the lens.
		 */
		private boolean skipFrame = true;
		DoublyLinkedList addedItems = 
			new DoublyLinkedList();

		LensShape(GridContext layer)
		{
			lensZoom = 2;
			lensRadius = 100;
			center = Point3.ORIGIN;
			this.layer = layer;
		}
	
		/**
		 * A skipped call re-adds and removes the lens on the view and returns without drawing.
		 */
		public void paint(Graphics2D g)
		{
			if (skipFrame)
			{
				// every other call only re-registers
				// with the view and paints nothing
				view.addDrawable(this);
				view.removeDrawable(this);
				skipFrame = false;
				return;
			}
			else
			{
				skipFrame = true;
			}
			
			// The view's other drawables are added to the lens layer so they show up enlarged;
			// removeOthersFromLayer must run after painting so they do not pile up there.
			addOthersToLayer();

			// clip lens enlarged graph layer to circle
			Graphics2D lensGraphics = 
				(Graphics2D) g.create();
			Shape oldClip = 
				lensGraphics.getClip();
			Rectangle2D bounds = getBounds2D();
			Ellipse2D.Double ellipse = new Ellipse2D.Double();
			ellipse.setFrame(bounds);
			lensGraphics.clip(ellipse);

			// At lens zoom 1 nothing is enlarged, so only the border is drawn.
			if (lensZoom != 1d) {

				// draw enlarged graph layer
				lensGraphics.translate(
					bounds.getX(),
					bounds.getY());

				getGraph().addView(layer);
				// Twenty screen pixels in graph units are added to the final layer height; at view
				// zoom 1 and radius 100 the layer ends up 200 by 220.
				double extraHeight = 
					20d / view.getZoom();
				layer.setSize(
					(int) (2*lensRadius / view.getZoom()),
					(int) (2*lensRadius / view.getZoom()));
				layer.setZoom(lensZoom);
				layer.setCenter(center.x, center.y);
				layer.setSize(
					(int) (2*lensRadius / view.getZoom()),
					(int) ((2*lensRadius / view.getZoom()) + extraHeight));
				layer.paintView(lensGraphics, new Rectangle(0, 0, layer.getWidth(), layer.getHeight()));

				lensGraphics.translate(
					-bounds.getX(),
					-bounds.getY());

				// The layer is attached to the graph only while it paints, and detached again
				// right after.
				getGraph().removeView(layer);
			
			}

			removeOthersFromLayer();

			// reset clip
			lensGraphics.setClip(oldClip);
			
			// draw border
			lensGraphics.setColor(Color.BLACK);
			lensGraphics.setStroke(
				new BasicStroke(1.5f / (float) view.getZoom()));
			lensGraphics.setColor(Color.black);
			lensGraphics.draw(ellipse);
		}

		/**
		 * The radius is in screen pixels and is divided by the view zoom: radius 100 at view zoom
		 * 2 gives a square 100 graph units wide around center.
		 */
		public Rectangle2D getBounds2D()
		{
			Rectangle2D.Double bounds = 
				new Rectangle2D.Double();
			
			double halfSizeF = 
				(double) lensRadius / view.getZoom();

			bounds.setFrame(
				center.x-halfSizeF, 
				center.y-halfSizeF,
				2d*halfSizeF,
				2d*halfSizeF);
			return bounds;
		}
		
		/**
		 * Every drawable except this lens is recorded in addedItems so removeOthersFromLayer takes
		 * back exactly these from the layer.
		 */
		public void addOthersToLayer()
		{
			for (Iterator iter = view.getDrawables().iterator(); 
			iter.hasNext();)
			{
				GraphListener listener = (GraphListener) iter.next();
				
				if (listener != lens)
				{
					addedItems.offerFirst(listener);
					layer.addDrawable(listener);
				}
			}
		}
		public void removeOthersFromLayer()
		{
			while (!addedItems.isEmpty())
			{
				GraphListener listener = 
					(GraphListener) 
						addedItems.removeFirst();
				layer.removeDrawable(listener);
			}
		}
		public Rectangle getBounds()
		{
			Rectangle rect = new Rectangle();
			rect.setFrame(getBounds2D());
			return rect;
		}
		
		public void setCenter(Point3 center)
		{
			this.center = center;
		}
		public Point3 getCenter()
		{
			return center;
		}
		public int getLensRadius()
		{
			return lensRadius;
		}
		public void setLensRadius(int lensRadius)
		{
			this.lensRadius = lensRadius;
		}
		public double getLensZoom()
		{
			return lensZoom;
		}
		public void setLensZoom(double lensZoom)
		{
			this.lensZoom = lensZoom;
		}
	}


	class WheelListener
	implements MouseWheelListener
	{
		public void mouseWheelMoved(MouseWheelEvent ev)
		{
			MagnifierTool.this.onWheel(ev);
		}
	}

	/**
	 * hideOthers moves every drawable except the lens from the view into lensLayer; paint then
	 * takes each recorded item off lensLayer and unregisters itself as a graph listener.
	 */
	class LensOverlay
	implements GraphListener
	{
		// to remember hidden items
		DoublyLinkedList hiddenItems = 
			new DoublyLinkedList();

		public void paint(Graphics2D g)
		{
			// restore hidden items
			while (!hiddenItems.isEmpty())
			{
				GraphListener listener = 
					(GraphListener) hiddenItems.removeFirst();
				lensLayer.removeDrawable(listener);
			}

			getGraph().removeGraphListener(this);
		}
		public void hideOthers()
		{
			// hide all items but lens
			for (Iterator iter = view.getDrawables().iterator(); 
			iter.hasNext();)
			{
				GraphListener listener = (GraphListener) iter.next();
				
				if (listener != lens)
				{
					hiddenItems.offerFirst(listener);
					view.removeDrawable(listener);
					lensLayer.addDrawable(listener);
				}
			}
		}
		public Rectangle getBounds()
		{
			return lens.getBounds();
		}
	}

	/**
	 * Each paint puts the lens back among the view's drawables; its bounds are those of the lens.
	 */
	class LensRefresher 
	implements GraphListener
	{
		public void paint(Graphics2D g)
		{
			view.addDrawable(lens);
		}
		
		public Rectangle getBounds()
		{
			return lens.getBounds();
		}
	}

}
