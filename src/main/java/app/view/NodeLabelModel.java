package app.view;

import app.geom.Dimension2;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.layout.Bounds;
import app.graph.layout.LayoutModel;
import app.graph.layout.NodeLayout;

/**
 * The base of the models that place a node label relative to its node. The model parameter
 * says which of the model's places the label takes.
 */
public abstract class NodeLabelModel implements LayoutModel {
  /** The parameter of a label newly given this model. */
  public abstract Object createModelParameter();

  /** A model of the same kind for a label with the given box and owner. */
  public abstract NodeLabelModel createFor(NodeBox labelBox, Figure owner);

  /** The upper left corner of a label of the given size at the place the parameter names. */
  public abstract Point3 computeLocation(Dimension2 labelSize, Bounds node, Object parameter);

  public Point3 place(NodeBox label, NodeLayout node, Object offset) {
    // Only the label's size is used, not its position; the offset is passed on as the model
    // parameter.
    return computeLocation(new Dimension2(label.width, label.height), node, offset);
  }
}
