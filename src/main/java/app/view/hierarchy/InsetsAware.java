package app.view.hierarchy;

import java.awt.Insets;

/**
 * A node figure with a border inside which the children of a group are placed.
 */
public interface InsetsAware {
  /**
   * Gives the space to keep on each side between the figure's edge and the children of its group.
   */
  void setInsets(Insets insets);
}
