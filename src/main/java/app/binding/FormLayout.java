package app.binding;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Lays out the rows of an option panel: a grid whose cells are given by GridConstraints.
 */
class FormLayout extends GridBagLayout {
  /** A new layout of the same kind, for a nested panel. */
  FormLayout createLayout() {
    return new FormLayout();
  }

  public void addLayoutComponent(Component comp, Object constraints) {
    if (constraints instanceof GridConstraints) {
      GridConstraints c = (GridConstraints) constraints;
      Insets i = c.insets;
      // A negative row becomes RELATIVE, below the row before. A fresh Insets keeps the layout
      // from sharing the one in the GridConstraints; no padding is added.
      constraints = new GridBagConstraints(c.column, c.row < 0 ? GridBagConstraints.RELATIVE : c.row,
          c.gridWidth, c.gridHeight, c.weightX, c.weightY, c.anchor, c.fill,
          new Insets(i.top, i.left, i.bottom, i.right), 0, 0);
    }
    super.addLayoutComponent(comp, constraints);
  }
}
