package app.graph.layout;

import app.geom.NodeBox;
import app.geom.Point3;

/**
 * Where a node label goes: gives the upper left corner of a label box of the given size for the
 * node box and the label's model parameter.
 */
public interface LayoutModel {
  Point3 place(NodeBox label, NodeLayout node, Object offset);

  /** The parameters of the places this model offers a label; by default only its current one. */
  default Object[] parameters(NodeBox label, NodeLayout node, Object offset) {
    // Only the current parameter, so such a model offers no other place.
    return new Object[] {offset};
  }
}
