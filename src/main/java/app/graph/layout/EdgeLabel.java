package app.graph.layout;

import app.geom.NodeBox;

/**
 * A label of an edge in a layout: its box, its model and its model parameter.
 */
public interface EdgeLabel {
  NodeBox box();

  EdgeLabelLayouter layouter();

  Object offset();

  /**
   * Sets the model parameter that the label's model places it by.
   */
  void setOffset(Object offset);
}
