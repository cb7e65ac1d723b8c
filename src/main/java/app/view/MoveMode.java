/*
 * Resizes a node by dragging a resize handle of its figure. A press finds the first selected node
 * with a handle under the pointer. Drags then move the sides tied to that handle to the
 * grid-snapped pointer, while the opposite sides stay. A release ends the mode. The figure field
 * carries the press result to the drags, and a null figure makes drags do nothing.
 */
package app.view;

import java.awt.Cursor;

import app.graph.model.NodeCursor;

/**
 * Resizes a selected node by the handle pressed: the handle follows the pointer, the opposite
 * side stays.
 */
public class MoveMode extends MouseTool {
  private Figure figure;
  private byte handle = Figure.HANDLE_NONE;

  /** The resize cursor for a handle of a figure. */
  public static Cursor cursorForHandle(byte handle) {
    switch (handle) {
      case Figure.HANDLE_NW: return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
      case Figure.HANDLE_N: return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
      case Figure.HANDLE_NE: return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
      case Figure.HANDLE_W: return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      case Figure.HANDLE_E: return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      case Figure.HANDLE_SW: return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
      case Figure.HANDLE_S: return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      case Figure.HANDLE_SE: return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
      default: return Cursor.getDefaultCursor();
    }
  }

  public void mousePressed(double x, double y) {
    // the realizers are handed to the change listener before they are resized, so the resize can
    // be undone
    getGraph().refreshSelectionState();
    double wx = toWorldX(x), wy = toWorldY(y);
    figure = null;
    // The figure == null condition stops the walk at the first selected node that has a handle
    // under the point.
    for (NodeCursor nc = getGraph().getSelectedNodes(); nc.ok() && figure == null; nc.next()) {
      Figure f = getGraph().getNodeRealizer(nc.node());
      if (f.getHandleAt(wx, wy) != Figure.HANDLE_NONE) {
        figure = f;
        handle = f.getHandleAt(wx, wy);
      }
    }
    if (figure == null) {
      // With no handle under the press the mode stops at once, and a parent mode that ran it gets
      // the events back.
      stop();
    }
  }

  public void mouseDragged(double x, double y) {
    if (figure == null) {
      return;
    }
    double wx = snapX(toWorldX(x)), wy = snapY(toWorldY(y));
    double x0 = figure.getX(), y0 = figure.getY();
    double x1 = x0 + figure.getWidth(), y1 = y0 + figure.getHeight();
    // Each moved side is clamped by its opposite side, so the box can shrink to zero but never
    // flip. For example, with x = 10 and width 50, dragging a west handle to 80 gives x0 = min(80,
    // 60) = 60 and width 0.
    if (handle == Figure.HANDLE_NW || handle == Figure.HANDLE_W || handle == Figure.HANDLE_SW) {
      x0 = Math.min(wx, x1);
    }
    if (handle == Figure.HANDLE_NE || handle == Figure.HANDLE_E || handle == Figure.HANDLE_SE) {
      x1 = Math.max(wx, x0);
    }
    if (handle == Figure.HANDLE_NW || handle == Figure.HANDLE_N || handle == Figure.HANDLE_NE) {
      y0 = Math.min(wy, y1);
    }
    if (handle == Figure.HANDLE_SW || handle == Figure.HANDLE_S || handle == Figure.HANDLE_SE) {
      y1 = Math.max(wy, y0);
    }
    figure.setBounds(x0, y0, x1 - x0, y1 - y0);
    getGraph().updateAllViews();
  }

  public void mouseReleased(double x, double y) {
    // Clearing the figure makes any later drag return at once.
    figure = null;
    stop();
  }
}
