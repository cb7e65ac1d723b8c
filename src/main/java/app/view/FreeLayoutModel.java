package app.view;

import app.geom.Dimension2;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.layout.Bounds;
import app.graph.layout.NodeLayout;

/**
 * Places a node label anywhere: its parameter is the offset of the label's upper left corner
 * from the node's.
 */
public class FreeLayoutModel extends NodeLabelModel {
  /** The parameter of a free label. */
  public static class Offset {
    double x;
    double y;

    public Offset(double x, double y) {
      this.x = x;
      this.y = y;
    }

    public void setOffset(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }

  private double x;
  private double y;
  /**
   * The parameter made last; setPosition moves it too, so a label holding it follows.
   */
  private Offset current;

  /** Sets the offset of the parameter made last, and the one a new parameter starts with. */
  public void setPosition(double x, double y) {
    this.x = x;
    this.y = y;
    if (current != null) {
      current.setOffset(x, y);
    }
  }

  public Object createModelParameter() {
    current = new Offset(x, y);
    return current;
  }

  public NodeLabelModel createFor(NodeBox labelBox, Figure owner) {
    FreeLayoutModel m = new FreeLayoutModel();
    // The new model starts at the label's present offset from the owner's corner.
    m.setPosition(labelBox.x - owner.getX(), labelBox.y - owner.getY());
    return m;
  }

  /** The eight places around the node, as offsets from its corner. */
  public Object[] parameters(NodeBox label, NodeLayout node, Object offset) {
    // The eight outside places, 4 away, turned into offsets from the node's corner.
    DiscreteLayoutModel around = new DiscreteLayoutModel(0xFF, 4);
    Object[] p = around.parameters(label, node, offset);
    for (int i = 0; i < p.length; i++) {
      Point3 c = around.place(label, node, p[i]);
      p[i] = new Offset(c.x - node.getX(), c.y - node.getY());
    }
    return p;
  }

  public Point3 computeLocation(Dimension2 size, Bounds node, Object parameter) {
    // A parameter of another kind uses this model's own position.
    Offset o = parameter instanceof Offset ? (Offset) parameter : new Offset(x, y);
    return new Point3(node.getX() + o.x, node.getY() + o.y);
  }
}
