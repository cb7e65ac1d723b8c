/*
 * Lets a middle-button drag pan the view: the press stores the pointer and the view position, and
 * each drag sets the view position to the stored one minus the pointer's travel.
 * setHorizontalControl replaces the horizontal scroll bar with a row holding the control and a
 * second bar on the same model, and FooterLayout shrinks the viewport and vertical bar to make
 * room for that row at the bottom.
 */
package com.lorrerel.ui.drag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A scroll pane whose view can be dragged around with the middle mouse button, and which can hold
 * a control (such as a zoom slider) beside its horizontal scroll bar.
 */
public class PanningScrollPane extends JScrollPane {
  private static final long serialVersionUID = 1L;
  private Point mPanStart;
  private Point mViewStart;

  /** vsbPolicy and hsbPolicy as for JScrollPane. */
  public PanningScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    super(view, vsbPolicy, hsbPolicy);
    MouseAdapter panner = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isMiddleMouseButton(e)) {
          // Pane coordinates, because the view itself moves while panning, so a point in its
          // coordinates would shift with each step.
          mPanStart = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), PanningScrollPane.this);
          mViewStart = getViewport().getViewPosition();
        }
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (mPanStart == null)
          return;
        Point now = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), PanningScrollPane.this);
        JViewport viewport = getViewport();
        Rectangle limit = new Rectangle(viewport.getViewSize());
        // Clamped to the view's extent; for a 1000 wide view in a 400 wide viewport, a start x of
        // 100 and a 150 pixel move right give -50, so 0.
        int x = Math.max(0, Math.min(limit.width - viewport.getWidth(), mViewStart.x - (now.x - mPanStart.x)));
        int y = Math.max(0, Math.min(limit.height - viewport.getHeight(), mViewStart.y - (now.y - mPanStart.y)));
        viewport.setViewPosition(new Point(x, y));
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        // Any button's release ends the pan, so later drags do nothing until the next middle
        // press.
        mPanStart = null;
      }
    };
    view.addMouseListener(panner);
    view.addMouseMotionListener(panner);
  }

  /** Puts the control at the leading end of the horizontal scroll bar, sharing its row. */
  public void setHorizontalControl(JPanel control) {
    final JScrollBar bar = getHorizontalScrollBar();
    JPanel row = new JPanel(new BorderLayout());
    row.add(control, BorderLayout.LINE_START);
    row.add(new JScrollBar(JScrollBar.HORIZONTAL) {
      private static final long serialVersionUID = 1L;

      {
        // The shared model keeps this bar and the viewport's scrolling in step.
        setModel(bar.getModel());
      }
    }, BorderLayout.CENTER);
    setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
    setColumnFooter(row);
  }

  private void setColumnFooter(JPanel row) {
    setLayout(new FooterLayout(row));
    add(row);
  }

  /** The scroll pane's layout with the control row along the bottom. */
  private class FooterLayout extends javax.swing.ScrollPaneLayout {
    private static final long serialVersionUID = 1L;
    private final JPanel mRow;

    FooterLayout(JPanel row) {
      mRow = row;
    }

    @Override
    public void layoutContainer(java.awt.Container parent) {
      int height = mRow.getPreferredSize().height;
      java.awt.Insets insets = parent.getInsets();
      // The standard layout runs first; the viewport is then cut short by the row's height.
      super.layoutContainer(parent);
      Rectangle view = viewport.getBounds();
      viewport.setBounds(view.x, view.y, view.width, view.height - height);
      if (vsb != null && vsb.isVisible()) {
        Rectangle v = vsb.getBounds();
        vsb.setBounds(v.x, v.y, v.width, v.height - height);
      }
      // The row fills the inner width along the bottom edge.
      mRow.setBounds(insets.left, parent.getHeight() - insets.bottom - height, parent.getWidth() - insets.left - insets.right, height);
    }
  }
}
