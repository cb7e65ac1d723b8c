package app.geom;

/**
 * A point that can be read and moved.
 */
public interface MutablePoint2 extends Point2, AxisSetter {
}
