/*
 * Checks, on the Swing event thread, that the zoom fraction can be set twice on a canvas inside a
 * laid-out panning scroll pane before any zoom slider exists. The last value set must be the one
 * read back.
 */
package com.lorrerel.ui.drag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ZoomableCanvasTest {
  @Test
  void zoomChangesWorkBeforeTheSliderIsMade() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      ZoomableCanvas canvas = new ZoomableCanvas() {};
      canvas.setUserSize(400, 300);
      PanningScrollPane pane = new PanningScrollPane(canvas, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      pane.setSize(200, 200);
      pane.doLayout();
      canvas.setZoomFraction(0.5);
      canvas.setZoomFraction(0.25);
      assertEquals(0.25, canvas.getZoomFraction());
    });
  }
}
