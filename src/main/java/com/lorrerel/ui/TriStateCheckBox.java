package com.lorrerel.ui;

import java.awt.Graphics;

import javax.swing.JCheckBox;

/**
 * A check box that can also show that a setting is on for some of the selected items and off for
 * others. Clicking it from that state turns the setting on for all.
 */
public class TriStateCheckBox extends JCheckBox {
  private static final long serialVersionUID = 1L;

  public enum State {
    CHECKED, UNCHECKED, PARTIAL
  }

  private State mState = State.UNCHECKED;

  public TriStateCheckBox(String text) {
    super(text);
    // Any change of selection, such as a click from PARTIAL, drops the mixed state for plain
    // checked or unchecked.
    addItemListener(e -> mState = isSelected() ? State.CHECKED : State.UNCHECKED);
  }

  public void setState(State state) {
    setSelected(state == State.CHECKED);
    // Set after setSelected, because the item listener that call may fire would overwrite PARTIAL.
    mState = state;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (mState == State.PARTIAL) {
      // A dash over the box marks the mixed state.
      int size = getIcon() != null ? getIcon().getIconHeight() : 13;
      int y = getHeight() / 2;
      g.setColor(getForeground());
      g.fillRect(getInsets().left + size / 4, y - 1, size / 2, 2);
    }
  }
}
