package com.lorrerel.geom;

import com.lorrerel.MathUtils;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

/**
 * <code>Rect2</code> represents the distance between the bounding planes in x, y space of a geometrical figure. 
 * It provides numerous convenience methods for positioning, sizing, aligning, normalizing and more.
 * A Rect2 has a well defined <em>origin</em> and <em>size</em>. Changing the origin of a Rect2 doesn't 
 * affect its size. And the opposite is true as well - changing the size of a
 * Rect2 doesn't change a aspect of its origin. There are many cases in software development
 * where changing one attribute of a rectangular object should not affect another attribute. For example, 
 * if you set the height of an object, it should not change the positioning of, say, the left edge, 
 * of that rectangular object. That would be the case with 
 * {@link java.awt.Rectangle java.awt.Rectangle}
 * and {@link java.awt.geom.Rectangle2D java.awt.geom.Rectangle2D}.
 * <code>Rect2</code> is an <em>immutable</em> value class. As a result, convenience methods like setX, setHeight, etc are provided.
 * Also, a generous collection of alignment and sizing methods are provided to ease layout code.
 * <code>Rect2</code> is designed to interoperate with the {@link java.awt.geom.Rectangle2D Rectangle2D} classes,
 * and {@link java.awt.Rectangle Rectangle}.
 * 
 * @see Rect3
 * @see Insets2
 * 
 */

public final class Rect2 {
	/**
	 * The origin of this <code>Rect2</code>. The origin
	 * is the coordinate where the {@link #xMin()} and the
	 * {@link #yMin()} coordinates intersect.
	 * @see #size
	 */
	public final Point2 origin;
	/**
	 * The size of this <code>Rect2</code>. The size is the 
	 * difference between {@link #xMin()} and {@link #xMax()}
	 * and the difference between {@link #yMin()} and
	 * {@link #yMax()}.
	 * @see #origin
	 */
	public final Delta2 size;

	/**
	 * The constant <code>Rect2</code> that represents the point
	 * (0, 0) as a point and as a size.
	 */
	public static final Rect2 ZERO = new Rect2(Point2.ZERO, Delta2.ZERO);
	
	/**
	 * Constructs a new <code>Rect2</code> with the given
	 * <code>origin</code> and <code>size</code>.
	 * @param origin
	 * @param size
	 */
	public Rect2(Point2 origin, Delta2 size) {
		// The references are stored as given, with no null check. A null origin or size fails only
		// when a method later reads it.
		this.origin = origin;
		this.size = size;
	}
	
	/**
	 * Constructs a new <code>Rect2</code> with the given
	 * <code>x</code>, <code>y</code>, <code>dx</code>, and
	 * <code>dy</code> attributes defining the origin and
	 * the size.
	 * @param x
	 * @param y
	 * @param dx
	 * @param dy
	 */
	public Rect2(double x, double y, double dx, double dy) {
		// Builds the origin and the size directly from the four values. No ordering is applied, so
		// negative dx or dy are kept.
		origin = new Point2(x, y);
		size = new Delta2(dx, dy);
	}
	
	/**
	 * Constructs a new <code>Rect2</code> with the four limits
	 * <code>minX</code>,<code>minY</code>, <code>maxX</code>, and
	 * <code>maxY</code>.
	 * @param minX
	 * @param minY
	 * @param maxX
	 * @param maxY
	 * @param corners an unused parameter, a way to differentiate 
	 * signatures between this one and the equivalent constructor
	 * using size of a <code>Rect2</code>
	 */
	public Rect2(double minX, double minY, double maxX, double maxY, boolean corners) {  // the boolean doesn't meant anything, it just makes the constructor unique
		// The size is max minus min with no ordering, so a max below the min gives a negative
		// size. The boolean only selects this overload.
		this.origin = new Point2(minX, minY);
		this.size = new Delta2(maxX - minX, maxY - minY);
	}
	
	/**
	 * Constructs a new <code>Rect2</code> with the given
	 * two corners.
	 * @param a one corner
	 * @param b the opposite corner
	 */
	public Rect2(Point2 a, Point2 b) {
		// Taking the min and max lets the two points be any pair of opposite corners. The size is
		// therefore never negative.
		double minX = Math.min(a.x, b.x);
		double maxX = Math.max(a.x, b.x);
		double minY = Math.min(a.y, b.y);
		double maxY = Math.max(a.y, b.y);
		this.origin = new Point2(minX, minY);
		this.size = new Delta2(maxX - minX, maxY - minY);
	}
	
	/**
	 * Constructs a new <code>Rect2</code> with the given
	 * <code>x<code>, <code>y</code> and <code>size</code>
	 * parameters.
	 * @param x
	 * @param y
	 * @param size
	 */
	public Rect2(double x, double y, Delta2 size) {
		// Wraps x and y in a point and delegates to the origin-and-size constructor.
		this(new Point2(x, y), size);
	}
	
	/**
	 * Constructs a new <code>Rect2</code> from the given
	 * <code>r</code>,  duplicating the attributes of <code>r</code>.
	 * @param r
	 */
	public Rect2(Rectangle2D.Double r) {
		// Reads the public fields directly. Width and height become the size unchanged.
		this.origin = new Point2(r.x, r.y);
		this.size = new Delta2(r.width, r.height);
	}
	
	/**
	 * Constructs a new <code>Rect2</code> from the given
	 * <code>r</code>,  duplicating the attributes of <code>r</code>.
	 * @param r
	 */
	public Rect2(Rectangle2D.Float r) {
		this.origin = new Point2(r.x, r.y);
		this.size = new Delta2(r.width, r.height);
	}
	
	/**
	 * Constructs a new <code>Rect2</code> from the given
	 * <code>r</code>,  duplicating the attributes of <code>r</code>.
	 * @param r
	 */
	public Rect2(Rectangle r) {
		this.origin = new Point2(r.x, r.y);
		this.size = new Delta2(r.width, r.height);
	}
	
	/**
	 * Constructs a new <code>Rect2</code> from the given
	 * <code>r</code>,  duplicating the attributes of <code>r</code>.
	 * @param r may be an instance a {@link java.awt.geom.Rectangle2D.Float Rectangle2D.Float}
	 * or a {@link java.awt.geom.Rectangle2D.Double Rectangle2D.Double}, or a 
	 * {@link Rectangle Rectangle}.
	 */
	public Rect2(Rectangle2D r) {
		// Rectangle is itself a Rectangle2D subclass, so all three concrete types are read exactly
		// through their public fields. Any other subclass is rejected rather than read through its
		// getters.
		if (r instanceof Rectangle2D.Double) {
			Rectangle2D.Double d = (Rectangle2D.Double) r;
			this.origin = new Point2(d.x, d.y);
			this.size = new Delta2(d.width, d.height);
		} else if (r instanceof Rectangle2D.Float) {
			Rectangle2D.Float f = (Rectangle2D.Float) r;
			this.origin = new Point2(f.x, f.y);
			this.size = new Delta2(f.width, f.height);
		} else if (r instanceof Rectangle) {
			Rectangle rectangle = (Rectangle) r;
			this.origin = new Point2(rectangle.x, rectangle.y);
			this.size = new Delta2(rectangle.width, rectangle.height);
		} else {
			throw new RuntimeException("Unknown subclass of Rectangle2D");
		}
	}
	
	/**
	 * Returns a new {@link java.awt.geom.Rectangle2D.Float Rectangle2D.Float}
	 * equivalent to this <code>Rect2</code>.
	 * @return an equivalent {@link java.awt.geom.Rectangle2D.Float Rectangle2D.Float}
	 */
	public Rectangle2D.Float asRectangle2DFloat() {
		// Narrowing to float can lose precision for large or finely fractional coordinates.
		return new Rectangle2D.Float((float) origin.x,(float) origin.y, (float) size.dx, (float) size.dy);
	}
	
	/**
	 * Returns a new {@link java.awt.geom.Rectangle2D.Double Rectangle2D.Double}
	 * equivalent to this <code>Rect2</code>.
	 * @return an equivalent {@link java.awt.geom.Rectangle2D.Double Rectangle2D.Double}
	 */
	public Rectangle2D.Double asRectangle2DDouble() {
		return new Rectangle2D.Double(origin.x, origin.y, size.dx, size.dy);
	}
	
	/**
	 * Returns a new {@link java.awt.Rectangle Rectangle}
	 * equivalent to this <code>Rect2</code>.
	 * @return an equivalent {@link java.awt.Rectangle Rectangle}
	 */
	public Rectangle asRectangle() {
		// The int casts truncate toward zero rather than rounding. For example, 1.7 becomes 1 and
		// -1.7 becomes -1. Values beyond the int range saturate.
		return new Rectangle((int) origin.x, (int) origin.y, (int) size.dx, (int) size.dy);
	}
	
	/**
	 * Returns a new {@link Rect2i Rect2i}
	 * equivalent to this <code>Rect2</code>.
	 * @return an equivalent {@link Rect2i Rect2i}
	 */
	public Rect2i asRect2i() {
		// The conversion to integers is delegated to Point2 and Delta2.
		return new Rect2i(this.origin.asPoint2i(), this.size.asDelta2i());
	}
	
	/**
	 * Returns a new {@link Rect3 Rect3}
	 * equivalent to this <code>Rect2</code>.
	 * @return an equivalent {@link Rect3 Rect3}
	 */
	public Rect3 asRect3() {
		// The conversion to three dimensions is delegated to Point2 and Delta2.
		return new Rect3(this.origin.asPoint3(), this.size.asDelta3());
	}

	/**
	 * Returns the width of this <code>Rect2</code> in
	 * the x-coordinate.
	 * @return a double representing the width of this <code>Rect2</code>
	 * @see #dy()
	 */
	public double dx() {
		return size.dx;
	}
	
	/**
	 * Returns the height of this <code>Rect2</code> in
	 * the y-coordinate.
	 * @return a double representing the height of this <code>Rect2</code>
	 * @see #dx()
	 */
	public double dy() {
		return size.dy;
	}
	
	/**
	 * Returns the minimum x-coordinate of this <code>Rect2</code>.
	 * @return the minimum intersection with the x-axis
	 * @see #xMax()
	 * @see #yMin()
	 */
	public double xMin() {
		return origin.x;
	}
	
	/**
	 * Returns the maximum x-coordinate of this <code>Rect2</code>.
	 * @return the maximum intersection with the x-axis
	 * @see #xMin()
	 * @see #yMax()
	 */
	public double xMax() {
		// The max is derived from the origin and size each time. It is below xMin when dx is
		// negative.
		return origin.x + size.dx;
	}
	
	/**
	 * Returns the minimum y-coordinate of this <code>Rect2</code>.
	 * @return the minimum intersection with the y-axis
	 * @see #yMax()
	 * @see #xMin()
	 */
	public double yMin() {
		return origin.y;
	}
	
	/**
	 * Returns the maximum y-coordinate of this <code>Rect2</code>.
	 * @return the maximum intersection with the y-axis
	 * @see #yMin()
	 * @see #xMax()
	 */
	public double yMax() {
		return origin.y + size.dy;
	}
	
	/**
	 * Returns the point at which the minimum limit of
	 * the x-axis and the minimum limit of the y-axis
	 * intersect. The point returned is the same as the
	 * origin point of this <code>Rect2</code> 
	 * @return the minimum point in this <code>Rect2</code>
	 * @see #xMax_yMin()
	 * @see #xMax_yMax()
	 * @see #xMin_yMax()
	 */
	public Point2 xMin_yMin() {
		return origin;
	}
	
	/**
	 * Returns the point at which the maximum limit of
	 * the x-axis and the minimum limit of the y-axis
	 * intersect.
	 * @return a maximum x-axis/minimum y-axis point in this <code>Rect2</code>
	 * @see #xMin_yMin()
	 * @see #xMax_yMax()
	 * @see #xMin_yMax()
	 */
	public Point2 xMax_yMin() {
		// The corners are built from origin plus size, so with a negative size they do not lie at
		// the geometric extremes.
		return new Point2(origin.x + size.dx, origin.y);
	}
	
	/**
	 * Returns the point at which the maximum limit of
	 * the x-axis and the maximum limit of the y-axis.
	 * @return a maximum point in this <code>Rect2</code>
	 * @see #xMin_yMin()
	 * @see #xMax_yMin()
	 * @see #xMin_yMax()
	 */
	public Point2 xMax_yMax() {
		return new Point2(origin.x + size.dx, origin.y + size.dy);
	}
	
	/**
	 * Returns the point at which the minimum limit of
	 * the x-axis and the maximum limit of the y-axis
	 * intersect.
	 * @return a minimum x-axis/maximum y-axis point in this <code>Rect2</code>
	 * @see #xMin_yMin()
	 * @see #xMax_yMin()
	 * @see #xMax_yMax()
	 */
	public Point2 xMin_yMax() {
		return new Point2(origin.x, origin.y + size.dy);
	}
	
	/**
	 * Returns a new <code>Rect2</code> with a different <code>origin</code>.
	 * @param origin the new origin
	 * @return a <code>Rect2</code> with new origin
	 * @see #setSize(Delta2)
	 */
	public Rect2 setOrigin(Point2 origin) { 
		// Only the origin is replaced. The size instance is shared with this rectangle.
		return new Rect2(origin, this.size);  
	}
	
	/**
	 * Returns a new <code>Rect2</code> with a different <code>size</code>.
	 * @param size the new size
	 * @return a <code>Rect2</code> with a new size
	 * @see #setOrigin(Point2)
	 * @see #setDX(double)
	 * @see #setDY(double)
	 */
	public Rect2 setSize(Delta2 size) { 
		return new Rect2(this.origin, size);
	}
	
	/**
	 * equivalent to {@link #dx() }
	 * @return the difference between the minimum x-axis
	 * intercept point and maximum x-axis intercept point
	 * @see #dx()
	 * @see #height()
	 */
	public double width() {
		return size.dx;
	}
	
	/**
	 * equivalent to {@link #dy()}
	 * @return the difference between the minimum y-axis
	 * intercept point and maximum y-axis intercept point
	 * @see #dy()
	 * @see #width()
	 */
	public double height() {
		return size.dy;
	}
	
	/**
	 * Sets the <code>x</code> coordinate of the <code>origin</code> of this <code>Rect2</code>.
	 * @param xMin
	 * @return a <code>Rect2</code> with a new minimum intercept point in the x-axis
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setXCenter(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 * @see #setYCenter(double)
	 */
	public Rect2 setX(double xMin) {
		// Moves the min edge and keeps the size, so xMax moves by the same amount.
		return new Rect2(origin.setX(xMin), size);
	}
	
	/**
	 * Sets the <code>y</code> coordinate of the <code>origin</code> of this <code>Rect2</code>.
	 * @param yMin
	 * @return a <code>Rect2</code> with a new minimum intercept point in the y-axis
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setXCenter(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 * @see #setYCenter(double)
	 */
	public Rect2 setY(double yMin) {
		return new Rect2(origin.setY(yMin), size);
	}
	
	/**
	 * Sets the difference between the maximum x-axis intercept
	 * point and the minimum x-axis intercept point. Aligns
	 * the <code>origin</code>s
	 * <code>x</code> coordinate
	 * @param dx
	 * @return a <code>Rect2</code> with the new difference between minimum
	 * and maximum x-axis intercept points
	 */
	public Rect2 setDX(double dx) {
		// The origin stays put, so changing dx moves xMax.
		return new Rect2(this.origin, size.setDX(dx));
	}
	
	/**
	 * Sets the difference between the maximum y-axis intercept
	 * point and the minimum y-axis intercept point. Aligns
	 * the <code>origin</code>s
	 * <code>y</code> coordinate
	 * @param dy
	 * @return a <code>Rect2</code> with the new difference between minimum
	 * and maximum y-axis intercept points
	 */
	public Rect2 setDY(double dy) {
		return new Rect2(this.origin, size.setDY(dy));
	}
	
	/**
	 * Sets the difference between the maximum x-axis intercept
	 * point and the minimum x-axis intercept point. Aligns
	 * the <code>origin</code>s
	 * <code>x</code> coordinate
	 * @param width
	 * @return a <code>Rect2</code> with a new difference between minimum
	 * and maximum x-axis intercept points
	 * @see #setWidthHoldMax(double)
	 */
	public Rect2 setWidth(double width) {
		return new Rect2(this.origin, size.setDX(width));
	}
	
	/**
	 * Sets the difference between the maximum y-axis intercept
	 * point and the minimum y-axis intercept point. Aligns
	 * the <code>origin</code>s
	 * <code>y</code> coordinate
	 * @param height
	 * @return a <code>Rect2</code> with a new difference between minimum
	 * and maximum y-axis intercept points
	 */
	public Rect2 setHeight(double height) {
		return new Rect2(this.origin, size.setDY(height));
	}
	
	/**
	 * Sets the difference between the maximum x-axis intercept
	 * point and the minimum x-axis intercept point. Aligns
	 * the <c>xMax</c>
	 * point
	 * @param dx
	 * @return a <code>Rect2</code> with a new difference between minimum
	 * and maximum x-axis intercept points
	 * @see #setDXHoldMax(double)
	 */
	public Rect2 setDXHoldMax(double dx) {
		// The max edge is held fixed and the origin is recomputed from the new size. For example,
		// xMin 0, dx 10, new dx 4 gives origin 6 with xMax still 10.
		return new Rect2(origin.setX(xMax() - dx), size.setDX(dx));
	}
	
	/**
	 * Sets the difference between the maximum y-axis intercept
	 * point and the minimum y-axis intercept point. Aligns
	 * the <c>yMax</c>
	 * point
	 * @param dy
	 * @return a <code>Rect2</code> with a new difference between minimum
	 * and maximum y-axis intercept points
	 * @see #setDYHoldMax(double)
	 */
	public Rect2 setDYHoldMax(double dy) {
		return new Rect2(origin.setY(yMax() - dy), size.setDY(dy));
	}
	
	/**
	 * Sets the difference between the maximum x-axis intercept
	 * point and the minimum x-axis intercept point. Aligns
	 * the <c>xMax</c>
	 * point
	 * @param width
	 * @return a <code>Rect2</code> with a new difference between minimum
	 * and maximum x-axis intercept points
	 * @see #setWidth(double)
	 */
	public Rect2 setWidthHoldMax(double width) {
		return new Rect2(origin.setX(xMax() - width), size.setDX(width));
	}
	
	/**
	 * Sets the difference between the maximum y-axis intercept
	 * point and the minimum y-axis intercept point. Aligns
	 * the <c>yMax</c>
	 * point
	 * @param height
	 * @return a <code>Rect2</code> with a new difference between minimum
	 * and maximum y-axis intercept points
	 * @see #setHeight(double)
	 */
	public Rect2 setHeightHoldMax(double height) {
		return new Rect2(origin.setY(yMax() - height), size.setDY(height));
	}
	
	/**
	 * Multiplies the point by a scalar number <code>scalar</code>
	 * returning the result as a new <code>Rect2</code>
	 * @param scalar The number that will multiply the intercept points to create a new intercept point
	 * @return a new <code>Rect2</code> with multiplied intercept points
	 * @see #multiply(double, double)
	 * @see #divide(double)
	 * @see #divide(double, double)
	 */

	public Rect2 multiply(double scalar) {
		// The origin is scaled too, so the rectangle moves as well as resizes unless it starts at
		// (0, 0). For example, (2,2,4,4) times 2 gives (4,4,8,8).
		return new Rect2(this.origin.multiply(scalar), size.multiply(scalar));
	}
	
	/**
	 * Mutiplies the x-axis intercept point and the y-axis intercept point by the
	 * values <code>sx</code>, <code>sy</code> respectively returning a point with
	 * scaled x- and y-axis intercept values in a new <code>Rect2</code>.
	 * @param sx
	 * @param sy
	 * @return a new <code>Rect2</code> with multiplied x- and y-axis intercept points
	 * @see #multiply(double)
	 * @see #divide(double)
	 * @see #divide(double, double)
	 */
	public Rect2 multiply(double sx, double sy) {
		return new Rect2(this.origin.multiply(sx, sy), size.multiply(sx, sy));
	}
	
	/**
	 * Divides the point by a scalar number <code>scalar</code>
	 * returning the result as a new <code>Rect2</code>
	 * @param scalar The number that will divide the intercept points to create a new intercept point
	 * @return a new <code>Rect2</code> with a value divided by the <code>scalar</code>
	 * @see #multiply(double, double)
	 * @see #multiply(double)
	 * @see #divide(double, double)
	 */
	public Rect2 divide(double scalar) {
		// Scales the origin and the size alike; the division itself is done in Point2 and Delta2.
		return new Rect2(this.origin.divide(scalar), size.divide(scalar));
	}
	
	/**
	 * Divides the x-axis intercept point and the y-axis intercept point by the
	 * values <code>sx</code>, <code>sy</code> respectively returning a point with
	 * divided x- and y-axis intercept values in a new <code>Rect2</code>.
	 * @param sx
	 * @param sy
	 * @return a new <code>Rect2</code> with divided x- and y-axis intercept points
	 * @see #multiply(double)
	 * @see #divide(double)
	 * @see #multiply(double, double)
	 */
	public Rect2 divide(double sx, double sy) {
		return new Rect2(this.origin.divide(sx, sy), size.divide(sx, sy));
	}
	
	/**
	 * Returns <code>true</code> if the given point is within the limits
	 * of this <code>Rect2</code>
	 * @param point
	 * @return true if <code>point</code> is in the space enclosed by this <code>Rect</code>
	 */
	public boolean contains(Point2 point) {
		// The test includes every edge. With a negative dx or dy no point satisfies both
		// comparisons, so the result is false.
		return (point.x >= this.origin.x) && (point.x <= this.xMax()) && (point.y >= this.origin.y) && (point.y <= this.yMax());
	}
	
	/**
	 * Returns a boolean that checks if <code>size</code>
	 * parameter is 0 in either <code>dx</code> or <code>dy</code> property.
	 * @return <code>true</code> if <code>dx</code> or <code>dy</code> == 0
	 */
	public boolean isEmpty() {
		// Only an exact zero counts as empty. Negative or NaN sizes are not empty here.
		return (size.dx == 0) || (size.dy == 0);
	}
	
	/**
	 * Tests if the given <code>Object</code> is equivalent to <code>this</code>. 
	 * @param o The object to test for equivalence
	 * @return <code>true</code> if <code>o</code> is equivalent to <code>this</code>, <code>false</code>
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Rect2)) return false;
		Rect2 other = (Rect2) o;
		// Equality compares origin and size, so two rectangles covering the same span differ if
		// one has a negative size.
		return (this.origin.equals(other.origin)) && (this.size.equals(other.size));
	}
	
	/**
	 * Returns a new <code>Rect2</code> inset by <code>amount</code>
	 * in the x-axis and the y-axis. The distance between <code>xMin & xMax</code> and 
	 * <code>yMin & yMax</code> can decrease by a factor of <code>amount*2</code>
	 * @param amount The new distances between x-axis intercepts and y-axis intercepts.
	 * @return a new <code>Rect2</code> inset
	 * @see #inset(double)
	 * @see #inset(double, double)
	 * @see #inset(double, double, double, double)
	 * @see #inset(Insets2)
	 */
	public Rect2 inset(double amount) {
		// The same amount is used on both axes and still capped per axis at half the size.
		return inset(amount, amount);
	}
	
	/**
	 * Returns a new <code>Rect2</code> inset by <code>amount</code>
	 * in the x-axis and the y-axis. The distance between <code>xMin & xMax</code> and 
	 * <code>yMin & yMax</code> can decrease by a factor of <code>amount.dx</code>, <code>amount.dy</code>
	 * respectively. 
	 * @param amount The x- and y-axis reductions given as the dx and dy of a {@link Delta2}
	 * @return a new <code>Rect2</code> inset
	 * @see #inset(double)
	 * @see #inset(double, double, double, double)
	 * @see #inset(Insets2)
	 */
	public Rect2 inset(Delta2 amount) {
		return inset(amount.dx, amount.dy);
	}
	
	/**
	 * Returns a new <code>Rect2</code> inset by amount
	 * in the x-axis and the y-axis. The distance between <c>xMin & xMax</c> and
	 * <c>yMin & yMax</c> can decrease by a factor of <c>dx*2</c> and <c>dy*2</c>
	 * where the intercept points shrink to accomodate the new differences.
	 * @param dx The new distance between x-axis interceptions.
	 * @param dy The new distance between y-axis interceptions.
	 * @return a new <code>Rect2</code> inset
	 * @see #inset(double)
	 * @see #inset(Delta2)
	 * @see #inset(double, double, double, double)
	 * @see #inset(Insets2)
	 */
	public Rect2 inset(double dx, double dy) {
		// Each axis is capped separately, so a large inset collapses a thin axis without affecting
		// the other.
		dx = _inset(this.size.dx, dx);
		dy = _inset(this.size.dy, dy);

		return new Rect2(this.xMin() + dx, this.yMin() + dy, this.xMax() - dx, this.yMax() - dy, false); // boolean can be anything to signifify the constructor
	}
	
	/**
	 * Insets a <code>Rect2</code> by modifying each intercept limit
	 * of each axis by the paramters <code>left</code>, <code>top</code>,
	 * <code>right</code> and <code>bottom</code>. Each parameter is a factor
	 * in each axis pushing its specific intercept into the <code>origin</code> of the
	 * <code>Rect2</code>. For example, for the x-axis, <code>left</code> affects
	 * <code>xMin</code> and the <code>right</code> affects <code>xMax</code>.
	 * @param left 
	 * @param top
	 * @param right
	 * @param bottom
	 * @return a new <code>Rect2</code> inset
	 * @see #inset(double)
	 * @see #inset(Delta2)
	 * @see #inset(double, double)
	 * @see #inset(Insets2)
	 */
	public Rect2 inset(double left, double top, double right, double bottom) {
		// Unlike inset(double, double), these amounts are not capped. Insets larger than the size
		// produce a negative size.
		return new Rect2(this.xMin() + left, this.yMin() + top, this.xMax() - right, this.yMax() - bottom, false);
	}
	
	/**
	 * Returns a <code>Rect2</code> inset by the parameter
	 * <code>insets</code> which contains the scalar differences
	 * between each intercept within <code>this</code>
	 * @param insets
	 * @return a new <code>Rect2</code> inset
	 * @see #inset(double)
	 * @see #inset(Delta2)
	 * @see #inset(double, double)
	 * @see #inset(double, double, double, double)
	 */
	public Rect2 inset(Insets2 insets) {
		// Like the four-value inset, this is not capped. The min insets move xMin/yMin in and the
		// max insets move xMax/yMax in.
		return new Rect2(this.xMin() + insets.min.dx, this.yMin() + insets.min.dy, this.xMax() - insets.max.dx, this.yMax() - insets.max.dy, false);
	}
	
	/**
	 * Adds a <code>Delta2</code>, <code>delta</code> to both the x-axis
	 * and the y-axis of the <code>origin</code> of this <code>Rect2</code>,
	 * returning a new <code>Rect2</code>
	 * @param delta
	 * @return a new <code>Rect2</code> where <code>xMin</code> and <code>yMin</code> has been added with the given <code>delta</code>
	 * @see #add(double, double)
	 */
	public Rect2 add(Delta2 delta) {
		// A translation: only the origin changes and the size is kept.
		return new Rect2(origin.add(delta), size);
	}
	
	/**
	 * Adds a <code>Delta2</code> to both the x-axis
	 * and the y-axis of the <code>origin</code> of this <code>Rect2</code>,
	 * returning a new <code>Rect2</code>
	 * @param dx
	 * @param dy
	 * @return a new <code>Rect2</code> where <code>xMin</code> and <code>yMin</code> has been added with the given <code>delta</code>
	 * @see #add(Delta2)
	 */
	public Rect2 add(double dx, double dy) { 
		return new Rect2(origin.add(dx, dy), size);
	}
		
	/**
	 * Subtracts the <code>origin</code> of the <code>Rect2</code>, 
	 * <code>this</code>, from the <code>delta</code> parameter
	 * @param delta
	 * @return a new <code>Rect2</code> that has been subtracted with <code>delta</code>
	 */
	public Rect2 subtract(Delta2 delta) {
		// The opposite of add(Delta2); the size is unchanged.
		return new Rect2(origin.subtract(delta), size);
	}
	
	
	/**
	 * Returns the x-axis intercept of the center of this
	 * <code>Rect2</code>
	 * @return the x-axis center intercept of this <code>Rect2</code>
	 * @see #yCenter()
	 * @see #center()
	 */
	public double xCenter() {
		// Half the width is added to the left edge. For example, xMin 10 and dx 6 give 13.
		return this.origin.x + (this.size.dx / 2.0);
	}
	
	/**
	 * Returns the y-axis intercept of the center of this
	 * <code>Rect2</code>
	 * @return the y-axis center intercept of this <code>Rect2</code>
	 * @see #xCenter()
	 * @see #center()
	 */
	public double yCenter() {
		return this.origin.y + (this.size.dy / 2.0);
	}
	
	/**
	 * Returns a point at the <code>xCenter</code>, <code>yCenter></code>
	 * of this <code>Rect2</code>
	 * @return the center point of this <code>Rect2</code>
	 * @see #xCenter()
	 * @see #yCenter()
	 */
	public Point2 center() { // the center of where this rectangle is located
		// The same as (xCenter(), yCenter()): origin plus half the size.
		return this.origin.add(this.size.divide(2.0));
	}
	
	/**
	 * Returns a <code>Rect2</code> scaled so that it fits in a rect with the same dimensions as
	 * the dimensions of <code>delta</code>.
	 * @param delta
	 * @return new <code>Rect2</code> scaled to be centered on <code>delta</code>
	 * @see #scaleToFit(Delta2, double, double)
	 * @see #scaleUpToFit(Delta2)
	 * @see #scaleDownToFit(Delta2)
	 */
	public Rect2 scaleToFit(Delta2 delta) {
		// Only the size is scaled and the origin is kept. The overloads taking a Rect2 then
		// re-center the result.
		return new Rect2(this.origin, this.size.scaleToFit(delta));
	}
	
	/**
	 * Returns a <code>Rect2</code, scaled to fit inside a rectangle with <code>delta</code>
	 * as its size, setting the maximum scale factor to the value passed as the <code>max</code>
	 * parameter.
	 * @param delta The <code>Delta2</code> that will scale <code>this</code> to view
	 * @param min The minimum scalar allowed for the scaling
	 * @param max The maximum scalar allowed for the scaling
	 * @return a new <code>Rect2</code> scaled to fit <code>delta</code>.
	 * @see #scaleDownToFit(Delta2)
	 * @see #scaleUpToFit(Delta2)
	 * @see #scaleToFit(Delta2)
	 */
	public Rect2 scaleToFit(Delta2 delta, double min, double max) {
		return new Rect2(this.origin, this.size.scaleToFit(delta, min, max));
	}
	
	/**
	 * Reduces a <code>Rect2</code> size by scaling <code>this</code> to fit
	 * inside of <code>delta</code>
	 * @param delta
	 * @return a <code>Rect2</code> that has been scaled down to fit inside <code>delta</code>
	 * @see #scaleUpToFit(Delta2)
	 * @see #scaleToFit(Delta2)
	 */
	public Rect2 scaleDownToFit(Delta2 delta) {
		return new Rect2(origin, size.scaleDownToFit(delta));
	}
	
	/**
	 * Enlarges a <code>Rect2</code> size by scaling <code>this</code>
	 * to fit inside of <code>delta</code>.
	 * @param delta
	 * @return a <code>Rect2</code> that has been scaled up to fit <code>delta</code>
	 * @see #scaleDownToFit(Delta2)
	 * @see #scaleToFit(Delta2)
	 */
	public Rect2 scaleUpToFit(Delta2 delta) {
		return new Rect2(origin, size.scaleUpToFit(delta)); 
	}
	
	/**
	 * Returns a <code>Rect2</code> scaled to fit the given <code>Rect2</code>,
	 * <code>in</code>, around its center point. If <code>in.size</code> does not 
	 * scale uniformly to <code>delta</code>, <code>this</code> will simply scale the
	 * limits that fit within the smallest scale.
	 * @param in
	 * @return new <code>Rect2</code> scaled to fit inside <code>in</code> around <code>in.center()</code>
	 * @see #scaleToFit(Rect2, double, double)
	 * @see #scaleUpToFit(Rect2)
	 * @see #scaleDownToFit(Rect2)
	 */
	public Rect2 scaleToFit(Rect2 in) {
		// 146 holds the centering bits for both axes
		return this.scaleToFit(in.size).alignTo(in.center(), 146);
	}
	
	/**
	 * Returns a <code>Rect2</code> scaled to fit the given <code>Rect2</code>,
	 * <code>in</code>, around its center point with a min and a max scale.
	 * @param in The <code>Rect2</code> which the new <code>Rect2</code>'s intercept limits must fit within.
	 * @param min The minimum scalar for precision within the scaling algorithm
	 * @param max The maximum scalar for precision within the scaling algorithm
	 * @return new <code>Rect2</code> scaled to fit inside <code>in</code> around <code>in.center()</code>
	 * @see #scaleToFit(Rect2)
	 * @see #scaleUpToFit(Rect2)
	 * @see #scaleDownToFit(Rect2)
	 */
	public Rect2 scaleToFit(Rect2 in, double min, double max) {
		// The result is scaled within the min and max limits, then centered on in.center() on both
		// axes.
		return this.scaleToFit(in.size, min, max).alignTo(in.center(), 146);
	}
	
	/**
	 * Returns a <code>Rect2</code> with reduced limits in each axis fitting around <code>in.center()</code>,
	 * where <code>in</code> is the parameter of type <code>Rect2</code>.
	 * @param in
	 * @return a <code>Rect2</code> with reduced limits in each axis to fit inside <code>in</code>
	 * @see #scaleUpToFit(Rect2)
	 * @see #scaleToFit(Rect2)
	 * @see #scaleToFit(Rect2, double, double)
	 */
	public Rect2 scaleDownToFit(Rect2 in) { 
		return this.scaleDownToFit(in.size).alignTo(in.center(), 146); 
	}
	
	/**
	 * Returns a <code>Rect2</code> with the limits of both the x-axis and the y-axis
	 * expanded to fit within <code>in</code> around <code>in.center()</code>, where
	 * <code>in</code> is the parameter of type <code>Rect2</code>.
	 * @param in
	 * @return a <code>Rect2</code> with expanded limits in each axis to fit inside <code>in</code>
	 * @see #scaleToFit(Rect2)
	 * @see #scaleToFit(Rect2, double, double)
	 * @see #scaleDownToFit(Rect2)
	 */
	public Rect2 scaleUpToFit(Rect2 in) {
		return this.scaleUpToFit(in.size).alignTo(in.center(), 146);
	}
	
	/**
	 * Returns a <code>Rect2</code> with the same center of <code>this</code>, 
	 * but with limits on each axis that are sorted, where the <code>min</code>
	 * intercept is always the lower of the two points. For example, the 
	 * point <code>PointXY(100, 20)</code> will return a normalized point of
	 * <code>PointXY(20, 100)</code>.
	 * @return a <code>Rect2</code> with normalized limits in each axis
	 */
	public Rect2 normalize() {
		// The corners are recomputed from origin and origin+size. They are then ordered so that a
		// negative size becomes a positive one over the same span.
		double []x = {this.xMin(), this.xMax()};
		double []y = {this.yMin(), this.yMax()};
		MathUtils.orderScalars(x);
		MathUtils.orderScalars(y);
		// Passed as corners, so the ordered pair becomes origin and non-negative size.
		return new Rect2(x[0], y[0], x[1], y[1], false);
	}
	
	/**
	 * Returns a union of this <code>Rect2</code> and the parameter
	 * <code>other</code>, without any special handling of empty
	 * <code>Rect2</code>s.
	 * @param other
	 * @return a new <code>Rect2</code> union of this and <code>other</code>
	 * @see #unionWithEmpty(Rect2)
	 */
	public Rect2 unionNoEmpty(Rect2 other) {
		// The bounds come from xMin/xMax, so a rectangle with a negative size takes part through
		// its raw origin and origin+size.
		return new Rect2(
				Math.min(this.xMin(), other.xMin()), 
				Math.min(this.yMin(), other.yMin()), 
				Math.max(this.xMax(), other.xMax()), 
				Math.max(this.yMax(), other.yMax()), false);
	}
	
	/**
	 * Returns a extended <code>Rect2</code> with the bounds of the x-axis and y-axis, the
	 * <code>xMin</code>,<code>yMin</code>, <code>xMax</code>, and <code>yMax</code> modified to include
	 * <code>other</code> within the limits of <code>this</code>
	 * @param other
	 * @return an expanded <code>Rect2</code> with the bounds of <code>this</code>
	 */
	public Rect2 unionNoEmpty(Point2 other) {
		// A point outside grows the bounds to reach it. A point inside leaves them unchanged.
		return new Rect2(
				Math.min(this.xMin(), other.x), 
				Math.min(this.yMin(), other.y), 
				Math.max(this.xMax(), other.x), 
				Math.max(this.yMax(), other.y), false);
	}
	
	/**
	 * Same as {@link #unionNoEmpty(Rect2)}, but an empty <code>Rect2</code>
	 * is left out of the union. If both <code>this</code> and <code>other</code>
	 * are empty, <code>ZERO</code> is returned.
	 * @param other
	 * @return a new <code>Rect2</code> union between <code>this</code> and 
	 * the <code>other</code>
	 * @see #unionNoEmpty(Rect2)
	 */
	public Rect2 unionWithEmpty(Rect2 other) {
		// The union skips any operand with a zero width or height. When both are skipped, the
		// result is ZERO and not either operand's position.
		if (other.isEmpty()) {
			if (this.isEmpty()) {
				return ZERO;
			} else {
				return this;
			}
		} else {
			if (this.isEmpty()) {
				return other;
			} else {
				return this.unionNoEmpty(other);
			}
		}
	}
	
	/**
	 * Checks if two <code>Rect2</code>s, <code>this</code>
	 * and the <code>other</code> intersect
	 * @param other
	 * @return <code>true</code> if the <code>other</code> intersects <code>this<code>
	 */
	public boolean intersects(Rect2 other) {
		// Every test is strict, so rectangles that only touch along an edge do not intersect. This
		// matches intersection(Rect2), which returns ZERO in that case.
		if (this.xMax() <= other.xMin()) return false;
		if (this.xMin() >= other.xMax()) return false;
		if (this.yMax() <= other.yMin()) return false;
		if (this.yMin() >= other.yMax()) return false;
		return true;
	}
	
	/**
	 * Returns a intersection between <code>this</code> and <code>other</code>
	 * points if such an intercept exists, otherwise returns <code>ZERO</code>
	 * @param other
	 * @return a intersection of <code>this</code> and <code>other/code> if it exists, <code>ZERO</code> otherwise
	 */
	public Rect2 intersection(Rect2 other) {
		if (this.xMax() <= other.xMin()) return ZERO;
		if (this.xMin() >= other.xMax()) return ZERO;
		if (this.yMax() <= other.yMin()) return ZERO;
		if (this.yMin() >= other.yMax()) return ZERO;

		// Past the checks above, the overlap is the larger of the two mins and the smaller of the
		// two maxes on each axis. So xMax > xMin and yMax > yMin, and the size is positive.
		double xMin = Math.max(this.xMin(), other.xMin());
		double xMax = Math.min(this.xMax(), other.xMax());
		double yMin = Math.max(this.yMin(), other.yMin());
		double yMax = Math.min(this.yMax(), other.yMax());
		
		// This is the origin-and-size constructor, so the differences are passed as sizes. For
		// example, [0,10] and [4,20] give x = 4 with dx = 6.
		return new Rect2(xMin, yMin, xMax - xMin, yMax - yMin);
	}

	/**
	 * Returns the smallest bounding rect that encloses this
	 * rect and has integral coordinates. If the size of this rect is
	 * empty for either dx or dy then ZERO will be returned.
	 */
	
	public Rect2 integral() {
		// An empty rectangle yields ZERO instead of a unit-aligned cell around its position.
		if (this.isEmpty())
			return ZERO;
		else
			return new Rect2(Math.floor(this.xMin()), Math.floor(this.yMin()), Math.ceil(this.xMax()), Math.ceil(this.yMax()), false);
	}

	/**
	 * Return a rectangle interpolated normally between this rectangle and the
	 * dest rectangle. If u is 0, this rectangle will be returned, if u is 1
	 * the dest rectangle will be returned. If u is somewhere in between then
	 * the coordinates will be interpolated.
	 * @param dest
	 * @param u
	 * @return
	 */
	public Rect2 interpolate(Rect2 dest, double u) {
		// Each of the four edges is interpolated on its own, so the size changes along with the
		// position.
		return new Rect2(
				MathUtils.denormalize(u, this.xMin(), dest.xMin()),
				MathUtils.denormalize(u, this.yMin(), dest.yMin()),
				MathUtils.denormalize(u, this.xMax(), dest.xMax()),
				MathUtils.denormalize(u, this.yMax(), dest.yMax()), false);
	}
	
	/**
	 * Changes the <code>x</code> coordinate of the <code>origin</code>
	 * such that the <code>Rect2</code>'s x width aligns where the line
	 * <code>x</code> intersects both <code>this</code> and the result of the
	 * min or max of <code>this</code>
	 * @param origin The <code>x</code> coordinate of the <code>origin</code>
	 * @param size The x width of the <code>Rect2</code>
	 * @param x The line in which <code>this</code> positions itself <code>x</code>
	 * @param alignment The alignment bits: 1 aligns the start, 2 the center, 4 the end
	 * @return an aligned <code>x</code> coordinate from a <code>Rect2</code> with the given parameters
	 * @see #align(double, double, double, int)
	 */
	public static double align(double origin, double size, double x, int alignment) {
		
		// When none of the low three bits is set, the coordinate is left unchanged. This lets one
		// alignment word leave one axis alone while the other axis is aligned.
		if ((alignment & 7) == 0) {
			return origin;
		}
		
		// Only one alignment is applied, tested in the order start (1), center (2), end (4). For
		// example, 3 aligns the start and the center bit is ignored.
		if ((alignment & 1) != 0) {
			return x;
		} else if ((alignment & 2) != 0) {
			// Centering puts the midpoint of the span on x. For example, size 10 at x=50 gives 45.
			return x - (size / 2.0);
		} else if ((alignment & 4) != 0) {
			// End alignment puts the far edge on x. For example, size 10 at x=50 gives 40.
			return x - size;
		} else {
			throw new RuntimeException("Illegal alignment value");
		}
	}
	
	/**
	 * Returns either the size/2.0 or the size of the <code>Rect2</code> that owns the intercept.
	 * Note that there will always be a center intercept regardless of the size of the <code>Rect2</code>,
	 * and the intercept boundaries of a <code>Rect2</code> will have the same degree in the x- and y-axes
	 * only when <code>size.dx</code> == <code>size.dy</code> == 0.
	 * @param size The <code>Rect2</code> size that can be the x or y size dimension
	 * @param inset The parameter passed to a function like {@link #inset(double, double)} <p.
	 * Can also be the <code>dx</code> or <code>dy</code> of a <code>Delta2</code>.
	 * @return the minimum value between <code>inset</code> and <code>size/2.0</code>
	 */

	public static double _inset(double size, double inset) {
		// The inset is capped at half the size so opposite edges meet at the center and never
		// cross. For example, size 10 with inset 8 gives 5, and the result has zero width.
		// Negative insets are not capped and grow the rectangle.
		double half = size / 2.0;
		if (inset > half) {
			return half;
		} else {
			return inset;
		}
	}
	
	/**
	 * Returns the distance between each of the x and y intercepts of <code>other</code> and
	 * <code>this</code> only when one of the x or y axes of <code>this</code> exceeds the 
	 * same axis in which <code>other</code>
	 * @param other
	 * @return a new <code>Delta2</code> with the max distance between each axis of <code>this</code>
	 * and <code>other</code> if <code>this</code> exceeds <code>other</code>
	 * @see #offsetToClampInside(Rect2)
	 * @see #clampInside(Rect2)
	 * @see Delta2
	 * @see Rect2
	 */
	
	public Delta2 shiftInto(Rect2 other) {
		double dx, dy;
		// The argument roles are the reverse of offsetToClampInside(Rect2). Here other supplies
		// the first range and this the second.
		dx = offsetToClampInside(other.xMin(), other.xMax(), this.xMin(), this.xMax());
		dy = offsetToClampInside(other.yMin(), other.yMax(), this.yMin(), this.yMax());
		return new Delta2(dx, dy);
	}
	
	/**
	 * Returns a <code>Delta2</code> with each axis' distance of 
	 * <code>other</code> whenever any of <code>other</code>'s axes
	 * has a greater dimension than <code>this</code>
	 * @param other
	 * @return a <code>Delta2</code> with each axis' distance of <code>other</code> if
	 * <code>other</code> exceeds <code>this</code>
	 * @see #shiftInto(Rect2)
	 * @see #clampInside(Rect2)
	 * @see Delta2
	 * @see Rect2
	 */
	
	public Delta2 offsetToClampInside(Rect2 other) {
		// This supplies the first range and other the second. clampInside adds the result to this
		// rectangle's origin.
		return new Delta2(
				offsetToClampInside(this.xMin(), this.xMax(), other.xMin(), other.xMax()),
				offsetToClampInside(this.yMin(), this.yMax(), other.yMin(), other.yMax()));
	}

	/**
	 * Returns this <code>Rect2</code> moved by {@link #offsetToClampInside(Rect2)}.
	 * @param other
	 * @return the moved <code>Rect2</code>
	 */
	public Rect2 clampInside(Rect2 other) {
		// Only the origin moves; the size is kept even when this rectangle cannot fit inside
		// other.
		return add(offsetToClampInside(other));
	}
	
	/**
	 * Returns an offset that a callee could use to add part of my size (in one
	 * axis) so that I will lie completely within a containing bounding range. If
	 * I can't fit then I will be confined to the low part of my container. If I
	 * can't quite fit then one bound of me will align to one of the bounds of
	 * my container.
	 * 
	 * @param aLow
	 *            the part of me that we would like to fit into bLow. This
	 *            indicates my box bounds.
	 * @param aHigh
	 *            upper bound of me.
	 * @param bLow
	 *            the part of container that we would like to fit into aLow.
	 * @param bHigh
	 *            upper bound of container.
	 */
	public static double offsetToClampInside(double aLow, double aHigh, double bLow, double bHigh) {
		// These assertions run only when assertions are enabled. Otherwise a NaN makes d1*d2 <= 0
		// false, and the result follows the later branches.
		assert !Double.isNaN(aLow) : "aLow NaN";
		assert !Double.isNaN(aHigh) : "aHigh NaN";
		assert !Double.isNaN(bLow) : "bLow NaN";
		assert !Double.isNaN(bHigh) : "bHigh NaN";
		// Both ranges must be ordered low to high. A Rect2 with a negative size breaks this when
		// its bounds are passed in.
		assert aHigh >= aLow : "bad first range";
		assert bHigh >= bLow : "bad second range";

		// d1 is the gap between the low bounds and d2 the gap between the high bounds, both
		// measured as b minus a.
		double d1 = bLow - aLow;
		double d2 = bHigh - aHigh;
		
		// A product that is zero or negative means the gaps differ in sign or one is zero. Then
		// one range contains the other, or they share a bound, so no offset is returned. For
		// example, a=[2,8] and b=[0,10] give d1=-2, d2=2, so the result is 0.
		if (d1 * d2 <= 0) {
			return 0.0;
		} else if (d1 < 0) {
			// Both gaps are negative, so b lies below a on both bounds. The gap of smaller
			// magnitude is chosen. For example, a=[10,20] and b=[0,5] give d1=-10, d2=-15, so the
			// result is -10.
			return Math.max(d1, d2);
		} else {
			// d1 > 0 && d2 > 0
			return Math.min(d1, d2);
		}
	}
	
	/**
	 * Returns <code>this</code> fixed at the given x, y point. The result of the
	 * fixing depend on the bits in the <code>alignment</code> parameter: the low three
	 * bits align the x-axis and the next three bits align the y-axis, as in
	 * {@link #align(double, double, double, int)}.
	 * @param point The final intercept the axes of <code>this</code> that are aligned to 
	 * with the given alignment flag
	 * @param alignment A bit-set that specifies 
	 * the alignment (homogenous or heterogenous) of the <code>Rect2</code> to be positioned at
	 * at <code>point</code>.
	 * @return a <code>Rect</code> aligned at <code>point</code>
	 * @see #align(double, double, double, int)
	 */
	public Rect2 alignTo(Point2 point, int alignment) {
		// The x-axis reads bits 0..2 and the y-axis reads bits 3..5, since align masks with 7. For
		// example, 146 gives 146 & 7 = 2 (center x) and (146 >> 3) & 7 = 2 (center y).
		double newX = align(this.xMin(), this.size.dx, point.x, alignment >> 0);
		double newY = align(this.yMin(), this.size.dy, point.y, alignment >> 3);
		
		// When neither coordinate changes, the same instance is returned instead of a new one.
		if ((newX == this.xMin()) && (newY == this.yMin())) {
			return this;
		} else {
			return new Rect2(new Point2(newX, newY), this.size);
		}	
	}
	
	/**
	 * Flag-oriented layout command: bits 1, 2 and 4 align the x-axis to the
	 * start, center or end of <code>rect</code>; bits 8, 0x10 and 0x20 do the same
	 * for the y-axis.
	 *
	 * @param rect
	 * @param alignment
	 * @return a <code>Rect</code> with flag-oriented layout
	 */
	public Rect2 alignTo(Rect2 rect, int alignment) {
		Rect2 result = this;
		
		// Each axis takes at most one of its three bits, in start, center, end order. An axis with
		// no bit set keeps its position. The size never changes, because only rigid and center
		// setters are used.
		if ((alignment & 1) != 0) {
			result = result.setXMinRigid(rect.xMin());
		} else if ((alignment & 2) != 0) {
			result = result.setXCenter(rect.xCenter());
		} else if ((alignment & 4) != 0) {
			result = result.setXMaxRigid(rect.xMax());
		}
		
		if ((alignment & 8) != 0) {
			result = result.setYMinRigid(rect.yMin());
		} else if ((alignment & 0x10) != 0) {
			result = result.setYCenter(rect.yCenter());
		} else if ((alignment & 0x20) != 0) {
			result = result.setYMaxRigid(rect.yMax());
		}

		return result;
	}
	
	/**
	 * Convenience method that aligns <code>this</code>'s origin
	 * to <code>Point2.ZERO</code> and aligns each axis limit in the
	 * this <code>Rect2</code> to each axis of <code>size</code>.
	 * @param size
	 * @param alignment
	 * @return a <code>Rect2</code> of the <code>size</code> aligned at <code>Point.ZERO</code>
	 * @see #alignTo(Rect2, int)
	 * @see #alignTo(Point2, int)
	 */
	public Rect2 alignTo(Delta2 size, int alignment) {
		// Aligns within a rectangle of the given size placed at the point (0, 0).
		return this.alignTo(new Rect2(Point2.ZERO, size), alignment);
	}

	/**
	 * Returns a reduced size of the minimum x-axis limit of a <code>Rect2</code> if
	 * the difference between <code>oldMin</code> and <code>newMin</code> is greater than
	 * <code>size</code>
	 * @param oldMin
	 * @param size
	 * @param newMin
	 * @return a new reduced size for <code>this</code>
	 */
	public static double setMinFlexible(double oldMin, double size, double newMin) {
		// The max edge stays where it was, so the size shrinks by the amount the min moves up. For
		// example, oldMin 0, size 10, newMin 4 gives 6. It is clamped at 0, so for newMin 15 the
		// size is 0 and the max moves to newMin.
		double result = size - (newMin - oldMin);
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	/**
	 * Returns a reduced size of the maximum x-axis limit of a <code>Rect2</code> if
	 * the difference between <code>oldMin</code> and <code>newMin</code> is greater than
	 * <code>size</code>
	 * @param oldMax
	 * @param size
	 * @param newMax
	 * @return a new reduced size for <code>this</code>
	 */
	public static double setMaxFlexible(double oldMax, double size, double newMax) {
		// The min edge stays put, so the size shrinks by the amount the max moves down. For
		// example, oldMax 10, size 10, newMax 7 gives 7. It is clamped at 0 when newMax drops
		// below the old min.
		double result = size - (oldMax - newMax);
		if (result < 0) {
			result = 0;
		}
		return result;
	}
	
	/**
	 * Sets the minimum limit of the x-axis of the <code>Rect2</code> and shifts all limits
	 * of each axis according to the min flexible limit of <code>this</code>
	 * @param newXMin x-axis intercept for the minimum limit
	 * @return a <code>Rect2</code> with minimum x-axis intercept as <code>newXMin</code> and updated axes limits
	 * @see #setXMinRigid(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 */
	public Rect2 setXMinFlexible(double newXMin) {
		// The flexible setters keep the opposite edge fixed while it still lies beyond the new
		// edge. Once it would be crossed, the size collapses to 0 at the new edge.
		return new Rect2(newXMin, this.yMin(), newXMin + setMinFlexible(this.xMin(), this.dx(), newXMin), this.yMax(), false);
	}
	
	/**
	 * Sets the minimum rigid limit of the x-axis of the <code>Rect2</code> and shifts all limits
	 * proportional to <code>newXMin</code>
	 * @param newXMin x-axis intercept for the minimum limit
	 * @return a <code>Rect2</code> with minimum x-axis intercept as <code>newXMin</code>
	 * @see #setXMinFlexible(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 */
	public Rect2 setXMinRigid(double newXMin) {
		// The rigid setters translate the rectangle; the width is unchanged and the max moves by
		// the same amount as the min.
		return new Rect2(newXMin, this.yMin(), newXMin + this.dx(), this.yMax(), false);
	}
		
	/**
	 * Sets the minimum limit of the y-axis of the <code>Rect2</code> and shifts all limits
	 * of each axis according to the min flexible limit of <code>this</code>
	 * @param newYMin y-axis intercept for the minimum limit
	 * @return a <code>Rect2</code> with minimum y-axis intercept as <code>newYMin</code> and updated axes limits
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setYMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 */
	public Rect2 setYMinFlexible(double newYMin) {
		return new Rect2(this.xMin(), newYMin, this.xMax(), newYMin + setMinFlexible(this.yMin(), this.dy(), newYMin), false);
	}
		
	/**
	 * Sets the minimum limit of the y-axis of the <code>Rect2</code> and shifts all limits
	 * of each axis according to <code>newYMin</code>
	 * @param newYMin y-axis intercept for the minimum limit
	 * @return a <code>Rect2</code> with minimum y-axis intercept as <code>newYMin</code> and updated axes limits
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setYMinFlexible(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 */
	public Rect2 setYMinRigid(double newYMin) {
		return new Rect2(this.xMin(), newYMin, this.xMax(), newYMin + this.dy(), false);
	}
	
	/**
	 * Sets the maximum limit of the x-axis of the <code>Rect2</code> and shifts all limits
	 * of each axis according to the min flexible limit of <code>this</code>
	 * @param newXMax x-axis intercept for the maximum limit
	 * @return a <code>Rect2</code> with maximum x-axis intercept as <code>newXMax</code> and updated axes limits
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setXMaxRigid(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 */
	public Rect2 setXMaxFlexible(double newXMax) {
		// The origin is derived from the clamped size, so the new max is always exactly newXMax.
		return new Rect2(newXMax - setMaxFlexible(this.xMax(), this.dx(), newXMax), this.yMin(), newXMax, this.yMax(), false);
	}
	
	/**
	 * Sets the maximum rigid limit of the x-axis of the <code>Rect2</code> and shifts all limits
	 * proportional to <code>newXMax</code>
	 * @param newXMax x-axis intercept for the maximum limit
	 * @return a <code>Rect2</code> with maximum x-axis intercept as <code>newXMax</code>
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setYMaxFlexible(double)
	 * @see #setYMaxRigid(double)
	 */
	public Rect2 setXMaxRigid(double newXMax) {
		// The width is preserved, so the origin becomes newXMax - dx. For example, dx 10 with
		// newXMax 30 gives xMin 20.
		return new Rect2(newXMax - this.dx(), this.yMin(), newXMax, this.yMax(), false);
	}
		
	/**
	 * Sets the maximum limit of the y-axis of the <code>Rect2</code> and shifts all limits
	 * of each axis according to the min flexible limit of <code>this</code>
	 * @param newYMax y-axis intercept for the maximum limit
	 * @return a <code>Rect2</code> with maximum y-axis intercept as <code>newYMax</code> and updated axes limits
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setYMaxRigid(double)
	 */
	public Rect2 setYMaxFlexible(double newYMax) {
		return new Rect2(this.xMin(), newYMax - setMaxFlexible(this.yMax(), this.dy(), newYMax), this.xMax(), newYMax, false);
	}
		
	/**
	 * Sets the maximum limit of the y-axis of the <code>Rect2</code> and shifts all limits
	 * according to <code>newYMax</code>.
	 * @param newYMax y-axis intercept for the maximum limit
	 * @return a <code>Rect2</code> with maximum y-axis intercept as <code>newYMax</code> and updated axes limits
	 * @see #setXMinFlexible(double)
	 * @see #setXMinRigid(double)
	 * @see #setYMinFlexible(double)
	 * @see #setYMinRigid(double)
	 * @see #setXMaxFlexible(double)
	 * @see #setXMaxRigid(double)
	 * @see #setYMaxFlexible(double)
	 */
	public Rect2 setYMaxRigid(double newYMax) {
		return new Rect2(this.xMin(), newYMax - this.dy(), this.xMax(), newYMax, false);
	}
	
	/**
	 * Sets the <code>xCenter</code> of the <code>Rect2</code> to <code>center></xCenter</code> and
	 * shifts all other limits according to the new differences between the inital and final <code>xCenter</code>
	 * @param xCenter
	 * @return a <code>Rect2</code> with <code>xCenter(center)</code>
	 * @see #setXCenter(double)
	 * @see #setYCenter(double)
	 * @see #setCenter(Point2)
	 */
	public Rect2 setXCenter(double xCenter) {
		// The rectangle shifts by the distance from the old center to the new one, and the size is
		// kept. For example, xMin 0, dx 10, target 20 gives xMin 15.
		return new Rect2(new Point2(this.origin.x + xCenter - this.xCenter(), this.origin.y), this.size);
	}
	
	/**
	 * Sets the <code>yCenter</code> of the <code>Rect2</code> to <code>center></yCenter</code> and
	 * shifts all other limits according to the new differences between the inital and final <code>yCenter</code>
	 * @param yCenter
	 * @return a <code>Rect2</code> with <code>yCenter(center)</code>
	 * @see #setXCenter(double)
	 * @see #setYCenter(double)
	 * @see #setCenter(Point2)
	 */
	public Rect2 setYCenter(double yCenter) {
		return new Rect2(new Point2(this.origin.x, this.origin.y + yCenter - this.yCenter()), this.size);
	}
		
	/**
	 * Sets the <code>xCenter</code> and <code>yCenter</code> of the <code>Rect2</code>
	 * to <code>center></xCenter</code> and
	 * shifts all other limits according to the new differences between the inital and final <code>center.x, center.y</code>
	 * @param center
	 * @return a <code>Rect2</code> with <code>xCenter(center.x), yCenter(center.y)</code>
	 * @see #setXCenter(double)
	 * @see #setYCenter(double)
	 */
	public Rect2 setCenter(Point2 center) {
		// Both axes shift by their own center difference in a single construction.
		return new Rect2(new Point2(this.origin.x + center.x - this.xCenter(), this.origin.y + center.y - this.yCenter()), this.size);
	}

	/**
	 * Returns a string with the range values of the <code>Rect2</code>. The range
	 * values are represented by the following format:
	 * <pre><code>
	 * 	xMin to xMax x yMin to yMax
	 * </code></pre>
	 * @return a formatted <code>Rect2</code> string
	 * @see #getRangeString2()
	 * @see #getRangeString(String)
	 */
	public String getRangeString() {
		// Plain string concatenation, so the values appear in Java's default double formatting.
		return "Rect2((" + this.xMin() + " to " + this.xMax() + ") x (" + this.yMin() + " to " + this.yMax() + "))";
	}
	
	/**
	 * Return a string with the range values of the <code>Rect2</code>. The range
	 * values are represented by the following format:
	 * <pre><code>
	 * 	xMin to xMax x yMin to yMax
	 * </code></pre>
	 * <code>xMin</code> is formatted with 1 decimal place, the other values
	 * with 2 decimal places.
	 * @return a formatted <code>Rect2</code> string
	 * @see #getRangeString()
	 * @see #getRangeString(String)
	 */
	public String getRangeString2() {
		return String.format("Rect2((%1$4.1f to %2$4.2f) x (%3$4.2f to %4$4.2f)", this.xMin(), this.xMax(), this.yMin(), this.yMax());
	}
	
	/**
	 * Return a string with the range values of the <code>Rect2</code>. The range
	 * values are represented by the following format:
	 * <pre><code>
	 * 	xMin to xMax x yMin to yMax
	 * </code></pre>
	 * @param width
	 * The format specifier used for each value.
	 * @return a formatted <code>Rect2</code> string
	 * @see #getRangeString()
	 * @see #getRangeString2()
	 */
	public String getRangeString(String width) {
		// The width text is inserted into each format specifier unchanged, so it must form a valid
		// Formatter specifier with a conversion such as "6.2f".
		return String.format("Rect2((%1$" + width + " to %2$" + width + ") x (%3$" + width + " to %4$" + width + ")", this.xMin(), this.xMax(), this.yMin(), this.yMax());
	}
	
	/**
	 * Returns a hash code of <code>origin</code> and <code>size</code> in the <code>Rect2</code>
	 * @return a hash code of <code>origin</code> and <code>size</code>
	 */
	public int hashCode() {	
		// Hashes the same two fields that equals compares, which keeps the two consistent.
		return Objects.hash(origin, size);
	}
		
	/**
	 * Returns a formatted string representation of the <code>Rect2</code> with
	 * <code>origin</code> and <code>size</code> as the parameters of the string.
	 * @return the string representation
	 */
	public String toString() {
		return "Rect2(" + origin + ", " + size + ")";
	}
}
