package com.lorrerel.geom;

import com.lorrerel.MathUtils;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An immutable point in x, y space. The difference of two points is a {@link Delta2}. In XML it
 * is a "point2" element with "x" and "y" attributes.
 */
public final class Point2 implements XMLElementOutput, XMLElementInput {
	/**
	 * Element name written by toElement; fromElement does not check it and reads any element.
	 */
	private static final String POINT2_TAG = "point2";

	public final double x;
	public final double y;

	public static final Point2 ZERO = new Point2(0.0, 0.0);

	public Point2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point2(Point p) {
		this(p.x, p.y);
	}

	public Point2(Point2D p) {
		this(p.getX(), p.getY());
	}

	/**
	 * Reads a point from an element holding "x" and "y" attributes; a missing attribute reads as 0.
	 */
	public static Point2 fromElement(Element elem) {
		return new Point2(attribute(elem, "x"), attribute(elem, "y"));
	}

	@Override
	public Element toElement(Document document, boolean okToReference) {
		Element result = document.createElement(POINT2_TAG);
		// Double.toString keeps enough digits for parseDouble to read back the same value, so a
		// save and reload gives an equal point.
		result.setAttribute("x", Double.toString(x));
		result.setAttribute("y", Double.toString(y));
		return result;
	}

	private static double attribute(Element elem, String name) {
		String s = elem.getAttribute(name);
		// getAttribute gives an empty string when the attribute is absent; other text that is not
		// a number makes parseDouble throw NumberFormatException.
		return s.isEmpty() ? 0.0 : Double.parseDouble(s);
	}

	public Point2D.Double asPoint2DDouble() {
		return new Point2D.Double(x, y);
	}

	/**
	 * Rounds to the nearest integer coordinates.
	 */
	public Point2i asPoint2i() {
		// Math.round rounds halves upward: (2.5, -2.5) becomes (3, -2).
		return new Point2i((int) Math.round(x), (int) Math.round(y));
	}

	public Point3 asPoint3() {
		return new Point3(x, y, 0.0);
	}

	public Delta2 asDelta2() {
		return new Delta2(x, y);
	}

	public Point2 setX(double x) {
		return new Point2(x, y);
	}

	public Point2 setY(double y) {
		return new Point2(x, y);
	}

	public Point2 add(Delta2 d) {
		return new Point2(x + d.dx, y + d.dy);
	}

	public Point2 add(double dx, double dy) {
		return new Point2(x + dx, y + dy);
	}

	public Point2 subtract(Delta2 d) {
		return new Point2(x - d.dx, y - d.dy);
	}

	public Point2 subtract(double dx, double dy) {
		return new Point2(x - dx, y - dy);
	}

	/**
	 * The delta that leads from p to this point.
	 */
	public Delta2 subtract(Point2 p) {
		return new Delta2(x - p.x, y - p.y);
	}

	public Point2 multiply(double s) {
		return new Point2(x * s, y * s);
	}

	public Point2 multiply(double sx, double sy) {
		// Scales each axis on its own: (2, 3) by (10, 0.5) gives (20, 1.5).
		return new Point2(x * sx, y * sy);
	}

	public Point2 divide(double s) {
		// Division by zero follows double rules: a nonzero coordinate becomes infinite, a zero one
		// NaN.
		return new Point2(x / s, y / s);
	}

	public Point2 divide(double sx, double sy) {
		return new Point2(x / sx, y / sy);
	}

	public double distance(Point2 p) {
		return GeometryUtils.distance(x, y, p.x, p.y);
	}

	public double distanceSquared(Point2 p) {
		return GeometryUtils.distanceSquared(x, y, p.x, p.y);
	}

	public Point2 interpolate(Point2 to, double alpha) {
		return new Point2(MathUtils.denormalize(alpha, x, to.x), MathUtils.denormalize(alpha, y, to.y));
	}

	/**
	 * The nearest point of rect, edges included; a point inside is returned as it is.
	 */
	public Point2 clampInside(Rect2 rect) {
		double cx = Math.max(rect.xMin(), Math.min(x, rect.xMax()));
		double cy = Math.max(rect.yMin(), Math.min(y, rect.yMax()));
		// Returns the same instance when nothing was clamped, so callers can compare with ==.
		return (cx == x && cy == y) ? this : new Point2(cx, cy);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Point2)) {
			return false;
		}
		Point2 other = (Point2) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y);
	}

	@Override
	public String toString() {
		return "Point2(" + x + ", " + y + ")";
	}
}
