package app.view;

import app.geom.Dimension2;
import app.geom.NodeBox;
import app.geom.Point3;
import app.graph.layout.Bounds;
import app.graph.layout.NodeLayout;

/**
 * Places a node label at one of a set of fixed places, each named by one bit (an Integer
 * parameter): outside the node 1 north, 2 north-west, 4 north-east, 8 east, 16 west, 32 south,
 * 64 south-west, 128 south-east; inside from 256 on center, bottom, top, left, right, top left,
 * top right, bottom left, bottom right. The mask says which places the model offers.
 */
public class DiscreteLayoutModel extends NodeLabelModel {
  private final int mask;
  private double distance;

  public DiscreteLayoutModel(int mask, double distance) {
    this.mask = mask;
    this.distance = distance;
  }

  public void setDistance(double d) {
    distance = d;
  }

  /**
   * A parameter must be exactly one bit, and one the mask offers; 3, for instance, names two
   * places and is refused.
   */
  public boolean accepts(Object parameter) {
    return parameter instanceof Integer && (((Integer) parameter).intValue() & mask) != 0
        && Integer.bitCount(((Integer) parameter).intValue()) == 1;
  }

  public Object createModelParameter() {
    // The lowest offered bit: a mask of 48 gives 16, west.
    return Integer.valueOf(Integer.lowestOneBit(mask));
  }

  public NodeLabelModel createFor(NodeBox labelBox, Figure owner) {
    return new DiscreteLayoutModel(mask, distance);
  }

  /** The bits of the places the mask offers. */
  public Object[] parameters(NodeBox label, NodeLayout node, Object offset) {
    Object[] p = new Object[Integer.bitCount(mask)];
    // m &= m - 1 clears the lowest set bit, so the places come out one per set bit, in rising
    // order.
    for (int i = 0, m = mask; m != 0; m &= m - 1) {
      p[i++] = Integer.valueOf(Integer.lowestOneBit(m));
    }
    return p;
  }

  public Point3 computeLocation(Dimension2 size, Bounds node, Object parameter) {
    double w = size.width(), h = size.height(), d = distance;
    double x = node.getX(), y = node.getY(), nw = node.getWidth(), nh = node.getHeight();
    // cx, cy center the label on the node; left, right, top and bottom put it outside, d off the
    // border, and inner places sit d inside it.
    double cx = x + (nw - w) / 2, cy = y + (nh - h) / 2;
    double left = x - w - d, right = x + nw + d, top = y - h - d, bottom = y + nh + d;
    // A parameter that is not an Integer falls back to 256, the center.
    int bit = parameter instanceof Integer ? ((Integer) parameter).intValue() : 1 << 8;
    switch (bit) {
      case 1: return new Point3(cx, top);
      case 1 << 1: return new Point3(left, top);
      case 1 << 2: return new Point3(right, top);
      case 1 << 3: return new Point3(right, cy);
      case 1 << 4: return new Point3(left, cy);
      case 1 << 5: return new Point3(cx, bottom);
      case 1 << 6: return new Point3(left, bottom);
      case 1 << 7: return new Point3(right, bottom);
      case 1 << 9: return new Point3(cx, y + nh - h - d);
      case 1 << 10: return new Point3(cx, y + d);
      case 1 << 11: return new Point3(x + d, cy);
      case 1 << 12: return new Point3(x + nw - w - d, cy);
      case 1 << 13: return new Point3(x + d, y + d);
      case 1 << 14: return new Point3(x + nw - w - d, y + d);
      case 1 << 15: return new Point3(x + d, y + nh - h - d);
      case 1 << 16: return new Point3(x + nw - w - d, y + nh - h - d);
      // 256 (center) and any bit not listed land here, centered on the node.
      default: return new Point3(cx, cy);
    }
  }
}
