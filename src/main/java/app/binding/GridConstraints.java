package app.binding;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Where a component goes in a {@link FormLayout}: its cell, span, weights, fill and anchor,
 * with the codes of GridBagConstraints. A row of -1 puts it below the last row.
 */
class GridConstraints {
  int row;
  int column;
  int gridWidth = 1;
  int gridHeight = 1;
  double weightX;
  double weightY;
  int anchor = GridBagConstraints.CENTER;
  /**
   * 0 is GridBagConstraints.NONE, so cells are not filled unless set.
   */
  int fill;
  /**
   * Each instance has its own Insets.
   */
  Insets insets = new Insets(0, 0, 0, 0);
}
