package com.lorrerel.ui;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Adds borders around a component's present border, so spacing, etching and titles stack up in
 * the order they are added, the last one outermost.
 */
public class BorderUtils {
  /**
   * Holds only static helpers, so no instance is ever made.
   */
  private BorderUtils() {
  }

  /** Puts the border outside the component's present one. */
  public static void addBorder(JComponent component, Border border) {
    Border present = component.getBorder();
    // The new border goes outside and the present one inside. With no present border the new one
    // stands alone instead of wrapping null.
    component.setBorder(present == null ? border : new CompoundBorder(border, present));
  }

  public static void addEmptyBorder(JComponent component, int gap) {
    // The same gap on all four sides.
    addEmptyBorder(component, gap, gap, gap, gap);
  }

  public static void addEmptyBorder(JComponent component, int top, int left, int bottom, int right) {
    addBorder(component, BorderFactory.createEmptyBorder(top, left, bottom, right));
  }

  public static void addEtchedBorder(JComponent component) {
    addBorder(component, BorderFactory.createEtchedBorder());
  }

  public static void addLoweredBevelBorder(JComponent component) {
    addBorder(component, BorderFactory.createLoweredBevelBorder());
  }

  public static void addTitledBorder(JComponent component, String title) {
    addBorder(component, BorderFactory.createTitledBorder(title));
  }

  /** A thin line of the look's separator colour around each component. */
  public static void addLineBorder(JComponent[] components) {
    // Each component gets its own border, made in the look's colour at the time of the call.
    for (JComponent component : components)
      addBorder(component, BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground")));
  }

  /** Takes off the outermost border if it is of that kind. */
  public static void removeOuterBorder(JComponent component, Class<? extends Border> borderClass) {
    Border border = component.getBorder();
    // isInstance is false for null, so a component without a border is left as it is. Only the
    // outermost layer is checked, so a matching border further in stays.
    if (borderClass.isInstance(border))
      component.setBorder(null);
    else if (border instanceof CompoundBorder && borderClass.isInstance(((CompoundBorder) border).getOutsideBorder()))
      component.setBorder(((CompoundBorder) border).getInsideBorder());
  }
}
