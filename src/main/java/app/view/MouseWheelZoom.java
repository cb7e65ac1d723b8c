package app.view;

import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

/**
 *  Zooms the graph view when the user scrolls the mousewheel over its
 * canvas. Events from other sources are ignored.
 */
public class MouseWheelZoom
    implements MouseWheelListener {

  private boolean zoomAtCursor = true;

  private double minZoom = Double.MIN_VALUE;

  private double maxZoom = Double.MAX_VALUE;

  public void mouseWheelMoved(MouseWheelEvent evt) {
    // check input
    Object src = evt.getSource();
    if (!(src instanceof GridContext)) {
      return;
    }
    
    // grab the essential details
    GridContext canvas = (GridContext) src;
    // The canvas is its own view.
    GridContext view = canvas;
    
    double x = canvas.toWorldX(evt.getX());
    double y = canvas.toWorldY((double) evt.getY());
    double curZoom = canvas.getZoom();

    // figure out how much to rotate
    int rot = 0;
    // Block scrolls use the raw wheel clicks and unit scrolls use units to scroll. Any other
    // scroll type leaves rot at 0, so nothing happens.
    if (evt.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
      rot = evt.getWheelRotation();
    }
    else if (evt.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
      rot = evt.getUnitsToScroll();
    }

    // adjust the zoom
    if (rot != 0) {
      // current view point
      Point2D origin = canvas.getViewPoint();

      // adjust the zoom to the user's request
      double z = applyZoomSteps(curZoom, rot);
      // Max is applied before min, so min wins if the limits cross.
      z = Math.min(z, getMaxZoom());
      z = Math.max(z, getMinZoom());
      // Nothing is updated when clamping leaves the zoom unchanged.
      if (z != curZoom) {
        view.setZoom(z);
        
        // keep the origin the same, or else pin the point under the cursor
        if (!usesCursorAnchor(evt)) {
          view.setViewPoint(origin.getX(), origin.getY());
        }
        else {
          // now back convert x and y to see what translation
          // is needed to pin point to where we originally clicked
          double adjustedX = canvas.toWorldX(evt.getX());
          double adjustedY = canvas.toWorldY((double) evt.getY());
          // The cursor's world point is measured before and after zooming, and the difference
          // shifts the view. For example, 100 before and 80 after moves the view point by +20.
          view.setViewPoint(origin.getX() + x - adjustedX,
              origin.getY() + y - adjustedY);
        }
        
        // rescale the view bounds to the graph bounds plus a margin
        padBounds(view);

        view.update();
      }
    }
  }

  /**
   * Only the sign of rot counts: one step per event. At zoom 2.0, a positive rot gives 1.6 and a
   * negative rot gives 2.5.
   */
  protected double applyZoomSteps(double curZoom, int rot) {
    if (rot == 0) {
      return curZoom;
    }

    double z = curZoom;

    if (rot > 0) {
      z /= 1.25;

    }
    else {
      z *= 1.25;
    }

    return z;
  }

  /**
   * extends the given views bounds so a little bit of space exists around
   * the the border when panning.
   */
  protected void padBounds(GridContext view) {
    // The margin is 20 on each side, so the width and height grow by 40.
    Rectangle bounds = view.getGraph().computeBounds();
    view.setWorldRect(bounds.x - 20, bounds.y - 20,
        bounds.width + 40, bounds.height + 40);
  }

  /**
   * True when zooming at the cursor is on and Ctrl is not held.
   */
  protected boolean usesCursorAnchor(MouseWheelEvent evt) {
    return
        isZoomAtCursor() &&
        (evt.getModifiers() & MouseWheelEvent.CTRL_MASK) == 0;
  }

  public boolean isZoomAtCursor() {
    return zoomAtCursor;
  }

  public void setZoomAtCursor(boolean v) {
    zoomAtCursor = v;
  }

  public double getMaxZoom() {
    return maxZoom;
  }

  public void setMaxZoom(double maxZoom) {
    this.maxZoom = maxZoom;
  }

  public double getMinZoom() {
    return minZoom;
  }

  public void setMinZoom(double minZoom) {
    this.minZoom = minZoom;
  }
}
