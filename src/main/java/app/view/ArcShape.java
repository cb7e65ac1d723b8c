package app.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge drawn as one arc from source to target. Its height is fixed (type 0) or a ratio of
 * the distance between the ends (type 1); a negative value bends it to the other side.
 */
public class ArcShape extends PolylineShape {
  private byte arcType = 1;
  private float arcHeight = 20;
  private float arcRatio = 0.25f;

  public ArcShape() {
  }

  public ArcShape(ShapeBase s) {
    super(s);
    if (s instanceof ArcShape) {
      ArcShape a = (ArcShape) s;
      arcType = a.arcType;
      arcHeight = a.arcHeight;
      arcRatio = a.arcRatio;
    }
  }

  public ShapeBase cloneShape(ShapeBase s) {
    return new ArcShape(s);
  }

  public byte getArcType() {
    return arcType;
  }

  public void setArcType(byte type) {
    arcType = type;
    invalidate();
  }

  public float getArcHeight() {
    return arcHeight;
  }

  public void setArcHeight(float h) {
    arcHeight = h;
    invalidate();
  }

  public float getArcRatio() {
    return arcRatio;
  }

  public void setArcRatio(float r) {
    arcRatio = r;
    invalidate();
  }

  protected byte buildPath(Point2D start, Point2D end) {
    // The arc runs between the source and target points; start and end go only to the trimming.
    Point2D s = getSourcePoint(), t = getTargetPoint();
    double dx = t.getX() - s.getX(), dy = t.getY() - s.getY();
    double len = Math.sqrt(dx * dx + dy * dy);
    // Type 0 takes the fixed height, any other type the ratio of the distance; ratio 0.25 over 80
    // units gives a height of 20.
    double h = arcType == 0 ? arcHeight : arcRatio * len;
    // Unit normal to the source-target line; for coincident ends it is zero, which avoids dividing
    // by a zero length.
    double nx = len == 0 ? 0 : -dy / len, ny = len == 0 ? 0 : dx / len;
    // the control point lies twice the height away, so the arc reaches the height at its middle
    GeneralPath curve = new GeneralPath();
    curve.moveTo((float) s.getX(), (float) s.getY());
    curve.quadTo((float) (s.getX() + dx / 2 + 2 * h * nx), (float) (s.getY() + dy / 2 + 2 * h * ny),
        (float) t.getX(), (float) t.getY());
    return PathHitHelper.trimPathEnds(this, curve, path, start, end);
  }
}
