package app.view;

import java.awt.geom.Point2D;

import app.animation.Animation;

/**
 * Zoom Animation for smooth transition of the zoom and center properties of the view.
 */

class ViewZoomAnimation
    implements
        Animation{
  double targetZoom;
  double startZoom;
  Point2D targetCenter;
  Point2D startCenter;
  GridContext view;

    /**
     * Sets the target zoom and center location and the context.
     */
  public ViewZoomAnimation(GridContext view, double zoom, Point2D center){
    this.targetZoom = zoom;
    this.targetCenter = center;
    this.view = view;

  }
  /**
   * Returns the view this animation changes.
   */
  public GridContext getTarget() {
    return view;
  }
  /**
   * Returns the number of milliseconds the animation needs for execution.
   *
   * @return the number of milliseconds the animation needs for execution.
   */
  public long getDuration() {
    // The duration is fixed at 500 ms, whatever the distance or zoom change.
    return 500L;

  }
  /**
   * Initializes the animation by reading the current zoom and center of the view.
   */
  public void start() {
    this.startZoom = view.getZoom();
    // start must run before update, or startCenter is still null.
    this.startCenter = view.getCenter();
  }
  /**
   * Plays the frame corresponding to the given time index. The argument
   * specifies the interpolation step.
   *
   * @param d a double between 0.0 and 1.0
   */
  public void update(double d) {
    // Zoom and center are blended linearly and independently. Example: at d=0.25, zoom 1 toward 2
    // gives 1.25.
    double invertD = 1.0-d;
    view.setZoom(invertD*startZoom + d*targetZoom);
    view.setCenter(invertD*startCenter.getX()+ d*targetCenter.getX(),
                   invertD*startCenter.getY()+ d*targetCenter.getY());
  }
  /**
   * Finishes the animation. This will be always called after the last
   * frame is displayed.
   */
  public void stop() {
  }
}
