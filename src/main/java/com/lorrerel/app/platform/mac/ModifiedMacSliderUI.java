package com.lorrerel.app.platform.mac;

import java.awt.Dimension;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider look for macOS whose thumb is a little smaller than the basic one, to sit in the
 * small controls of the window's tool bar.
 */
public class ModifiedMacSliderUI extends BasicSliderUI {
  public ModifiedMacSliderUI(JSlider slider) {
    super(slider);
  }

  @Override
  protected Dimension getThumbSize() {
    Dimension size = super.getThumbSize();
    // Integer arithmetic truncates: an 11 by 11 thumb becomes 8 by 8.
    return new Dimension(size.width * 3 / 4, size.height * 3 / 4);
  }
}
