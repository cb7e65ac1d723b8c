/*
 * Pans the view with the mouse. beginDrag records the press position and the current world center,
 * and each dragView call moves the center against the mouse movement, scaled by zoom. Auto-scroll
 * instead runs a repeating Swing timer that drives an AutoScrollAnimation, and updateAutoScroll
 * keeps the animation's offset in step with the mouse. When a popup tool is set, starting
 * auto-scroll passes the last press event to that popup, and stopping does nothing.
 */
package app.view;

import java.awt.Cursor;
import java.awt.geom.Point2D;

import javax.swing.Timer;

import app.util.DebugLog;

/**
 * Tool to handle mouse dragging.
 */
public class PanNavigationMode extends NavigationMode {

  //~ Instance fields ----------------------------------------------------------

  //navigation-specific fields
  private int startX;
  private int startY;
  private double originalCenterX;
  private double originalCenterY;
  private Timer scrollTimer;
  private AutoScrollAnimation scrollAnimation;
  private PopupMouseTool popup;

  //~ Constructors -------------------------------------------------------------


  /**
   * Creates a new PanNavigationMode object.
   */
  public PanNavigationMode(GridContext context) {
    super(context);
    setName("NAVIGATION_MODE");
  }

  /**
   * Creates a new PanNavigationMode object.
   */
  public PanNavigationMode() {
    setName("NAVIGATION_MODE");
  }

  //~ Methods ------------------------------------------------------------------


  @Override
public void setActive(boolean v){
    super.setActive(v);
    if(v){
      view.setMargins(21,31);
      view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      view.repaint();
    }
  }

  public PopupMouseTool getPopup() {
    return popup;
  }

  public void setPopup(PopupMouseTool v) {
    DebugLog.log(this,"setting the popup");
    this.popup = v;
  }

  @Override
public void beginDrag(double x, double y) {
    // The press position and the saved center are the fixed base for every later dragView call, so
    // each drag step is measured from the start rather than added up.
    startX = mouseX;
    startY = mouseY;

    //store the center
    Point2D worldCenter = view.getCenter();
    originalCenterX = worldCenter.getX();
    originalCenterY = worldCenter.getY();

    view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
  }

  @Override
public void startAutoScroll(double x, double y) {
    if (getPopup() == null) {
      startX = mouseX;
      startY = mouseY;

      scrollAnimation = new AutoScrollAnimation(view, x, y);

      //create a new scrollTimer
      scrollTimer = new Timer(20, scrollAnimation);
      scrollTimer.setCoalesce(true);
      scrollTimer.setDelay(20);
      scrollTimer.setInitialDelay(20);
      scrollTimer.setRepeats(true);
      scrollAnimation.start();
      scrollTimer.start();
    } else {
      runMode(getPopup(), lastPressEvent, null);
    }
  }

  @Override
public void stopAutoScroll(double x, double y) {
    if (getPopup() == null) {
      // The null check lets stop run more than once without failing.
      if (scrollTimer != null) {
        scrollTimer.stop();
        scrollAnimation.stop();
        scrollTimer = null;
        scrollAnimation = null;
      }
    }
  }

  public void resetCursor(double x, double y) {
    view.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  @Override
public void dragView(double x, double y) {
    double movedX = mouseX - startX;
    double movedY = mouseY - startY;
    // Dividing by zoom turns screen pixels into world units. For example, at zoom 2 a 40 px move
    // to the right lowers the center x by 20.
    view.setCenter(originalCenterX - (movedX / view.getZoom()),
                   originalCenterY - (movedY / view.getZoom()));
    view.repaint();
  }

  public void updateAutoScroll(double x, double y) {
    if (scrollAnimation != null) {
      // The offset is in world units, measured from the same start position as a drag.
      scrollAnimation.setOffset((mouseX - startX) / view.getZoom(),
                                 (mouseY - startY) / view.getZoom());
    }
  }

}

// end class PanNavigationMode
