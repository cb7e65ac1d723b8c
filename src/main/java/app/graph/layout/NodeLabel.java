package app.graph.layout;

import app.geom.NodeBox;

/**
 * A label of a node in a layout: its box, its model and its model parameter.
 */
public interface NodeLabel {
  NodeBox box();

  LayoutModel layoutModel();

  Object offset();

  /**
   * Sets the model parameter that the label's model places it by.
   */
  void setOffset(Object offset);
}
