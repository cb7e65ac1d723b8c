package app.view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The base of the modes that handle the mouse on a view. A mode added to a view gets its mouse
 * events and hands them, in view coordinates, to its hooks mousePressed, mouseReleased,
 * mouseDragged, mouseMoved and mouseClicked. A mode may run another mode in its place until
 * that one stops.
 */
public abstract class MouseTool implements MouseListener, MouseMotionListener {
  protected GridContext view;
  protected MouseEvent lastPressEvent;
  protected MouseEvent lastDragEvent;
  protected MouseEvent lastReleaseEvent;
  /** The last mouse event of any kind. */
  protected MouseEvent lastEvent;
  /** The position of the last mouse event, in view coordinates. */
  protected int mouseX;
  protected int mouseY;
  private String name;
  private boolean active;
  private boolean editing;
  private boolean running;
  private MouseTool parent;
  private MouseTool child;

  public MouseTool() {
  }

  public MouseTool(GridContext view) {
    this.view = view;
  }

  /** Starts handling the mouse events of the view. */
  public void activate(GridContext view) {
    this.view = view;
    // Events reach the mode only through these listeners, and a mode started by runMode is never
    // registered.
    view.addMouseListener(this);
    view.addMouseMotionListener(this);
    running = true;
    setActive(true);
  }

  /** Stops handling the mouse events of the view. */
  public void deactivate() {
    // Uses the view last set; if no view was ever given, this throws NullPointerException.
    view.removeMouseListener(this);
    view.removeMouseMotionListener(this);
    running = false;
    setActive(false);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isEditing() {
    return editing;
  }

  /** Marks that the mode is changing the graph. */
  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  public boolean isRunning() {
    return running;
  }

  public RealizedGraph getGraph() {
    return view.getGraph();
  }

  public double toWorldX(double x) {
    // Rounds to the nearest pixel first: 10.5 becomes 11.
    return view.toWorldX((int) Math.round(x));
  }

  public double toWorldY(double y) {
    return view.toWorldY((int) Math.round(y));
  }

  /** What lies at the point, given in world coordinates. */
  public HitResult hitTest(double wx, double wy) {
    return new HitResult(getGraph(), wx, wy);
  }

  /** Whether the modifier that changes an edit (shift) was down at the event. */
  protected boolean isModifierPressed(MouseEvent e) {
    return e.isShiftDown();
  }

  /**
   * Lets the mode handle the events from now on, until it stops. The press and drag events, if
   * given, are handed to it first, so that it starts where this mode stood.
   */
  public void runMode(MouseTool mode, MouseEvent press, MouseEvent drag) {
    // child is set before the press is forwarded. A mode that stops during its press clears child
    // again, and the drag below then is not sent.
    child = mode;
    mode.parent = this;
    // The run mode shares this view and is marked running without registering listeners of its
    // own.
    mode.view = view;
    mode.running = true;
    mode.setActive(true);
    if (press != null) {
      mode.mousePressed(press);
    }
    if (drag != null && child == mode) {
      mode.mouseDragged(drag);
    }
  }

  /** The world coordinate snapped to the grid of the view, if it shows one. */
  public double snapX(double x) {
    double r = view.getGridResolution();
    // Rounds to the nearest grid line: with resolution 10, 23 gives 20 and 25 gives 30. A
    // resolution of 0 or less leaves x as is.
    return r > 0 ? Math.round(x / r) * r : x;
  }

  public double snapY(double y) {
    double r = view.getGridResolution();
    return r > 0 ? Math.round(y / r) * r : y;
  }

  /** Ends this mode; a mode run by another hands the events back to it. */
  public void stop() {
    running = false;
    setActive(false);
    // Both links are cleared, so the parent's next event goes to its own hooks. A child of this
    // mode is not stopped.
    if (parent != null) {
      parent.child = null;
      parent = null;
    }
  }

  /** Ends a menu shown by this mode; the mode has done its work and stops. */
  public void dismissMenu() {
    stop();
  }

  private boolean track(MouseEvent e) {
    // This mode records every event, even one it hands on to its child.
    lastEvent = e;
    mouseX = e.getX();
    mouseY = e.getY();
    return child != null;
  }

  public void mousePressed(MouseEvent e) {
    // Set before the hooks run, so a hook can read which button was pressed.
    lastPressEvent = e;
    if (track(e)) {
      // The child gets the MouseEvent itself, so it can hand it on to a child of its own.
      child.mousePressed(e);
    } else {
      mousePressed(e.getX(), e.getY());
    }
  }

  public void mouseReleased(MouseEvent e) {
    lastReleaseEvent = e;
    if (track(e)) {
      child.mouseReleased(e);
    } else {
      mouseReleased(e.getX(), e.getY());
    }
  }

  public void mouseDragged(MouseEvent e) {
    lastDragEvent = e;
    if (track(e)) {
      child.mouseDragged(e);
    } else {
      mouseDragged(e.getX(), e.getY());
    }
  }

  public void mouseMoved(MouseEvent e) {
    if (track(e)) {
      child.mouseMoved(e);
    } else {
      mouseMoved(e.getX(), e.getY());
    }
  }

  public void mouseClicked(MouseEvent e) {
    if (track(e)) {
      child.mouseClicked(e);
    } else {
      mouseClicked(e.getX(), e.getY());
    }
  }

  /**
   * Enter and exit are neither handled nor forwarded.
   */
  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mousePressed(double x, double y) {
  }

  public void mouseReleased(double x, double y) {
  }

  public void mouseDragged(double x, double y) {
  }

  public void mouseMoved(double x, double y) {
  }

  public void mouseClicked(double x, double y) {
  }
}
