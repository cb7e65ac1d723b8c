package app.view;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import app.geom.NodeBox;
import app.graph.model.Edge2;

/**
 * The label of an edge shape. Its model type says which places along the path it may take
 * (0 two positions, 1 centered, 2 six positions, 3 three positions, 4 free, 5 and 6 sliders),
 * its position which one it has: 10 head, 11 tail, 12 center, 13..18 the same beside the path
 * on the source or target side, 99 anywhere. Free labels keep their offset from the source point.
 */
public class TextShape extends LabelModelBase
    implements app.graph.layout.EdgeLabel, app.graph.layout.EdgeLabelLayouter {
  public static final byte HEAD = 10, TAIL = 11, CENTER = 12, SHEAD = 13, THEAD = 14,
      STAIL = 15, TTAIL = 16, SCENTR = 17, TCENTR = 18, ANYWHERE = 99;
  /**
   * This is indexed by model type 0 to 6; the first entry of each row is the fallback when a model
   * does not list the current position.
   */
  private static final byte[][] MODEL_POSITIONS = {
      {SHEAD, TTAIL}, {CENTER}, {SHEAD, THEAD, SCENTR, TCENTR, STAIL, TTAIL},
      {HEAD, CENTER, TAIL}, {ANYWHERE}, {CENTER}, {SCENTR, TCENTR}};
  private static final LabelModelSet DEFAULTS;

  static {
    Map hooks = new HashMap();
    hooks.put(LabelModelBase.Painter.class, LabelSizer.INSTANCE);
    hooks.put(LabelModelBase.BoundsProvider.class, LabelSizer.INSTANCE);
    hooks.put(LabelModelBase.Layout.class, new LabelModelBase.Layout() {
      public void calculateSize(LabelModelBase label, java.awt.font.FontRenderContext frc) {
        LabelSizer.INSTANCE.update(label, frc);
        // The size is reset to the measured minimum on every layout, so a label never keeps a
        // larger size.
        label.setSize(label.minWidth, label.minHeight);
      }

      public boolean contains(LabelModelBase label, double x, double y) {
        NodeBox b = label.getBoundingBox();
        // All four edges count as inside.
        return x >= b.x && y >= b.y && x <= b.x + b.width && y <= b.y + b.height;
      }
    });
    DEFAULTS = new LabelModelSet(hooks, null, null);
  }

  ShapeBase owner;
  private double distance = 2;
  private Object[] candidates;

  public TextShape() {
    this("");
  }

  public TextShape(String text) {
    // A new label is centered on its path.
    modelType = 1;
    position = CENTER;
    setLabelText(text);
  }

  LabelModelSet getDefaultHooks() {
    return DEFAULTS;
  }

  public ShapeBase getOwner() {
    return owner;
  }

  public Edge2 getEdge() {
    return owner != null ? owner.getEdge() : null;
  }

  public void setModelType(byte type) {
    // Out-of-range types are ignored, which keeps MODEL_POSITIONS indexing in bounds.
    if (type < 0 || type > 6) {
      return;
    }
    modelType = type;
    byte[] allowed = MODEL_POSITIONS[type];
    boolean ok = false;
    for (int i = 0; i < allowed.length; i++) {
      ok |= allowed[i] == position;
    }
    if (!ok) {
      position = allowed[0];
    }
    invalidateLabel();
  }

  public void setPosition(byte position) {
    // Only ANYWHERE changes the model; any other position is kept even if the current model does
    // not list it.
    if (position == ANYWHERE) {
      modelType = 4;
    }
    this.position = position;
    invalidateLabel();
  }

  public byte getPosition() {
    return position;
  }

  public void updateLayout() {
    if (owner == null || owner.getEdge() == null || position == ANYWHERE) {
      // Free or unattached labels keep their box; nothing is recomputed.
      dirty = false;
      return;
    }
    Point2D c = place(position);
    Point2D s = owner.getSourcePoint();
    // The place is stored relative to the source anchor, so the label follows the source node.
    setPosition(c.getX() - s.getX(), c.getY() - s.getY());
  }

  /** The upper left corner of the box for the given position, in world coordinates. */
  private Point2D place(byte pos) {
    double[] p = owner.pathPoint(share(pos));
    return corner(pos, p, getWidth(), getHeight());
  }

  private static double share(byte pos) {
    // Head positions sit at 85% of the route from the source, tail positions at 15%, and the rest
    // halfway.
    return pos == HEAD || pos == SHEAD || pos == THEAD ? 0.85
        : pos == TAIL || pos == STAIL || pos == TTAIL ? 0.15 : 0.5;
  }

  private Point2D corner(byte pos, double[] p, double w, double h) {
    double side = pos == SHEAD || pos == STAIL || pos == SCENTR ? -1
        : pos == THEAD || pos == TTAIL || pos == TCENTR ? 1 : 0;
    // p[2], p[3] is the unit direction of the path there; the normal points to its right.
    double nx = -p[3], ny = p[2];
    // The box is pushed beside the path by half its extent along the normal plus distance. On a
    // path along +x the normal is (0,1), so a 40 by 10 box at SHEAD moves 5 + 2 = 7 toward
    // negative y.
    double off = side * (Math.abs(nx) * w / 2 + Math.abs(ny) * h / 2 + distance);
    // Half the size is subtracted because the caller wants the upper left corner, not the center.
    return new Point2D.Double(p[0] + nx * off - w / 2, p[1] + ny * off - h / 2);
  }

  public NodeBox getBoundingBox() {
    double w = getWidth(), h = getHeight();
    if (owner == null || owner.getEdge() == null) {
      // Without an edge, the stored box coordinates are taken as world coordinates.
      return new NodeBox(boxX, boxY, w, h);
    }
    Point2D s = owner.getSourcePoint();
    return new NodeBox(s.getX() + getOffsetX(), s.getY() + getOffsetY(), w, h);
  }

  /** Forgets the places found by earlier calls of findLabelAt. */
  public void resetLabelSearch() {
    candidates = null;
  }

  /**
   * The position of the label's model whose box lies nearest to the given upper left corner,
   * or for free labels the corner itself as offset from the source point.
   */
  public Object findLabelAt(double x, double y) {
    if (owner == null || owner.getEdge() == null) {
      return null;
    }
    if (modelType == 4) {
      Point2D s = owner.getSourcePoint();
      return new Point2D.Double(x - s.getX(), y - s.getY());
    }
    // The candidates are cached, so after the model type changes resetLabelSearch is needed or the
    // old model's positions are searched.
    if (candidates == null) {
      byte[] allowed = MODEL_POSITIONS[modelType];
      candidates = new Object[allowed.length];
      for (int i = 0; i < allowed.length; i++) {
        candidates[i] = Byte.valueOf(allowed[i]);
      }
    }
    Object best = null;
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i < candidates.length; i++) {
      Point2D p = place(((Byte) candidates[i]).byteValue());
      // The squared distance is enough for picking the nearest.
      double d = p.distanceSq(x, y);
      if (d < bestDist) {
        bestDist = d;
        best = candidates[i];
      }
    }
    return best;
  }

  /** Puts the label at a place found by findLabelAt. */
  public void setLabel(Object place) {
    if (place instanceof Byte) {
      setPosition(((Byte) place).byteValue());
    } else {
      Point2D p = (Point2D) place;
      // The model and position are set directly, and the point becomes the offset from the source
      // point.
      position = ANYWHERE;
      modelType = 4;
      setPosition(p.getX(), p.getY());
    }
  }

  public NodeBox box() {
    return getBoundingBox();
  }

  public app.graph.layout.EdgeLabelLayouter layouter() {
    return this;
  }

  /** The position (a Byte), or for free labels the offset from the source point. */
  public Object offset() {
    return position == ANYWHERE ? new Point2D.Double(boxX, boxY) : Byte.valueOf(position);
  }

  public void setOffset(Object offset) {
    setLabel(offset);
  }

  /** Places a label box of this label's model on a layout path. */
  public app.geom.Point3 place(NodeBox label, app.graph.layout.EdgePath path,
      app.graph.layout.NodeLayout source, app.graph.layout.NodeLayout target, Object offset) {
    java.util.ArrayList pts = new java.util.ArrayList();
    // The anchor is the node center plus the path's start offset, as getSourcePoint computes it
    // from the figure.
    Point2D s = new Point2D.Double(source.getX() + source.getWidth() / 2 + path.start().x,
        source.getY() + source.getHeight() / 2 + path.start().y);
    pts.add(s);
    for (int i = 0; i < path.size(); i++) {
      pts.add(new Point2D.Double(path.pointAt(i).x, path.pointAt(i).y));
    }
    pts.add(new Point2D.Double(target.getX() + target.getWidth() / 2 + path.end().x,
        target.getY() + target.getHeight() / 2 + path.end().y));
    if (!(offset instanceof Byte)) {
      Point2D o = (Point2D) offset;
      return new app.geom.Point3(s.getX() + o.getX(), s.getY() + o.getY());
    }
    byte pos = ((Byte) offset).byteValue();
    Point2D c = corner(pos, ShapeBase.pointOn(pts, share(pos)), label.width, label.height);
    return new app.geom.Point3(c.getX(), c.getY());
  }

  /** The positions of this label's model; for free labels the six beside the path, as offsets. */
  public Object[] parameters(NodeBox label, app.graph.layout.EdgePath path,
      app.graph.layout.NodeLayout source, app.graph.layout.NodeLayout target, Object offset) {
    // Free labels offer the six side positions, turned into offsets so setLabel treats them as
    // free points.
    byte[] allowed = MODEL_POSITIONS[modelType == 4 ? 2 : modelType];
    // A zero offset yields the source anchor itself, which the other places are measured from.
    app.geom.Point3 s = place(label, path, source, target, new Point2D.Double());
    Object[] p = new Object[allowed.length];
    for (int i = 0; i < allowed.length; i++) {
      Object pos = Byte.valueOf(allowed[i]);
      app.geom.Point3 c = place(label, path, source, target, pos);
      p[i] = modelType == 4 ? new Point2D.Double(c.x - s.x, c.y - s.y) : pos;
    }
    return p;
  }

  public Object clone() {
    TextShape t = new TextShape();
    t.copyFrom(this);
    return t;
  }
}
