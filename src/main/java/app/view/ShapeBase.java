package app.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import app.graph.model.Edge2;
import app.graph.model.ListNode;
import app.io.FormatException;

/**
 * The look of an edge: its bends, ports, stroke, color, arrows and labels. The path from the
 * source port through the bends to the target port is built by the subclass (buildPath) and
 * kept until the shape is invalidated.
 */
public abstract class ShapeBase extends app.graph.layout.EdgePath {
  protected SelectionList bends = new SelectionList();
  protected GeneralPath path = new GeneralPath();
  /**
   * This stays null until updatePath runs with an edge in a graph; until then growBounds adds
   * nothing.
   */
  Rectangle2D.Float bounds;
  /**
   * This starts true, so the first getPath builds the path.
   */
  private boolean dirty = true;
  private Edge2 edge;
  private final ArrayList labels = new ArrayList(1);
  private boolean visible = true;
  private PointProvider sourceProvider = new PointProvider();
  private PointProvider targetProvider = new PointProvider();
  private StrokeStyle strokeStyle = StrokeStyle.SOLID_1;
  private Color fillColor = Color.black;
  private ArrowType sourceArrow = ArrowType.NONE;
  private ArrowType targetArrow = ArrowType.NONE;
  private boolean reversedPathRendering;
  private boolean selected;
  private byte layer;
  private int extraSegments;
  /**
   * buildPath fills these and paintArrow reuses them for the arrow tips; they are current only
   * after updatePath.
   */
  private final Point2D.Double sourceBoundary = new Point2D.Double();
  private final Point2D.Double targetBoundary = new Point2D.Double();

  public ShapeBase() {
  }

  /** Copies the look, bends, ports and labels of the given shape. */
  public ShapeBase(ShapeBase s) {
    // The edge, selection and visibility are not copied; the copy starts visible and unselected.
    strokeStyle = s.strokeStyle;
    fillColor = s.fillColor;
    sourceArrow = s.sourceArrow;
    targetArrow = s.targetArrow;
    reversedPathRendering = s.reversedPathRendering;
    layer = s.layer;
    extraSegments = s.extraSegments;
    // Ports are copied rather than shared, so moving one shape's port leaves the other alone; the
    // setter also makes this shape their owner.
    setSourceProvider(s.sourceProvider.copy());
    setTargetProvider(s.targetProvider.copy());
    for (BendCursor bc = s.bendCursor(); bc.ok(); bc.next()) {
      // The new bends belong to this shape; only their coordinates come from the other one.
      bends.addLast(new Bend(this, bc.bend().getX(), bc.bend().getY()));
    }
    for (int i = 0; i < s.labelCount(); i++) {
      // Labels are cloned, and addLabel makes this shape their owner.
      addLabel((TextShape) s.getLabel(i).clone());
    }
  }

  public ShapeBase copy() {
    return cloneShape(this);
  }

  /** A new shape of this kind with the look of the given one. */
  public abstract ShapeBase cloneShape(ShapeBase s);

  /** Builds the path between the two boundary points and returns the state of its ends. */
  protected abstract byte buildPath(Point2D start, Point2D end);

  public abstract Bend insertPoint(double x, double y, Bend neighbour, int where);

  public abstract Bend removePoint(Bend b);

  // ---- the edge

  public void setEdge(Edge2 e) {
    edge = e;
    invalidate();
  }

  public Edge2 getEdge() {
    return edge;
  }

  public RealizedGraph getOwnerGraph() {
    // An edge must be set first; with none this dereferences null.
    return (RealizedGraph) edge.getGraph();
  }

  public Figure getSourceFigure() {
    return getOwnerGraph().getNodeRealizer(edge.source());
  }

  public Figure getTargetFigure() {
    return getOwnerGraph().getNodeRealizer(edge.target());
  }

  public PointProvider getSourceProvider() {
    return sourceProvider;
  }

  public PointProvider getTargetProvider() {
    return targetProvider;
  }

  public void setSourceProvider(PointProvider p) {
    sourceProvider = p;
    // With this shape as owner, setOffsets on the port invalidates this path.
    p.owner = this;
    invalidate();
  }

  public void setTargetProvider(PointProvider p) {
    targetProvider = p;
    p.owner = this;
    invalidate();
  }

  /** The source anchor in world coordinates. */
  public Point2D getSourcePoint() {
    Figure f = getSourceFigure();
    return new Point2D.Double(sourceProvider.getAnchorX(f), sourceProvider.getAnchorY(f));
  }

  public Point2D getTargetPoint() {
    Figure f = getTargetFigure();
    return new Point2D.Double(targetProvider.getAnchorX(f), targetProvider.getAnchorY(f));
  }

  // ---- path

  /** Marks the path and bounds as out of date. */
  public void invalidate() {
    // Only the flag is set; the path is rebuilt on the next getPath or growBounds. Labels are
    // marked too, because their place depends on the path.
    dirty = true;
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).invalidateLabel();
    }
  }

  public boolean isDirty() {
    return dirty;
  }

  /** Builds the path and bounds again. */
  public void updatePath() {
    // The flag is cleared first because computeBounds calls getPath, which would otherwise call
    // updatePath again.
    dirty = false;
    // Without an edge in a graph the ends cannot be found, so the path is emptied and bounds keep
    // their old value.
    if (edge == null || edge.getGraph() == null) {
      path.reset();
      return;
    }
    buildPath(sourceBoundary, targetBoundary);
    // An existing bounds rectangle is reused rather than replaced.
    bounds = computeBounds(bounds);
  }

  public GeneralPath getPath() {
    if (isDirty()) {
      updatePath();
    }
    return path;
  }

  public void appendPath(PathSink b) {
    b.append(getPath().getPathIterator(null));
  }

  /**
   * The point at the given share (0 to 1) of the length of the straight route from the source
   * anchor through the bends to the target anchor: x, y and the unit direction there.
   */
  public double[] pathPoint(double t) {
    ArrayList pts = new ArrayList();
    pts.add(getSourcePoint());
    for (BendCursor bc = bendCursor(); bc.ok(); bc.next()) {
      pts.add(new Point2D.Double(bc.bend().getX(), bc.bend().getY()));
    }
    pts.add(getTargetPoint());
    return pointOn(pts, t);
  }

  /** The point at the given share of the length of the polyline through the points. */
  static double[] pointOn(java.util.List pts, double t) {
    // t is meant to be 0 to 1. For example, points (0,0), (10,0), (10,10) and t = 0.75 give total
    // 20 and goal 15, which leaves 5 on the second segment and yields (10,5) with direction (0,1).
    double total = 0;
    for (int i = 1; i < pts.size(); i++) {
      total += ((Point2D) pts.get(i - 1)).distance((Point2D) pts.get(i));
    }
    double goal = total * t;
    for (int i = 1; i < pts.size(); i++) {
      Point2D a = (Point2D) pts.get(i - 1), b = (Point2D) pts.get(i);
      double d = a.distance(b);
      // The last segment takes any remainder, so t above 1 stops at the final point.
      if (goal <= d || i == pts.size() - 1) {
        // A zero-length segment gives its start point and direction (1,0).
        double f = d == 0 ? 0 : Math.min(1, goal / d);
        double ux = d == 0 ? 1 : (b.getX() - a.getX()) / d, uy = d == 0 ? 0 : (b.getY() - a.getY()) / d;
        return new double[] {a.getX() + (b.getX() - a.getX()) * f, a.getY() + (b.getY() - a.getY()) * f, ux, uy};
      }
      goal -= d;
    }
    // This is reached only with fewer than two points; an empty list throws here.
    Point2D a = (Point2D) pts.get(0);
    return new double[] {a.getX(), a.getY(), 1, 0};
  }

  /** The segment hit at (x,y), counted from 1 at the source; 0 if none. */
  public int hitSegment(double x, double y) {
    // A 6 by 6 box test on the built path comes first; a miss returns 0 without measuring
    // segments.
    if (!getPath().intersects(x - 3, y - 3, 6, 6)) {
      return 0;
    }
    ArrayList pts = new ArrayList();
    pts.add(getSourcePoint());
    for (BendCursor bc = bendCursor(); bc.ok(); bc.next()) {
      pts.add(new Point2D.Double(bc.bend().getX(), bc.bend().getY()));
    }
    pts.add(getTargetPoint());
    // Segments are measured on the straight route through the anchors even when the drawn path
    // curves; segment i runs from point i-1 to point i.
    int best = 1;
    double bestDist = Double.MAX_VALUE;
    for (int i = 1; i < pts.size(); i++) {
      Point2D a = (Point2D) pts.get(i - 1), b = (Point2D) pts.get(i);
      double d = Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y);
      if (d < bestDist) {
        bestDist = d;
        best = i;
      }
    }
    return best;
  }

  Rectangle2D.Float computeBounds(Rectangle2D.Float b) {
    // The anchors are added because the built path is clipped at the figures and need not reach
    // them.
    Rectangle2D r = getPath().getBounds2D();
    r.add(getSourcePoint());
    r.add(getTargetPoint());
    if (b == null) {
      b = new Rectangle2D.Float();
    }
    b.setRect(r);
    return b;
  }

  public void growBounds(Rectangle2D r) {
    if (isDirty()) {
      updatePath();
    }
    Rectangle2D.Float b = bounds;
    if (b == null) {
      return;
    }
    // A negative width means nothing was collected yet, so the bounds are taken as they are
    // instead of merged.
    if (r.getWidth() < 0) {
      r.setRect(b);
    } else {
      r.add(b);
    }
    for (int i = 0; i < labelCount(); i++) {
      TextShape l = getLabel(i);
      // Hidden or empty labels do not grow the bounds; intersects below still tests every label.
      if (l.isVisible() && l.getText().length() > 0) {
        app.geom.NodeBox box = l.getBoundingBox();
        r.add(new Rectangle2D.Double(box.x, box.y, box.width, box.height));
      }
    }
  }

  public boolean intersects(Rectangle2D r, boolean withLabels) {
    if (getPath().intersects(r)) {
      return true;
    }
    if (withLabels) {
      for (int i = 0; i < labelCount(); i++) {
        app.geom.NodeBox box = getLabel(i).getBoundingBox();
        if (r.intersects(box.x, box.y, box.width, box.height)) {
          return true;
        }
      }
    }
    return false;
  }

  // ---- bends

  public int bendCount() {
    return bends.size();
  }

  public BendCursor bendCursor() {
    return bends.toCursor();
  }

  public Bend getControlPoint(int i) {
    return (Bend) bends.valueAt(i);
  }

  /** The bend at the point, or null. */
  public Bend findBend(double x, double y) {
    for (BendCursor bc = bendCursor(); bc.ok(); bc.next()) {
      if (bc.bend().intersects(x - 3, y - 3, 6, 6)) {
        return bc.bend();
      }
    }
    return null;
  }

  /** Appends a bend before the target. */
  public Bend addBend(double x, double y) {
    // The new bend goes after the current last bend, or with a null neighbour when there are none;
    // the 0 goes to the subclass unchanged.
    return insertPoint(x, y, bends.size() > 0 ? (Bend) bends.getLast() : null, 0);
  }

  /** The number of bends the shape keeps at least. */
  public int minBendCount() {
    return 0;
  }

  /** Moves the last bend to the point and returns it, or returns null if there is none. */
  public Bend moveLastBend(double x, double y) {
    if (bends.size() == 0) {
      return null;
    }
    Bend b = (Bend) bends.getLast();
    b.moveTo(x, y);
    return b;
  }

  public void clearBends() {
    bends.clear();
    invalidate();
  }

  public int getExtraSegments() {
    return extraSegments;
  }

  public void setExtraSegments(int n) {
    extraSegments = n;
    invalidate();
  }

  // ---- the path as the layout sees it: the bends, and the ports relative to the node centers

  public int size() {
    // The layout sees only the bends; the ports come through start and end as offsets from the
    // node centers.
    return bendCount();
  }

  public app.geom.Point3 pointAt(int index) {
    Bend b = getControlPoint(index);
    return new app.geom.Point3(b.getX(), b.getY());
  }

  public void addPoint(double x, double y) {
    addBend(x, y);
  }

  public void setPoint(int index, double x, double y) {
    getControlPoint(index).moveTo(x, y);
  }

  public void clear() {
    clearBends();
  }

  public app.geom.Point3 start() {
    // This is an offset from the source figure's center, not a world point.
    return new app.geom.Point3(sourceProvider.getX(), sourceProvider.getY());
  }

  public void setStart(app.geom.Point3 p) {
    sourceProvider.setOffsets(p.x, p.y);
    invalidate();
  }

  public app.geom.Point3 end() {
    return new app.geom.Point3(targetProvider.getX(), targetProvider.getY());
  }

  public void setEnd(app.geom.Point3 p) {
    targetProvider.setOffsets(p.x, p.y);
    invalidate();
  }

  // ---- labels

  public int labelCount() {
    return labels.size();
  }

  public TextShape getLabel(int i) {
    return (TextShape) labels.get(i);
  }

  public void addLabel(TextShape l) {
    labels.add(l);
    // The owner lets the label find its edge and the source point its offset is measured from.
    l.owner = this;
    l.invalidateLabel();
  }

  public void removeLabel(TextShape l) {
    labels.remove(l);
    // A removed label falls back to its own stored box instead of the path.
    l.owner = null;
  }

  /** Sets the text of the first label, adding one if there is none. */
  public void setText(String text) {
    if (labels.isEmpty()) {
      addLabel(new TextShape());
    }
    getLabel(0).setLabelText(text);
  }

  public String getText() {
    // With no label the text is empty rather than null.
    return labels.isEmpty() ? "" : getLabel(0).getText();
  }

  // ---- look

  public StrokeStyle getStrokeStyle() {
    return strokeStyle;
  }

  public void setStrokeStyle(StrokeStyle s) {
    strokeStyle = s;
    invalidate();
  }

  public BasicStroke getStroke() {
    // StrokeStyle is itself a BasicStroke, so the style is returned as is.
    return strokeStyle;
  }

  /** The stroke unit that scales the arrows: the line width, damped above 1. */
  public double getUnit() {
    double w = strokeStyle.getLineWidth();
    // Width 1 gives 1, 9 gives 2 and 17 gives 3; widths below 1 give 1.
    return w <= 1 ? 1 : 1 + (w - 1) / 8;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color c) {
    // Color does not change the path or bounds, so no invalidate is needed.
    fillColor = c;
  }

  public ArrowType getSourceArrow() {
    return sourceArrow;
  }

  public void setSourceArrow(ArrowType a) {
    sourceArrow = a;
    invalidate();
  }

  public ArrowType getTargetArrow() {
    return targetArrow;
  }

  public void setTargetArrow(ArrowType a) {
    targetArrow = a;
    invalidate();
  }

  public boolean isReversedPathRendering() {
    return reversedPathRendering;
  }

  public void setReversedPathRendering(boolean b) {
    reversedPathRendering = b;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean s) {
    selected = s;
  }

  public byte getLayer() {
    return layer;
  }

  public void setLayer(byte l) {
    layer = l;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean v) {
    visible = v;
  }

  // ---- painting

  public void paint(Graphics2D g) {
    if (!visible) {
      return;
    }
    // The path is built first so the boundary points the arrows use are current.
    GeneralPath p = getPath();
    g.setColor(selected ? Figure.getSelectedColor() : fillColor);
    g.setStroke(strokeStyle);
    g.draw(p);
    // Arrows get a thin solid stroke, so dashes and width do not distort them; getUnit scales them
    // instead.
    g.setStroke(StrokeStyle.SOLID_1);
    paintArrow(g, p, targetArrow, false);
    paintArrow(g, p, sourceArrow, true);
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).paint(g);
    }
  }

  /** Paints a small square at each bend. */
  public void paintBends(Graphics2D g) {
    g.setColor(Figure.getHandleColor());
    for (BendCursor bc = bendCursor(); bc.ok(); bc.next()) {
      g.fill(new Rectangle2D.Double(bc.bend().getX() - 2, bc.bend().getY() - 2, 5, 5));
    }
  }

  private void paintArrow(Graphics2D g, GeneralPath p, ArrowType a, boolean atStart) {
    if (a == ArrowType.NONE) {
      return;
    }
    double[] c = new double[6];
    double px = 0, py = 0, x = 0, y = 0, fx = 0, fy = 0, sx = 0, sy = 0;
    int n = 0;
    // Flatness 1 turns curves into line points; only the first two and last two points are kept.
    for (PathIterator it = p.getPathIterator(null, 1); !it.isDone(); it.next()) {
      it.currentSegment(c);
      px = x;
      py = y;
      x = c[0];
      y = c[1];
      if (n == 1) {
        sx = x;
        sy = y;
      }
      if (n == 0) {
        fx = x;
        fy = y;
      }
      n++;
    }
    // A path with fewer than two points gives no direction for an arrow.
    if (n < 2) {
      return;
    }
    if (atStart) {
      Point2D t = sourceBoundary;
      // This direction points from the second point back to the first, out of the path at the
      // source end.
      a.paint(g, t.getX(), t.getY(), fx - sx, fy - sy, getUnit());
    } else {
      Point2D t = targetBoundary;
      // This is the direction of the last segment, into the target end.
      a.paint(g, t.getX(), t.getY(), x - px, y - py, getUnit());
    }
  }

  // ---- persistence

  public void writeState(ObjectOutputStream out) throws IOException {
    out.writeByte(0);
    out.writeInt(bendCount());
    for (BendCursor bc = bendCursor(); bc.ok(); bc.next()) {
      out.writeDouble(bc.bend().getX());
      out.writeDouble(bc.bend().getY());
    }
    out.writeInt(labelCount());
    for (int i = 0; i < labelCount(); i++) {
      getLabel(i).writeExternal(out);
    }
    // The field order here must match readState exactly.
    out.writeObject(fillColor);
    StrokeStyle.writeStyle(out, strokeStyle);
    out.writeUTF(sourceArrow.getName());
    out.writeUTF(targetArrow.getName());
    sourceProvider.writeState(out);
    targetProvider.writeState(out);
  }

  public void readState(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (in.readByte() != 0) {
      throw new FormatException();
    }
    // Bends are rebuilt through addBend, so the subclass's insertPoint creates them; labels are
    // replaced, not merged.
    bends.clear();
    for (int n = in.readInt(); n > 0; n--) {
      addBend(in.readDouble(), in.readDouble());
    }
    labels.clear();
    for (int n = in.readInt(); n > 0; n--) {
      TextShape l = new TextShape();
      l.readExternal(in);
      addLabel(l);
    }
    fillColor = (Color) in.readObject();
    strokeStyle = StrokeStyle.readStyle(in);
    sourceArrow = ArrowType.fromName(in.readUTF());
    targetArrow = ArrowType.fromName(in.readUTF());
    // Ports are read into the existing providers, which keep their owner.
    sourceProvider.readState(in);
    targetProvider.readState(in);
    // Fields were set directly rather than through setters, so the path is invalidated once here.
    invalidate();
  }
}
