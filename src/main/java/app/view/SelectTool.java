/*
 * SelectTool passes mouse events to an editable handle and falls back to the superclass's
 * navigation whenever no handle takes the event. On each event, tryHandleMouse looks for a handle
 * at the cursor's world position through findHandle if none is held, activates it, and forwards a
 * WorldMouseEvent to it. findHandle asks the registered pickers first, then, if enabled, the hit
 * node's figure, the hit edge's shape and the layer objects; the first handle found wins. activate
 * and releaseActive switch a handle's active state, attach or detach the shared state listener and
 * toggle editing. When a handle turns itself inactive, ActiveStateListener calls onHandleLost,
 * which clears the handle and can stop the tool.
 */
package app.view;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.graph.model.BendCursor;
import app.graph.model.Edge2;
import app.graph.model.Node2;

public class SelectTool extends NavigationMode {

  /**
   * May hold a handle that failed to activate; later events then ask it through accepts whether it
   * wants to be activated again.
   */
  private Handle activeHandle;

  /**
   * One shared instance, so the same reference that was added can later be removed.
   */
  private ChangeListener stateListener = new ActiveStateListener();

  /**
   * Searched in insertion order before any graph element.
   */
  private List pickers = new ArrayList();

  /**
   * All three start false, so by default only the pickers are searched.
   */
  private boolean searchLayers, searchNodes, searchEdges;

  private boolean clearOnExit = true;

  public boolean isSearchLayers() {
    return searchLayers;
  }

  public boolean isClearOnExit() {
    return clearOnExit;
  }

  public void setClearOnExit(boolean v) {
    this.clearOnExit = v;
  }

  public void setSearchLayers(boolean searchLayers) {
    this.searchLayers = searchLayers;
  }

  public boolean isSearchNodes() {
    return searchNodes;
  }

  public void setSearchNodes(boolean searchNodes) {
    this.searchNodes = searchNodes;
  }

  public boolean isSearchEdges() {
    return searchEdges;
  }

  public void setSearchEdges(boolean searchEdges) {
    this.searchEdges = searchEdges;
  }

  /**
   * Rejecting null lets findHandle call each picker without a check.
   */
  public void addPicker(Mapper picker) {
    if (picker == null) {
      throw new NullPointerException();
    }
    pickers.add(picker);
  }

  public void removePicker(Mapper picker) {
    pickers.remove(picker);
  }

  public Handle getActiveHandle() {
    return activeHandle;
  }

  /**
   * Returns true when a handle took the event, so the caller skips the navigation behaviour. With
   * no handle held and nothing found, activate(null) returns false and the method falls through to
   * false.
   */
  private boolean tryHandleMouse(MouseEvent evt) {
    if (activeHandle == null) {
      // try to activate a handle under the cursor
      double x = view.toWorldX(evt.getX());
      double y = view.toWorldY(evt.getY());
      Handle candidate = findHandle(view, x, y, null);
      activate(candidate);
    }

    // check if there is a handle to work with
    if (activeHandle != null) {
      // an active handle gets the event passed on
      if (activeHandle.isActive()) {
        // A disabled but active handle still consumes the event, so navigation does not run
        // underneath it.
        if (activeHandle.isEnabled()) {
          activeHandle.handleEvent(wrapEvent(evt));
        }
        return true;
      }

      // otherwise let the handle decide whether it wants the event
      if (activeHandle.isEnabled()) {
        WorldMouseEvent mv = wrapEvent(evt);
        if (activeHandle.accepts(mv)) {
          // The handle gets the event only if it really became active.
          boolean act = activate(activeHandle);
          if (act) {
            activeHandle.handleEvent(mv);
            return true;
          }
        }
      }
    }
    return false;
  }

  public void releaseActive() {
    // local copy, the state listener may clear the field while deactivating
    Handle handle = activeHandle;
    // The field is not reset here; activate overwrites it right after calling this.
    if (handle != null && handle.isActive()) {
      handle.deactivate();
      handle.removeChangeListener(stateListener);
      setEditing(false);
    }
  }

  /**
   * Returns whether the handle ended up active. The field is set even when activation fails, and
   * passing null simply clears it.
   */
  public boolean activate(Handle handle) {
    if (activeHandle != null && activeHandle != handle) {
      releaseActive();
    }

    activeHandle = handle;
    if (activeHandle != null) {
      if (!activeHandle.isActive()) {
        activeHandle.activate();
      }
      boolean act = activeHandle.isActive();
      if (act) {
        activeHandle.addChangeListener(stateListener);
        setEditing(true);
      }

      return act;
    }
    return false;
  }

  /**
   * Reached only from the state listener, once the held handle has turned inactive.
   */
  protected void onHandleLost() {
    activeHandle = null; 

    setEditing(false);
    if (clearOnExit) {
      stop();
    }
  }

  private WorldMouseEvent wrapEvent(MouseEvent evt) {
    // Uses this tool's own coordinate conversion, not the view's.
    return new WorldMouseEvent(
        view, toWorldX(evt.getX()), toWorldY(evt.getY()), evt);
  }

  // -- MouseEvent ---------------------------------------------------------

  public void mousePressed(MouseEvent evt) {
    if (!tryHandleMouse(evt)) {
      super.mousePressed(evt);
    }
  }

  public void mouseReleased(MouseEvent evt) {
    if (!tryHandleMouse(evt)) {
      super.mouseReleased(evt);
    }
  }

  public void mouseClicked(MouseEvent evt) {
    if (!tryHandleMouse(evt)) {
      super.mouseClicked(evt);
    }
  }

  public void mouseDragged(MouseEvent evt) {
    if (!tryHandleMouse(evt)) {
      super.mouseDragged(evt);
    }
  }

  public void mouseMoved(MouseEvent evt) {
    if (!tryHandleMouse(evt)) {
      super.mouseMoved(evt);
    }
  }

  public void mouseEntered(MouseEvent evt) {
    if (!tryHandleMouse(evt)) {
      super.mouseEntered(evt);
    }
  }

  public void mouseExited(MouseEvent evt) {
    if (!tryHandleMouse(evt)) {
      super.mouseExited(evt);
    }
  }

  // -- Search -------------------------------------------------------------

  public Handle findHandle(GridContext view, double x, double y, HitResult hits) {
    if (hits == null) {
      // The hit test runs once and is shared by every mapper that is asked.
      hits = hitTest(x, y);
    }

    for (int i = 0; i < pickers.size(); ++i) {
      Mapper p = (Mapper) pickers.get(i);
      Handle h = p.findHandle(view, x, y, hits);
      if (h != null) {
        return h;
      }
    }
    
    // If the hit test yields null, only the pickers have been searched.
    if (hits != null) {
      if (searchNodes) {
        // check the hit node
        Node2 n = hits.getHitNode();
        if (n != null) {
          Figure figure = view.getGraph().getNodeRealizer(n);
          if (figure instanceof Mapper) {
            Handle hnd =
                ((Mapper) figure).findHandle(view, x, y, hits);
            if (hnd != null) {
              return hnd;
            }
          }
        }
      }
      
      if (searchEdges) {
        Edge2 edge = hits.getHitEdge();
        if (edge != null) {
          ShapeBase shape = view.getGraph().getEdgeRealizer(
              edge);
          if (shape instanceof Mapper) {
            Handle hnd = ((Mapper) shape).findHandle(view, x, y, hits);
            if (hnd != null) {
              return hnd;
            }
          }
        }
      }

      // Searched in order: graph listeners, then drawables, then secondary layers. Each element is
      // cast to GraphListener, so any other type there would throw a ClassCastException.
      if (searchLayers) {
        // check the graph's listeners
        BendCursor g = view.getGraph().graphListenerCursor();
        while (g.ok()) {
          GraphListener l =
              (GraphListener) g.current();
          if (l instanceof Mapper) {
            Handle h = ((Mapper) l).findHandle(view, x, y, hits);
            if (h != null) {
              return h;
            }
          }
          // The cursor must be advanced by hand; without this the loop would never end.
          g.next();
        }

        // see other layers
        Iterator it = view.getDrawables().iterator();
        while (it.hasNext()) {
          GraphListener l = (GraphListener) it.next();
          if (l instanceof Mapper) {
            Handle h = ((Mapper) l).findHandle(view, x, y, hits);
            if (h != null) {
              return h;
            }
          }
        }

        // see the secondary layers
        it = view.getSecondaryLayers().iterator();
        while (it.hasNext()) {
          GraphListener l = (GraphListener) it.next();
          if (l instanceof Mapper) {
            Handle h = ((Mapper) l).findHandle(view, x, y, hits);
            if (h != null) {
              return h;
            }
          }
        }
      }
    }

    return null;
  }

  // -- Inner Classes ------------------------------------------------------

  final class ActiveStateListener implements ChangeListener {

    public void stateChanged(ChangeEvent evt) {
      Handle handle = (Handle) evt.getSource();
      if (!handle.isActive()) {
        // stop listening once the handle is no longer active
        handle.removeChangeListener(this);
        // Checks again, since the event may come from a handle that has already been replaced.
        if (handle == activeHandle && !activeHandle.isActive()) {
          onHandleLost();
        }
      }
    }

  }

}
