/*
 * Zooms the main graph view when the wheel turns over an overview, but only if the overview's
 * parent has the client property Overview.AllowZooming set to Boolean.TRUE; each event changes
 * zoom by a factor of 1.25 and re-centers so the world point under the pointer stays put.
 */
package app.view;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

class ZoomWheelListener implements MouseWheelListener {
  OverviewHost view;
  
  public ZoomWheelListener(OverviewHost view) {
    this.view = view;
    // Registers itself on the host's component at construction.
    view.getComponent().addMouseWheelListener(this);
  }

  public void mouseWheelMoved(MouseWheelEvent e) {
    final GridContext gv = this.view.graphView;
    
    final Object src = e.getSource();
    
    if (src instanceof OverviewView) {
      OverviewView ovView = (OverviewView)src;
      GridContext fullView = (GridContext)ovView.getParent();
      if (Boolean.TRUE.equals(fullView.getClientProperty("Overview.AllowZooming"))) {
        double wx = ovView.toWorldX(e.getX());
        double wy = ovView.toWorldY((double) e.getY());
        double zoom = gv.getZoom();
        int unitsToScroll = 0;
        // Other scroll types leave the count at 0, so nothing happens.
        if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
          unitsToScroll = e.getWheelRotation();
        }
        else if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
          unitsToScroll = e.getUnitsToScroll();
        }
        
        if (unitsToScroll != 0) {
          Point2D center = gv.getCenter();
          // Only the sign counts: a positive count zooms out, 2.0 becoming 1.6, and a negative one
          // zooms in, 2.0 becoming 2.5.
          if (unitsToScroll > 0)  {
            gv.setZoom(zoom / 1.25);
          }
          else {
            gv.setZoom(zoom * 1.25);
          }
          // Keep the world point under the pointer fixed
          double wx2 = ovView.toWorldX(e.getX());
          double wy2 = ovView.toWorldY((double) e.getY());
          gv.setCenter(center.getX() + wx - wx2, center.getY() + wy - wy2);
          this.view.updateView(gv);
          gv.refresh();
        }
      }
      
    }
  }
}
