/*
 * Shows heap use as a bar filled to the share of used memory over the most the JVM may grow to,
 * with the figures in megabytes as the tool tip. A Swing timer started in addNotify and stopped in
 * removeNotify updates the tool tip and repaints, so it runs only while the meter is displayable.
 */
package com.lorrerel.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A small bar showing how much of the memory the program may use is in use, refreshed every so
 * many seconds while it is shown.
 */
public class MemoryMeter extends JComponent {
  private static final long serialVersionUID = 1L;
  private static final long MB = 1024 * 1024;
  private final Timer mTimer;

  public MemoryMeter(int updateSeconds) {
    mTimer = new Timer(updateSeconds * 1000, e -> {
      Runtime runtime = Runtime.getRuntime();
      // Integer division rounds down, so 150.7 MB shows as 150.
      setToolTipText((runtime.totalMemory() - runtime.freeMemory()) / MB + " / " + runtime.maxMemory() / MB + " MB");
      repaint();
    });
    setPreferredSize(new Dimension(60, 14));
  }

  @Override
  public void addNotify() {
    super.addNotify();
    mTimer.start();
  }

  @Override
  public void removeNotify() {
    mTimer.stop();
    super.removeNotify();
  }

  @Override
  protected void paintComponent(Graphics g) {
    Runtime runtime = Runtime.getRuntime();
    double used = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
    // One is subtracted so the outline stays inside the component.
    int width = getWidth() - 1;
    int height = getHeight() - 1;
    g.setColor(UIManager.getColor("ProgressBar.foreground"));
    // A width of 59 at half use fills 29 pixels.
    g.fillRect(0, 0, (int) (width * used), height);
    g.setColor(UIManager.getColor("controlDkShadow"));
    g.drawRect(0, 0, width, height);
  }
}
