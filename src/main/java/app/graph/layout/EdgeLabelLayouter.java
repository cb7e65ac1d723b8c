package app.graph.layout;

import app.geom.NodeBox;
import app.geom.Point3;

/**
 * Where an edge label goes: gives the upper left corner of a label box of the given size for the
 * edge path, the boxes of its end nodes and the label's model parameter.
 */
public interface EdgeLabelLayouter {
  Point3 place(NodeBox label, EdgePath path, NodeLayout source, NodeLayout target, Object offset);

  /** The parameters of the places this model offers a label; by default only its current one. */
  default Object[] parameters(NodeBox label, EdgePath path, NodeLayout source, NodeLayout target,
      Object offset) {
    // A single choice, so a model that offers no other places keeps the label where it is.
    return new Object[] {offset};
  }
}
