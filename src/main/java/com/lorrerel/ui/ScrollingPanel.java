/*
 * Lets a panel sit in a scroll pane with its width kept equal to the viewport's, so only its
 * height scrolls.
 */
package com.lorrerel.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A panel that, in a scroll pane, takes the view's width and scrolls only up and down.
 */
public class ScrollingPanel extends JPanel implements Scrollable {
  private static final long serialVersionUID = 1L;

  public ScrollingPanel(LayoutManager layout) {
    super(layout);
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 16;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    // A page scroll moves 16 pixels less than the visible height, keeping a strip of overlap; a
    // 300-pixel view moves 284, and very small views still move 16.
    return Math.max(16, visibleRect.height - 16);
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }
}
