/*
 * Static helpers around Java2D that turn the project's Point2, Rect2, Line2 and Bezier2 values
 * into GeneralPath geometry, draw small marks and text on a Graphics2D, and move shapes to and
 * from XML, a binary file in the user's home directory, or a printed byte-array literal. The add
 * methods append segments to a GeneralPath the caller passes in, so several figures can share one
 * path and its winding rule. The save methods capture the current clip, transform, color or
 * composite and return a Disposer that restores it. The drawing helpers here call dispose in a
 * finally block, so the Graphics2D is put back even when drawing throws. Shared static state is
 * limited to a lazily built table of alpha composites and a lazily created Robot, both built on
 * first use and reused afterward.
 */
package com.lorrerel.graphics;

import com.lorrerel.Disposer;
import com.lorrerel.MathUtils;
import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2List;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.xml.XML;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility methods for AWT Graphics.
 */
public class AWT {
	/**
	 * Cache of SRC_OVER composites, one per alpha step from 0 to alphaCompositesMax, built on the
	 * first call to alphaCompositeForAlpha so later calls allocate nothing.
	 */
	private static AlphaComposite[] alphaComposites;
	/**
	 * Number of alpha steps in the cache; the table holds this many plus one entries so that both
	 * 0 and full opacity have a slot.
	 */
	private static final int alphaCompositesMax = 100;
	
	/**
	 * Element and attribute names for the XML form written by asXML and read by shapeFromXML; both
	 * methods must agree on them or a saved shape can no longer be read back.
	 */
	private static final String SHAPE_TAG = "shape";
	private static final String CLOSE_TAG = "close";
	private static final String CUBICTO_TAG = "cubicTo";
	private static final String LINETO_TAG = "lineTo";
	private static final String MOVETO_TAG = "moveTo";
	private static final String QUADTO_TAG = "quadTo";
	private static final String WINDING_RULE_ATTR = "windingRule";
	private static final String EVEN_ODD_VALUE = "evenOdd";
	private static final String NON_ZERO_VALUE = "nonZero";
	private static final String NAME_ATTR = "name";
	
	/**
	 * Tags written with writeUTF in front of each segment of the binary shape format. The leading
	 * space is part of each tag, and loadShape compares against these same constants, so changing
	 * one breaks files that were already saved.
	 */
	public static final String SEG_CLOSE = " SEG_CLOSE";
	public static final String SEG_CUBICTO = " SEG_CUBICTO";
	public static final String SEG_LINETO = " SEG_LINETO";
	public static final String SEG_MOVETO = " SEG_MOVETO";
	public static final String SEG_QUADTO = " SEG_QUADTO";

	/**
	 * Left indent in pixels added per level by setMenuItemIndent.
	 */
	private static final int MENU_INDENT = 10;
	/**
	 * Created on the first call to getRobot and reused for every mouse move after that.
	 */
	private static Robot robot;
	/**
	 * Fallback in milliseconds, used when the toolkit reports no multi-click interval.
	 */
	private static final int DEFAULT_MULTI_CLICK_INTERVAL = 500;;

	/**
	 * Bounds in the component's own coordinate space, so the origin is always 0,0 whatever the
	 * component's position in its parent.
	 */
	public static Rect2 bounds(Component component) {
	  return new Rect2(0, 0, component.getWidth(), component.getHeight()); 
	}
	
	public static void setColor(Graphics g, ColorRGB color) {
		g.setColor(color.asColor());
	}

	public static void setFont(Graphics g, Font font) {
		g.setFont(font);
	}

	/**
	 * Replaces the whole stroke with a plain BasicStroke of this width, so any cap, join or dash
	 * set earlier is reset to BasicStroke defaults.
	 */
	public static void setLineWidth(Graphics2D g, double width) {
		g.setStroke(new BasicStroke((float) width));
	}

	public static void setComposite(Graphics2D g, Composite composite) {
		g.setComposite(composite);
	}

	/**
	 * Uses the cached composite nearest to the fraction, so the alpha is quantized to hundredths.
	 */
	public static void setAlphaComposite(Graphics2D g, double fraction) {
		g.setComposite(alphaCompositeForAlpha(fraction));
	}

	public static void setPaint(Graphics2D g, Paint paint) {
		g.setPaint(paint);
	}

	public static void setStroke(Graphics2D g, Stroke stroke) {
		g.setStroke(stroke);
	}

	/**
	 * Turns on antialiasing, quality rendering and fractional font metrics; STROKE_PURE stops
	 * Java2D from nudging stroke geometry onto pixel boundaries, so thin lines keep their exact
	 * positions.
	 */
	public static void setHighQualityRenderingHints(Graphics2D gc) {
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		gc.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		gc.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	/**
	 * Captures the clip as it is now. The returned Disposer sets it back, so disposing restores
	 * the clip as it was at this call even if other code clipped further in the meantime.
	 */
	public static Disposer saveClip(final Graphics2D context) {
		final Shape oldClip = context.getClip();

		return new Disposer() {
			public void dispose() {
				context.setClip(oldClip);
			}
		};
	}

	/**
	 * The clip is saved before clip() runs because Graphics2D.clip intersects with the existing
	 * clip; disposing therefore brings back the wider clip, not just an unclipped context.
	 */
	public static Disposer saveClip(Graphics2D g, Rect2 bounds) {
		Disposer disposer = saveClip(g);
		g.clip(new Rectangle2D.Double(bounds.origin.x, bounds.origin.y,
				bounds.size.dx, bounds.size.dy));
		return disposer;
	}

	/**
	 * Captures the full AffineTransform; dispose sets it back with setTransform, discarding any
	 * translate, scale or rotate applied in between.
	 */
	public static Disposer saveTransform(final Graphics2D context) {
		final AffineTransform oldTransform = context.getTransform();

		return new Disposer() {
			public void dispose() {
				context.setTransform(oldTransform);
			}
		};
	}

	/**
	 * Concatenates tx onto the current transform, so coordinates in tx are relative to whatever
	 * transform the caller already had.
	 */
	public static Disposer saveTransform(Graphics2D g, AffineTransform tx) {
		Disposer disposer = saveTransform(g);
		g.transform(tx);
		return disposer;
	}

	/**
	 * Unlike saveTransform(g, tx), this replaces the current transform outright, so tx must map
	 * user space straight to device space.
	 */
	public static Disposer saveAndSetTransform(Graphics2D g, AffineTransform tx) {
		Disposer disposer = saveTransform(g);
		g.setTransform(tx);
		return disposer;
	}

	/**
	 * Restores only the color; a Paint set with setPaint in between is not covered by this
	 * Disposer.
	 */
	public static Disposer saveColor(final Graphics2D context) {
		final Color oldColor = context.getColor();

		return new Disposer() {
			public void dispose() {
				context.setColor(oldColor);
			}
		};
	}

	public static Disposer saveColor(Graphics2D g, ColorRGB color) {
		Disposer disposer = saveColor(g);
		setColor(g, color);
		return disposer;
	}

	public static Disposer saveComposite(final Graphics2D context) {
		final Composite oldComposite = context.getComposite();

		return new Disposer() {
			public void dispose() {
				context.setComposite(oldComposite);
			}
		};
	}

	public static Disposer saveComposite(Graphics2D g, Composite alphaComposite) {
		Disposer disposer = saveComposite(g);
		setComposite(g, alphaComposite);
		return disposer;
	}

	/**
	 * fraction is quantized through alphaCompositeForAlpha before being applied.
	 */
	public static Disposer saveComposite(Graphics2D g, double fraction) {
		Disposer disposer = saveComposite(g);
		setAlphaComposite(g, fraction);
		return disposer;
	}

	/**
	 * Maps an alpha to one of the cached composites by rounding to the nearest hundredth. For
	 * alpha 0.374 the index is 0.374 * 100 + 0.5 = 37.9, truncated to 37, which gives an alpha of
	 * 0.37; for 0.375 it is 38.0, which gives 0.38. Values below 0 or above 1 are clamped to the
	 * first or last entry.
	 */
	public static AlphaComposite alphaCompositeForAlpha(double alpha) {
		AlphaComposite result;

		// The table is filled on the first call only; every later call reads from it.
		if (alphaComposites == null) {
			alphaComposites = new AlphaComposite[alphaCompositesMax + 1];

			for (int i = 0; i <= alphaCompositesMax; ++i) {
				alphaComposites[i] = AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, (float) i
								/ (float) alphaCompositesMax);
			}
		}

		// Adding 0.5 before the int cast turns truncation into rounding for the non-negative
		// values the clamp leaves.
		int index = (int) MathUtils.clamp(alpha * (double) alphaCompositesMax
				+ 0.5, 0, alphaCompositesMax);
		result = alphaComposites[index];
		return result;
	}

	/**
	 * Coordinates are cast to float before the test, so points that differ only beyond float
	 * precision test the same.
	 */
	public static boolean contains(GeneralPath path, Point2 point) {
		boolean result = path.contains((float) point.x, (float) point.y);
		return result;
	}

	/**
	 * True only when the whole rectangle lies inside the path, unlike intersects, which accepts
	 * any overlap.
	 */
	public static boolean contains(GeneralPath path, Rect2 rect) {
		boolean result = path.contains((float) rect.origin.x, (float) rect.origin.y, (float) rect.size.dx, (float) rect.size.dy);
		return result;
	}

	public static boolean intersects(GeneralPath path, Rect2 rect) {
		boolean result = path.intersects(rect.origin.x, rect.origin.y, rect.size.dx, rect.size.dy);
		return result;
	}

	/**
	 * Reads the end point of the last segment; bowTo and waveTo start from this point, so the path
	 * needs at least a moveTo before they are called.
	 */
	public static Point2 getCurrentPoint(GeneralPath path) {
		Point2D currentPoint = path.getCurrentPoint();
		return new Point2(currentPoint);
	}

	public static void moveTo(GeneralPath path, Point2 point) {
		path.moveTo((float) point.x, (float) point.y);
	}

	public static void lineTo(GeneralPath path, Point2 point) {
		path.lineTo((float) point.x, (float) point.y);
	}

	public static void quadTo(GeneralPath path, Point2 control, Point2 end) {
		path.quadTo((float) control.x, (float) control.y, (float) end.x, (float) end.y);
	}

	public static void curveTo(GeneralPath path, Point2 control1, Point2 control2, Point2 end) {
		path.curveTo((float) control1.x, (float) control1.y,
				(float) control2.x, (float) control2.y, (float) end.x, (float) end.y);
	}

	public static void close(GeneralPath path) {
		path.closePath();
	}

	/**
	 * Begins a new subpath at start, so the segment is not joined to whatever the path drew
	 * before.
	 */
	public static void line(GeneralPath path, Point2 start, Point2 end) {
		AWT.moveTo(path, start);
		AWT.lineTo(path, end);
	}

	/**
	 * Adds a quadratic curve from the current point to end. Its control point is taken by
	 * Line2.pointOffLine at fraction 0.5 of the chord, offset by bow; the sign of bow chooses the
	 * side the curve bulges toward, and 0 gives a straight-looking curve.
	 */
	public static void bowTo(GeneralPath path, Point2 end, double bow) {
		Line2 line = new Line2(getCurrentPoint(path), end);
		double bowPct = 0.5;
		Point2 control = line.pointOffLine(bowPct, bow);
		quadTo(path, control, end);
	}

	/**
	 * Splits the chord at its midpoint and bows the two halves by opposite amounts, so the curve
	 * crosses the straight line once in the middle, like one S-shaped wave.
	 */
	public static void waveTo(GeneralPath path, Point2 end, double waveHeight) {
		bowTo(path, new Line2(getCurrentPoint(path), end).midPoint(),
				waveHeight);
		bowTo(path, end, -waveHeight);
	}

	/**
	 * Both directions start at the xMin/yMin corner and end with closePath; only the order of the
	 * other three corners differs, which decides the sign of the winding and how overlapping
	 * figures combine under the non-zero rule.
	 */
	public static void addRectangle(GeneralPath path, Rect2 rectangle,
			boolean clockwise) {
		if (clockwise) {
			moveTo(path, rectangle.xMin_yMin());
			lineTo(path, rectangle.xMax_yMin());
			lineTo(path, rectangle.xMax_yMax());
			lineTo(path, rectangle.xMin_yMax());
		} else {
			moveTo(path, rectangle.xMin_yMin());
			lineTo(path, rectangle.xMin_yMax());
			lineTo(path, rectangle.xMax_yMax());
			lineTo(path, rectangle.xMax_yMin());
		}

		close(path);
	}

	public static void addRectangle(GeneralPath path, Rect2 rectangle) {
		addRectangle(path, rectangle, true);
	}

	/**
	 * With clockwise true the vertices are visited as p1, p3, p2, and with false as p1, p2, p3, so
	 * the flag reverses the caller's own order rather than testing the geometry.
	 */
	public static void addTriangle(GeneralPath path, Point2 p1, Point2 p2,
			Point2 p3, boolean clockwise) {
		if (clockwise) {
			moveTo(path, p1);
			lineTo(path, p3);
			lineTo(path, p2);
		} else {
			moveTo(path, p1);
			lineTo(path, p2);
			lineTo(path, p3);
		}

		close(path);
	}

	public static void addTriangle(GeneralPath path, Point2 p1, Point2 p2,
			Point2 p3) {
		addTriangle(path, p1, p2, p3, true);
	}

	/**
	 * Each vertex is replaced by GeometryUtils.miterPoint applied to it and its two neighbours, in
	 * the same cyclic order for every vertex (p3,p1,p2 for p1's new position, and so on), before
	 * the result is added as a normal triangle.
	 */
	public static void addInsetTriangle(GeneralPath path, Point2 p1, Point2 p2,
			Point2 p3, double insetAmount, boolean clockwise) {
		addTriangle(path, GeometryUtils.miterPoint(p3, p1, p2, insetAmount),
				GeometryUtils.miterPoint(p1, p2, p3, insetAmount),
				GeometryUtils.miterPoint(p2, p3, p1, insetAmount), clockwise);
	}

	public static void addInsetTriangle(GeneralPath path, Point2 p1, Point2 p2,
			Point2 p3, double insetAmount) {
		addInsetTriangle(path, p1, p2, p3, insetAmount, true);
	}

	/**
	 * Walks the points forward when clockwise and backward otherwise. For three points the order
	 * is 0,1,2 or 2,1,0; the first visited point starts a subpath and the rest are joined by lines
	 * before the path is closed.
	 */
	public static void addPolygon(GeneralPath path, Point2List points,
			boolean clockwise) {
		boolean first = true;
		final int n = points.size();
		int i = clockwise ? 0 : n - 1;
		int end = clockwise ? n : -1;
		int step = clockwise ? 1 : -1;

		for (; i != end; i += step) {
			Point2 point = points.get(i);

			if (first) {
				moveTo(path, point);
				first = false;
			} else {
				lineTo(path, point);
			}
		}

		close(path);
	}

	public static void addPolygon(GeneralPath path, Point2List points) {
		addPolygon(path, points, true);
	}

	public static void addPolygon(GeneralPath path, Point2[] points,
			boolean clockwise) {
		addPolygon(path, new Point2List(points), clockwise);
	}

	public static void addPolygon(GeneralPath path, Point2[] points) {
		addPolygon(path, new Point2List(points));
	}

	public static void addInsetPolygon(GeneralPath path, Point2List points,
			double insetAmount, boolean clockwise) {
		Point2List insetPoints = GeometryUtils.insetPolygon(points, insetAmount);
		addPolygon(path, insetPoints, clockwise);
	}

	public static void addInsetPolygon(GeneralPath path, Point2List points,
			double insetAmount) {
		addInsetPolygon(path, points, insetAmount, true);
	}

	/**
	 * Builds the ellipse from four cubic Bezier quarters that meet at the east, south, west and
	 * north points of the bounds. Each quarter's control points sit on the tangent lines at its
	 * two end points, offset by the radius times the factor below. Both directions start and end
	 * at east; clockwise goes through south first and the other direction through north first.
	 */
	public static void addOval(GeneralPath path, Rect2 bounds,
			boolean clockwise) {
		double rx = bounds.size.dx / 2.0;
		double ry = bounds.size.dy / 2.0;
		// Bezier control point distance factor for approximating a quarter ellipse
		double ax = rx * 0.5522847498307935;
		double ay = ry * 0.5522847498307935;
		double xMin = bounds.xMin();
		double xMax = bounds.xMax();
		double yMin = bounds.yMin();
		double yMax = bounds.yMax();
		double xMid = bounds.xCenter();
		double yMid = bounds.yCenter();
		Point2 east = new Point2(xMax, yMid);
		Point2 north = new Point2(xMid, yMin);
		Point2 west = new Point2(xMin, yMid);
		Point2 south = new Point2(xMid, yMax);
		Point2 ne1 = new Point2(east.x, east.y - ay);
		Point2 ne2 = new Point2(north.x + ax, north.y);
		Point2 nw1 = new Point2(north.x - ax, north.y);
		Point2 nw2 = new Point2(west.x, west.y - ay);
		Point2 sw1 = new Point2(west.x, west.y + ay);
		Point2 sw2 = new Point2(south.x - ax, south.y);
		Point2 se1 = new Point2(south.x + ax, south.y);
		Point2 se2 = new Point2(east.x, east.y + ay);

		if (clockwise) {
			moveTo(path, east);
			curveTo(path, se2, se1, south);
			curveTo(path, sw2, sw1, west);
			curveTo(path, nw2, nw1, north);
			curveTo(path, ne2, ne1, east);
		} else {
			moveTo(path, east);
			curveTo(path, ne1, ne2, north);
			curveTo(path, nw1, nw2, west);
			curveTo(path, sw1, sw2, south);
			curveTo(path, se1, se2, east);
		}

		close(path);
	}

	public static void addOval(GeneralPath path, Rect2 bounds) {
		addOval(path, bounds, true);
	}

	/**
	 * Builds the square bounding box centred on center with side 2 * radius and draws it with
	 * addOval, so the circle is the oval of equal radii.
	 */
	public static void addCircle(GeneralPath path, Point2 center,
			double radius, boolean clockwise) {
		addOval(path, new Rect2(center.x - radius, center.y - radius, center.x
				+ radius, center.y + radius, false), clockwise);
	}

	public static void addCircle(GeneralPath path, Point2 center, double radius) {
		addCircle(path, center, radius, true);
	}

	/**
	 * Angles follow Arc2D and are in degrees. The arc is appended with connect set to true, so
	 * when the path already has a current point a line joins it to the start of the arc.
	 */
	public static void addArc(GeneralPath path, Rect2 bounds, double start,
			double extent) {
		Arc2D.Double arc = new Arc2D.Double(bounds.asRectangle2DDouble(),
				start, extent, Arc2D.OPEN);
		path.append(arc, true);
	}

	/**
	 * The first point starts the subpath and the rest are joined by lines. The path is left open,
	 * and an empty collection gives an empty path.
	 */
	public static GeneralPath pathFromPolyline(Collection<Point2> polyline) {
		GeneralPath path = new GeneralPath();
		boolean first = true;

		for (Point2 point : polyline) {
			if (first) {
				moveTo(path, point);
				first = false;
			} else {
				lineTo(path, point);
			}
		}

		return path;
	}

	/**
	 * Converts a chain of Bezier segments into one subpath that starts at the first segment's p1.
	 * Empty segments add a line only when their end lies at least 0.01 away from the last emitted
	 * point (a squared distance of 0.0001), so degenerate joins do not add zero-length lines.
	 * Linear segments become lines and all others cubic curves.
	 */
	public static GeneralPath pathFromSpline(Collection<Bezier2> spline) {
		GeneralPath path = new GeneralPath();
		boolean first = true;
		Point2 lastPoint = null;
		double closeTolerance2 = 0.0001;

		for (Bezier2 seg : spline) {
			if (first) {
				moveTo(path, seg.p1);
				first = false;
				lastPoint = seg.p1;
			}

			if (seg.isEmpty()) {
				if (lastPoint.distanceSquared(seg.p4) >= closeTolerance2) {
					lineTo(path, seg.p4);
					lastPoint = seg.p4;
				}
			} else if (seg.isLinear()) {
				lineTo(path, seg.p4);
				lastPoint = seg.p4;
			} else {
				curveTo(path, seg.p2, seg.p3, seg.p4);
				lastPoint = seg.p4;
			}
		}

		return path;
	}

	/**
	 * Collects n vertices from GeometryUtils.polygonPoint, always asking for the clockwise order,
	 * and lets addPolygon reverse the walk when clockwise is false.
	 */
	public static void addRegularPolygon(GeneralPath path, int n,
			double radius, double angle, boolean clockwise, Point2 offset) {
		Point2List points = new Point2List(n);

		for (int i = 0; i < n; ++i) {
			points.add(GeometryUtils.polygonPoint(n, radius, angle, offset,
					true, i));
		}

		addPolygon(path, points, clockwise);
	}

	public static void addRegularPolygon(GeneralPath path, int n,
			double radius, double angle, boolean clockwise) {
		addRegularPolygon(path, n, radius, angle, clockwise, Point2.ZERO);
	}

	/**
	 * Draws the star as connected strokes rather than an outline: starting from each unvisited
	 * vertex, it keeps jumping by GeometryUtils.nextStarPointIndex until it returns to the start,
	 * then closes that loop. If a loop comes back before reaching every vertex, the outer loop
	 * starts another subpath at the next unvisited vertex, so one call may add several closed
	 * subpaths.
	 */
	public static void addStar(GeneralPath path, int n, int p, double radius,
			double angle, boolean clockwise, Point2 offset) {
		Point2[] points = new Point2[n];

		for (int i = 0; i < n; ++i) {
			points[i] = GeometryUtils.polygonPoint(n, radius, angle, offset,
					clockwise, i);
		}

		boolean[] visited = new boolean[n];

		for (int i = 0; i < n; ++i) {
			if (!visited[i]) {
				moveTo(path, points[i]);
				int j = i;

				do {
					j = GeometryUtils.nextStarPointIndex(n, p, j);

					// The start vertex was already placed by moveTo, so it is not drawn again when
					// the walk returns to it; close() supplies the final edge.
					if (j != i) {
						lineTo(path, points[j]);
						visited[j] = true;
					}
				} while (j != i);

				close(path);
			}
		}
	}

	public static void addStar(GeneralPath path, int n, int p, double radius,
			double angle, boolean clockwise) {
		addStar(path, n, p, radius, angle, clockwise, Point2.ZERO);
	}

	/**
	 * Derives the inner radius from n, p and the outer radius with GeometryUtils.starInnerRadius,
	 * then draws the same outline as the radius-based overload.
	 */
	public static void addStarOutline(GeneralPath path, int n, int p,
			double radius, double angle, boolean clockwise, Point2 offset) {
		addStarOutline(path, n, radius, GeometryUtils.starInnerRadius(n, p,
				radius), angle, clockwise, offset);
	}

	public static void addStarOutline(GeneralPath path, int n, int p,
			double radius, double angle, boolean clockwise) {
		addStarOutline(path, n, p, radius, angle, clockwise, Point2.ZERO);
	}

	/**
	 * Builds a 2n-gon that alternates between the outer radius at even indices and the inner
	 * radius at odd ones. With n = 5 this gives 10 points: 0, 2, 4, 6 and 8 are the tips and the
	 * others the notches between them.
	 */
	public static void addStarOutline(GeneralPath path, int n,
			double outerRadius, double innerRadius, double angle,
			boolean clockwise, Point2 offset) {
		Point2List points = new Point2List(n * 2);

		for (int i = 0; i < n * 2; ++i) {
			double r = (i & 1) == 0 ? outerRadius : innerRadius;
			points.add(GeometryUtils.polygonPoint(n * 2, r, angle, offset, true,
					i));
		}

		addPolygon(path, points, clockwise);
	}

	public static void addStarOutline(GeneralPath path, int n,
			double outerRadius, double innerRadius, double angle,
			boolean clockwise) {
		addStarOutline(path, n, outerRadius, innerRadius, angle, clockwise,
				Point2.ZERO);
	}

	/**
	 * Lays out the text with an identity FontRenderContext with antialiasing and fractional
	 * metrics, then fits its visual bounds into bounds with one uniform scale. Reading the
	 * transform from right to left, the glyphs are first shifted so their visual bounds start at
	 * the origin, then scaled by s, then moved to bounds.origin, which leaves the text at the
	 * top-left of bounds whenever the aspect ratios differ.
	 */
	public static Shape createGlyphShape(String text, Font font, Rect2 bounds) {
		GlyphVector glyph = font.createGlyphVector(new FontRenderContext(null,
				true, true), text);
		Shape shape = glyph.getOutline();
		Rect2 b1 = new Rect2(glyph.getVisualBounds());
		double s = b1.size.scaleToFitFactor(bounds.size);
		AffineTransform tx = new AffineTransform();
		tx.translate(bounds.origin.x, bounds.origin.y);
		tx.scale(s, s);
		tx.translate(-b1.origin.x, -b1.origin.y);

		GeneralPath result = new GeneralPath(shape);
		result.transform(tx);
		return result;
	}

	public static boolean contains(Shape shape, Point2 point) {
		return shape.contains(point.asPoint2DDouble());
	}

	/**
	 * Searches by bisection for the parameter where the segment enters the shape. A midpoint found
	 * inside becomes tHigh, one found outside becomes tLow, and tMid is always taken from
	 * MathUtils.denormalize at 0.5 between the bracket ends, so after maxIterations steps tMid
	 * lies inside the last bracket. The search assumes one crossing from outside toward inside as
	 * t rises.
	 */
	public static double parameterOfIntersection(Bezier2 seg, Shape shape,
			int maxIterations) {
		double tLow = 0;
		double tMid = 0.5;
		double tHigh = 1;
		boolean found = false;

		for (int i = 0; i < maxIterations; ++i) {
			Point2 pointMid = seg.point(tMid);

			if (contains(shape, pointMid)) {
				tHigh = tMid;
				found = true;
				double pct = 0.5;
				tMid = MathUtils.denormalize(pct, tLow, tHigh);
			} else {
				tLow = tMid;
				double pct = 0.5;
				tMid = MathUtils.denormalize(pct, tMid, tHigh);
			}
		}

		// When no sampled point was inside the shape, the result is 1, the segment's end, instead
		// of wherever the bracket ended up.
		if (!found) {
			tMid = 1;
		}

		return tMid;
	}

	/**
	 * Seven iterations narrow the bracket to about 1/128 of the parameter range.
	 */
	public static double parameterOfIntersection(Bezier2 seg, Shape shape) {
		return parameterOfIntersection(seg, shape, 7);
	}

	/**
	 * Same bisection as the Bezier2 overload, sampling the line with Line2.point; with no hit it
	 * also returns 1.
	 */
	public static double parameterOfIntersection(Line2 line, Shape shape,
			int maxIterations) {
		double tLow = 0;
		double tMid = 0.5;
		double tHigh = 1;
		boolean found = false;

		for (int i = 0; i < maxIterations; ++i) {
			Point2 pointMid = line.point(tMid);

			if (contains(shape, pointMid)) {
				tHigh = tMid;
				found = true;
				double pct = 0.5;
				tMid = MathUtils.denormalize(pct, tLow, tHigh);
			} else {
				tLow = tMid;
				double pct = 0.5;
				tMid = MathUtils.denormalize(pct, tMid, tHigh);
			}
		}

		if (!found) {
			tMid = 1;
		}

		return tMid;
	}

	public static double parameterOfIntersection(Line2 line, Shape shape) {
		return parameterOfIntersection(line, shape, 7);
	}

	/**
	 * Debug dump to standard error: the shape, its winding rule and every segment with its
	 * coordinates, on one line. Only the coordinates that belong to each segment type are printed
	 * from the shared six-slot buffer.
	 */
	public static void printShape(Shape shape) {
		PathIterator pi = shape.getPathIterator(null);
		System.err.print("#### " + shape + " ");

		int windingRule = pi.getWindingRule();

		switch (windingRule) {
		case PathIterator.WIND_EVEN_ODD:
			System.err.print("WIND_EVEN_ODD");
			break;

		case PathIterator.WIND_NON_ZERO:
			System.err.print("WIND_NON_ZERO");
			break;

		default:
			System.err.print(windingRule);
			break;
		}

		double[] coords = new double[6];

		while (!pi.isDone()) {
			int segType = pi.currentSegment(coords);

			switch (segType) {
			case PathIterator.SEG_CLOSE:
				System.err.print(SEG_CLOSE);
				break;

			case PathIterator.SEG_CUBICTO:
				System.err.print(SEG_CUBICTO + ":{(" + coords[0] + "," + coords[1] + ") (" + coords[2] + "," + coords[3]
						+ ") (" + coords[4] + "," + coords[5] + ")}");
				break;

			case PathIterator.SEG_LINETO:
				System.err.print(SEG_LINETO + ":{(" + coords[0] + "," + coords[1] + ")}");
				break;

			case PathIterator.SEG_MOVETO:
				System.err.print(SEG_MOVETO + ":{(" + coords[0] + "," + coords[1] + ")}");
				break;

			case PathIterator.SEG_QUADTO:
				System.err.print(SEG_QUADTO + ":{(" + coords[0] + "," + coords[1] + ") (" + coords[2] + "," + coords[3]
						+ ")}");
				break;

			default:
				System.err.print(" UNKNOWN:" + segType);
				break;
			}

			pi.next();
		}

		System.err.print("\n");
	}

	/**
	 * Writes one child element per path segment under a root shape element, in path order. Any
	 * winding rule other than even-odd is recorded as nonZero; the name attribute is written only
	 * when name is not null. A segment type outside the five PathIterator kinds throws a
	 * RuntimeException.
	 */
	public static Document asXML(Shape shape, String name) 
			throws ParserConfigurationException		{
		Document xml = XML.newDocument(SHAPE_TAG);
		Element elem = xml.getDocumentElement();
		if (name != null) XML.setAttribute(elem, NAME_ATTR, name);
		PathIterator pi = shape.getPathIterator(null);
		int windingRule = pi.getWindingRule();
		XML.setAttribute(elem, WINDING_RULE_ATTR,
				windingRule == PathIterator.WIND_EVEN_ODD ? EVEN_ODD_VALUE : NON_ZERO_VALUE);
		double[] coords = new double[6];

		while (!pi.isDone()) {
			int segType = pi.currentSegment(coords);
			Element seg;
			
			switch (segType) {
			case PathIterator.SEG_MOVETO:
				seg = XML.newElement(xml, MOVETO_TAG, new Point2(coords[0], coords[1]));
				break;
			case PathIterator.SEG_LINETO:
				seg = XML.newElement(xml, LINETO_TAG, new Point2(coords[0], coords[1])); 
				break;
			case PathIterator.SEG_QUADTO:
				seg = XML.newElement(xml, QUADTO_TAG, new Point2(coords[0], coords[1]), new Point2(coords[2], coords[3]));
				break;
			case PathIterator.SEG_CUBICTO:
				seg = XML.newElement(xml, CUBICTO_TAG, new Point2(coords[0], coords[1]), new Point2(coords[2], coords[3]), new Point2(coords[4], coords[5]));
				break;
			case PathIterator.SEG_CLOSE:
				seg = XML.newElement(xml, CLOSE_TAG); 
				break;
			default: 
				throw new RuntimeException("Unknown segment type: " + segType);
			}
			
			elem.appendChild(seg);
			pi.next();
		}
		return xml;
	}

	/**
	 * Rebuilds a GeneralPath from the XML written by asXML. The winding rule must be present and
	 * be either nonZero or evenOdd, otherwise a RuntimeException is thrown; a missing attribute
	 * reads as none and fails the same way. Each segment reads its point2 children in document
	 * order, so the points must appear in the same order asXML wrote them, and tags with other
	 * names are skipped.
	 */
	public static Shape shapeFromXML(Document xml) throws IOException {
		GeneralPath result = new GeneralPath();
		Element elem = xml.getDocumentElement();
		String windingRuleString = XML.getAttribute(elem, WINDING_RULE_ATTR, "none");
		int windingRule;
		
		if (windingRuleString.equals(NON_ZERO_VALUE)) {
			windingRule = PathIterator.WIND_NON_ZERO;
		} else if (windingRuleString.equals(EVEN_ODD_VALUE)) {
			windingRule = PathIterator.WIND_EVEN_ODD;
		} else {
			throw new RuntimeException("Unknown winding rule:" + windingRuleString);
		}
		result.setWindingRule(windingRule);
		
		Collection segs = XML.childElements(elem);
		
		for (Iterator segIter = segs.iterator(); segIter.hasNext(); ) {
			Element seg = (Element) segIter.next();
			Iterator pointIter = XML.childElements(seg, "point2").iterator();
			String tagName = seg.getNodeName();
			
			if (tagName.equals(CLOSE_TAG)) {
				close(result);
			} else if (tagName.equals(CUBICTO_TAG)) {
				curveTo(result, (Point2) Point2.fromElement((Element) pointIter.next()), (Point2) Point2.fromElement((Element) pointIter.next()), (Point2) Point2.fromElement((Element) pointIter.next()));
			} else if (tagName.equals(LINETO_TAG)) {
				lineTo(result, (Point2) Point2.fromElement((Element) pointIter.next()));
			} else if (tagName.equals(MOVETO_TAG)) {
				moveTo(result, (Point2) Point2.fromElement((Element) pointIter.next()));
			} else if (tagName.equals(QUADTO_TAG)) {
				quadTo(result, (Point2) Point2.fromElement((Element) pointIter.next()), (Point2) Point2.fromElement((Element) pointIter.next()));
			}
		}

		return result;
	}

	public static Document asXML(Shape shape) 
			throws ParserConfigurationException		{
		return asXML(shape, null);
	}

	/**
	 * Errors are printed as stack traces and not rethrown, so a failure prints nothing to standard
	 * output.
	 */
	public static void printShapeAsXML(Shape shape, String name) {
		try {
			System.out.println(XML.toString(asXML(shape, name)));
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public static void printShapeAsXML(Shape shape) {
		printShapeAsXML(shape, null);
	}

	/**
	 * Writes the shape in the binary tag-and-float format to a file named saveName in the user's
	 * home directory, replacing any existing file. I/O errors are printed, not thrown.
	 */
	public static void saveShape(String saveName, Shape shape) {
		File file = new File(System.getProperty("user.home"), saveName);

		try {
			DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
			saveShapeToStream(shape, stream);
			stream.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Prints the binary form as a Java byte-array literal named by name, with a line break after
	 * every 20 values, so a shape can be pasted into source and read back.
	 */
	public static void saveShapeData(Shape shape, String name) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);

		try {
			saveShapeToStream(shape, stream);
			System.out.println("\nbyte[] " + name + " = {\n");
			byte[] hex = byteStream.toByteArray();
			int j = 0;

			for (byte h : hex) {
				System.out.print("  " + Byte.toString(h) + "," + (++j % 20 == 0 ? "\n" : ""));
			}

			System.out.println("};");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Writes each segment as its UTF tag followed by its coordinates as floats: six for a cubic,
	 * four for a quad, two for a move or line and none for a close. Coordinates are read as
	 * floats, so double precision is lost. The winding rule is not written.
	 */
	private static void saveShapeToStream(Shape shape, DataOutputStream stream) throws IOException {
		PathIterator pi = shape.getPathIterator(null);
		float[] coords = new float[6];

		while (!pi.isDone()) {
			int segType = pi.currentSegment(coords);

			switch (segType) {
			case PathIterator.SEG_CLOSE:
				stream.writeUTF(SEG_CLOSE);
				break;

			case PathIterator.SEG_CUBICTO:
				stream.writeUTF(SEG_CUBICTO);

				// A cubic uses all six slots of the buffer, so the whole array is written.
				for (float i : coords) {
					stream.writeFloat(i);
				}

				break;

			case PathIterator.SEG_LINETO:
				stream.writeUTF(SEG_LINETO);
				stream.writeFloat(coords[0]);
				stream.writeFloat(coords[1]);
				break;

			case PathIterator.SEG_MOVETO:
				stream.writeUTF(SEG_MOVETO);
				stream.writeFloat(coords[0]);
				stream.writeFloat(coords[1]);
				break;

			case PathIterator.SEG_QUADTO:
				stream.writeUTF(SEG_QUADTO);

				for (int i = 0; i < 4; ++i) {
					stream.writeFloat(coords[i]);
				}

				break;

			default:
				System.err.print(" UNKNOWN:" + segType);
				break;
			}

			pi.next();
		}
	}

	/**
	 * Reads the format written by saveShapeToStream from the user's home directory. Because the
	 * stream carries no winding rule, the result always uses non-zero. On a missing or unreadable
	 * file the error is printed and the path read so far is returned, which is empty when nothing
	 * could be read.
	 */
	public static Shape loadShape(String loadName) {
		File file = new File(System.getProperty("user.home"), loadName);
		GeneralPath shape = new GeneralPath();
		shape.setWindingRule(PathIterator.WIND_NON_ZERO);

		try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
			float[] coords = new float[6];

			// Reads until available() reports no more bytes, taking one tag and then the number of
			// floats that tag implies.
			while (stream.available() > 0) {
				String tag = stream.readUTF();

				if (tag.equals(SEG_CLOSE)) {
					shape.closePath();
				} else if (tag.equals(SEG_CUBICTO)) {
					for (int i = 0; i < 6; ++i) {
						coords[i] = stream.readFloat();
					}

					shape.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
				} else if (tag.equals(SEG_LINETO)) {
					for (int i = 0; i < 2; ++i) {
						coords[i] = stream.readFloat();
					}

					shape.lineTo(coords[0], coords[1]);
				} else if (tag.equals(SEG_MOVETO)) {
					for (int i = 0; i < 2; ++i) {
						coords[i] = stream.readFloat();
					}

					shape.moveTo(coords[0], coords[1]);
				} else if (tag.equals(SEG_QUADTO)) {
					for (int i = 0; i < 4; ++i) {
						coords[i] = stream.readFloat();
					}

					shape.quadTo(coords[0], coords[1], coords[2], coords[3]);
				}
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return shape;
	}

	/**
	 * Copies the shape segment by segment with every coordinate rounded to one decimal place,
	 * keeping the winding rule, so nearly equal coordinates become equal and printed output stays
	 * short.
	 */
	public static Shape mungeShape(Shape shape) {
		GeneralPath result = new GeneralPath();
		PathIterator pi = shape.getPathIterator(null);
		result.setWindingRule(pi.getWindingRule());
		float[] coords = new float[6];

		while (!pi.isDone()) {
			int segType = pi.currentSegment(coords);

			switch (segType) {
			case PathIterator.SEG_MOVETO:
				result.moveTo(munge(coords[0]), munge(coords[1]));
				break;

			case PathIterator.SEG_LINETO:
				result.lineTo(munge(coords[0]), munge(coords[1]));
				break;

			case PathIterator.SEG_QUADTO:
				result.quadTo(munge(coords[0]), munge(coords[1]), 
				              munge(coords[2]), munge(coords[3]));
				break;

			case PathIterator.SEG_CUBICTO:
				result.curveTo(munge(coords[0]), munge(coords[1]),
				               munge(coords[2]), munge(coords[3]), 
				               munge(coords[4]), munge(coords[5]));
				break;

			case PathIterator.SEG_CLOSE:
				result.closePath();
				break;

			default:
				throw new RuntimeException("Unknown type:" + segType);
			}

			pi.next();
		}

		return result;
	}

	/**
	 * Scales by ten, rounds with Math.round (halves go up), then scales back: 3.14159 becomes 3.1,
	 * 2.25 becomes 2.3 and -2.25 becomes -2.2.
	 */
	private static float munge(float coord) {
		return Math.round(coord * 10f) / 10f;
	}

	/**
	 * cornerRadius is passed unchanged as RoundRectangle2D's arc width and arc height.
	 */
	public static RoundRectangle2D roundRectangleShape(Rect2 bounds, double cornerRadius) {
		return new RoundRectangle2D.Double(bounds.origin.x, bounds.origin.y, bounds.size.dx, bounds.size.dy, cornerRadius, cornerRadius);
	}

	/**
	 * Each value is cast to int, which truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2
	 * before the integer fill.
	 */
	public static void fillRect(Graphics g, Rect2 bounds) {
		g.fillRect((int) bounds.origin.x, (int) bounds.origin.y, (int) bounds.size.dx, (int) bounds.size.dy);
	}

	public static void drawRect(Graphics g, Rect2 bounds) {
		g.drawRect((int) bounds.origin.x, (int) bounds.origin.y, (int) bounds.size.dx, (int) bounds.size.dy);
	}

	/**
	 * Marks the spline's control structure: a yellow dot at p2 for a quadratic segment, green at
	 * p2 and blue at p3 for a cubic, and red end points. The first segment's start point is drawn
	 * once and then each segment's end, so shared joins are not drawn twice. The color is restored
	 * afterward.
	 */
	public static void drawSplineControlPoints(Graphics2D g, Collection<Bezier2> spline) {
		Disposer disposer = saveColor(g);
		
		try {
			boolean first = true;
			
			for (Bezier2 seg : spline) {
				if (!seg.isLinear()) {
					if (seg.isQuadratic()) {
						setColor(g, ColorRGB.YELLOW);
						drawDot(g, seg.p2, 3);
					} else {
						setColor(g, ColorRGB.GREEN);
						drawDot(g, seg.p2, 3);
						setColor(g, ColorRGB.BLUE);
						drawDot(g, seg.p3, 3);
					}
				}
				
				setColor(g, ColorRGB.RED);
				
				if (first) {
					drawDot(g, seg.p1, 2);
				}
				
				drawDot(g, seg.p4, 2);
				first = false;
			}
		} finally {
			disposer.dispose();
		}
	}

	/**
	 * radius is doubled to a diameter, and the square of that side is placed relative to center by
	 * Rect2.alignTo with anchor value 146 before the ellipse is filled in the current color.
	 */
	public static void drawDot(Graphics2D g, Point2 center, double radius) {
		radius *= 2;
		Rect2 bounds = new Rect2(Point2.ZERO, new Delta2(radius, radius))
		.alignTo(center, 146);
		g.fill(new Ellipse2D.Double(bounds.origin.x, bounds.origin.y,
				bounds.size.dx, bounds.size.dy));
	}

	/**
	 * Fills and then outlines the same ellipse, so the outline paints over the edge of the fill.
	 * The caller's color is restored in finally, even though this method changes it twice.
	 */
	public static void drawDot(Graphics2D g, Point2 center, double radius,
			ColorRGB fillColor, ColorRGB strokeColor, double strokeWidth) {
		Disposer disposer = saveColor(g);

		try {
			radius *= 2;
			Rect2 bounds = new Rect2(Point2.ZERO, new Delta2(radius, radius))
					.alignTo(center, 146);
			Ellipse2D.Double ellipse = new Ellipse2D.Double(bounds.origin.x,
					bounds.origin.y, bounds.size.dx, bounds.size.dy);
			setColor(g, fillColor);
			fill(g, ellipse);
			setColor(g, strokeColor);
			stroke(g, ellipse, strokeWidth);
		} finally {
			disposer.dispose();
		}
	}

	/**
	 * Same as drawDot, but with separate x and y radii that are doubled into the ellipse's width
	 * and height.
	 */
	public static void drawEllipticalDot(Graphics2D g, Point2 center, Delta2 radius) {
		radius = radius.multiply(2);
		Rect2 bounds = new Rect2(Point2.ZERO, radius).alignTo(center, 146);
		g.fill(new Ellipse2D.Double(bounds.origin.x, bounds.origin.y,
				bounds.size.dx, bounds.size.dy));
	}

	public static void drawEllipticalDot(Graphics2D g, Point2 center, Delta2 radius,
			ColorRGB fillColor, ColorRGB strokeColor, double strokeWidth) {
		Disposer disposer = saveColor(g);
		
		try {
			radius = radius.multiply(2); 
			Rect2 bounds = new Rect2(Point2.ZERO, radius).alignTo(center, 146); 
			Ellipse2D.Double ellipse = new Ellipse2D.Double(bounds.origin.x,
					bounds.origin.y, bounds.size.dx, bounds.size.dy); 
			setColor(g, fillColor);
			fill(g, ellipse);
			setColor(g, strokeColor);
			stroke(g, ellipse, strokeWidth);
		} finally {
			disposer.dispose();
		}
	}

	/**
	 * Fills a triangle whose base is the left edge of bounds and whose tip is the midpoint of the
	 * right edge, in color; the previous color is restored afterward.
	 */
	public static void drawTriangleRight(Graphics2D g, Rect2 bounds, ColorRGB color) {
		Disposer disposer = saveColor(g, color);

		try {
			Delta2 edgeOfSquare = new Delta2(0, 0);
			Rect2 square = bounds.inset(edgeOfSquare);
			GeneralPath path = new GeneralPath();
			moveTo(path, square.xMin_yMin());
			lineTo(path, new Point2(square.xMax(), square.yCenter()));
			lineTo(path, square.xMin_yMax());
			fill(g, path);
		} finally {
			disposer.dispose();
		}
	}

	/**
	 * Fills a triangle whose base is the top edge of bounds and whose tip is the middle of the
	 * bottom edge.
	 */
	public static void drawTriangleDown(Graphics2D g, Rect2 bounds, ColorRGB color) {
		Disposer disposer = saveColor(g, color);

		try {
			GeneralPath path = new GeneralPath();
			moveTo(path, bounds.xMin_yMin());
			lineTo(path, bounds.xMax_yMin());
			lineTo(path, new Point2(bounds.xCenter(), bounds.yMax()));
			fill(g, path);
		} finally {
			disposer.dispose();
		}
	}

	/**
	 * w and h are doubled like radii to give the box size, and r is used as both arc width and arc
	 * height of the rounded rectangle.
	 */
	public static void drawRoundRectDot(Graphics2D g, Point2 center, double w, double h,
			double r, ColorRGB fillColor, ColorRGB strokeColor, double strokeWidth) {
		Disposer disposer = saveColor(g);
		
		try {
			Rect2 bounds = new Rect2(Point2.ZERO, new Delta2(w * 2, h * 2))
					.alignTo(center, 146);
			RoundRectangle2D.Double round = new RoundRectangle2D.Double(bounds.origin.x, bounds.origin.y, bounds.size.dx,
					bounds.size.dy, r, r);
			setColor(g, fillColor);
			fill(g, round);
			setColor(g, strokeColor);
			stroke(g, round, strokeWidth);
		} finally {
			disposer.dispose();
		}
	}

	/**
	 * Builds one path with the rectangle, both diagonals and, when withMidlines is set, segments
	 * from the centre to the middle of the top edge and of the left edge, then strokes it all at
	 * once in color.
	 */
	public static void drawCrossedBox(Graphics2D g, Rect2 bounds, 
	                                  ColorRGB color, double strokeWidth, boolean withMidlines) {
		Disposer disposer = saveColor(g, color);
		
		try {
			GeneralPath path = new GeneralPath();
			addRectangle(path, bounds);
			moveTo(path, bounds.xMin_yMin());
			lineTo(path, bounds.xMax_yMax());
			moveTo(path, bounds.xMin_yMax());
			lineTo(path, bounds.xMax_yMin());
			if (withMidlines) {
				moveTo(path, bounds.center());
				lineTo(path, new Point2(bounds.xCenter(), bounds.yMin()));
				moveTo(path, bounds.center());
				lineTo(path, new Point2(bounds.xMin(), bounds.yCenter()));
			}
			stroke(g, path, strokeWidth);
		} finally {
			disposer.dispose();
		}
	}

	public static void drawCrossedBox(Graphics2D g, Rect2 bounds, 
	                                  ColorRGB color, double strokeWidth) {
		drawCrossedBox(g, bounds, color, strokeWidth, false);
	}

	/**
	 * Draws through a GlyphVector built with the graphics' own font and render context; lowerLeft
	 * is the start of the baseline, not the top-left corner of the text.
	 */
	public static void drawString(Graphics2D g, String str, Point2 lowerLeft) {
		g.drawGlyphVector(g.getFont().createGlyphVector(g.getFontRenderContext(), str.toCharArray()), 
				(float) lowerLeft.x, (float) lowerLeft.y);
	}

	/**
	 * Turns pt and anchor into a baseline start with alignedStringPoint, using the graphics'
	 * current font and render context.
	 */
	public static void drawString(Graphics2D g, String str, Point2 pt, int anchor) {
		drawString(g, str, alignedStringPoint(g.getFontRenderContext(), g.getFont(), str, pt, anchor));
	}

	public static void fill(Graphics2D g, Shape shape) {
		g.fill(shape);
	}

	public static void fill(Graphics2D g, Rect2 bounds) {
		g.fill(bounds.asRectangle2DDouble());
	}

	/**
	 * Fills the outline that a BasicStroke of this width produces, so the line is painted with the
	 * current paint while the Graphics2D's own stroke setting stays unchanged.
	 */
	public static void stroke(Graphics2D g, Shape shape, double strokeWidth) {
		stroke(g, shape, new BasicStroke((float) strokeWidth));
	}

	/**
	 * Always uses square caps; join must be one of BasicStroke's JOIN constants, and the miter
	 * limit is converted to float.
	 */
	public static void stroke(Graphics2D g, Shape shape, double strokeWidth, int join,
			int miterLimit) {
		stroke(g, shape, new BasicStroke((float) strokeWidth, BasicStroke.CAP_SQUARE, join, (float) miterLimit));
	}

	public static void stroke(Graphics2D g, Shape shape, Stroke stroke) {
		g.fill(stroke.createStrokedShape(shape));
	}

	/**
	 * Transforms only the xMin/yMin and xMax/yMax corners and builds a Rect2 from them. The casts
	 * hold only when asPoint2DDouble returns a Point2D.Double, since AffineTransform allocates a
	 * result of the source point's class when the destination is null.
	 */
	public static Rect2 transform(Rect2 rect, AffineTransform tx) {
		Point2D.Double minPt = (Point2D.Double) tx.transform(rect.xMin_yMin().asPoint2DDouble(), null);
		Point2D.Double maxPt = (Point2D.Double) tx.transform(rect.xMax_yMax().asPoint2DDouble(), null);
		return new Rect2(minPt.x, minPt.y, maxPt.x, maxPt.y, false);
	}

	/**
	 * Height of the visual (inked) bounds of sample, so the result depends on which glyphs are in
	 * sample and not on the font's nominal size.
	 */
	public static double getGlyphHeight(FontRenderContext context, Font font, String sample) {
		GlyphVector glyphVector = font.createGlyphVector(context, sample);
		Rectangle2D visualBounds = glyphVector.getVisualBounds();
		return visualBounds.getHeight();
	}

	public static double getUppercaseHeight(FontRenderContext context, Font font) {
		return getGlyphHeight(context, font, "XOM");
	}

	public static double getLowercaseHeight(FontRenderContext context, Font font) {
		return getGlyphHeight(context, font, "x");
	}

	public static double getNumeralHeight(FontRenderContext context, Font font) {
		return getGlyphHeight(context, font, "0");
	}

	public static Rect2 getStringBounds(FontRenderContext context, Font font, String str) {
		return new Rect2(font.getStringBounds(str, context));
	}

	/**
	 * Ascent, descent and leading come from the line metrics for "X"; for most fonts these do not
	 * depend on the characters measured.
	 */
	public static double getAscent(FontRenderContext context, Font font) {
		return font.getLineMetrics("X", context).getAscent();
	}

	public static double getDescent(FontRenderContext context, Font font) {
		return font.getLineMetrics("X", context).getDescent();
	}

	public static double getLeading(FontRenderContext context, Font font) {
		return font.getLineMetrics("X", context).getLeading();
	}

	/**
	 * Font.getStringBounds reports the logical bounds relative to the baseline start, so their
	 * origin.y is negative (minus the ascent). The bounds are aligned to pt with anchor, and the
	 * ascent is added back to get the baseline. For bounds with origin (0, -12) aligned so their
	 * top-left is at (100, 50), the result is (100, 62).
	 */
	public static Point2 alignedStringPoint(FontRenderContext context, Font font, 
	                                        String str, Point2 pt, int anchor) {
		Rect2 stringBounds = getStringBounds(context, font, str);
		Point2 stringRectOrigin = stringBounds.origin;
		stringBounds = stringBounds.alignTo(pt, anchor);
		pt = stringBounds.origin.add(stringRectOrigin.x, -stringRectOrigin.y);
		return pt;
	}

	/**
	 * Lists the family names installed in the local graphics environment, in the order the
	 * environment returns them.
	 */
	public static List<String> getAvailableFontFamilyNames() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		return Arrays.asList(ge.getAvailableFontFamilyNames());
	}

	@SuppressWarnings("unused")
	public static void debugDumpAvailableFontFamilyNames() {
		for (String s : getAvailableFontFamilyNames()) {
			System.out.println(s);
		}
	}

	/**
	 * component must be showing on screen, because getLocationOnScreen throws
	 * IllegalComponentStateException otherwise.
	 */
	public static Point2 convertComponentToScreen(Component component, Point2 pt) {
		return pt.add(new Point2(component.getLocationOnScreen()).asDelta2());
	}

	public static Point2 convertScreenToComponent(Component component, Point2 pt) {
		return pt.subtract(new Point2(component.getLocationOnScreen()).asDelta2());
	}
	
	/**
	 * Wraps the item's current border in an empty border with a left inset of MENU_INDENT *
	 * indentLevel pixels, so level 2 adds 20 pixels. Each call wraps again, so calling this twice
	 * on one item adds both indents.
	 */
	public static void setMenuItemIndent(JMenuItem menuItem, int indentLevel) {
		menuItem.setBorder(
			BorderFactory.createCompoundBorder(
				new EmptyBorder(0, AWT.MENU_INDENT * indentLevel, 0, 0),
				menuItem.getBorder()
			)
		);
	}

	/**
	 * Built on the first call; if the platform refuses a Robot, the AWTException is rethrown as a
	 * RuntimeException and the next call tries again.
	 */
	public static Robot getRobot() {
		if (robot == null) {
			try {
				robot = new Robot();
			} catch (AWTException e) {
				throw new RuntimeException(e);
			}
		}
		return robot;
	}

	public static void mouseMove(Point2i pt) {
		getRobot().mouseMove(pt.x, pt.y);
	}

	/**
	 * pt is in the component's coordinates and is converted to screen coordinates before the robot
	 * moves the pointer.
	 */
	public static void mouseMove(Component component, Point2i pt) {
		pt = convertComponentToScreen(component, pt.asPoint2()).asPoint2i();
		mouseMove(pt);
	}

	/**
	 * frac is clamped to 0..1, and each of the four channels is interpolated separately and
	 * truncated to int. Red going from 0 to 255 at frac 0.5 gives 127.5, stored as 127.
	 */
	public static Color interpolateLinear(Color c1, Color c2, float frac) {
		frac = Math.max(0f, Math.min(1.0f, frac));
		
		int r = (int) (c1.getRed()   + frac * (c2.getRed()   - c1.getRed()));
		int g = (int) (c1.getGreen() + frac * (c2.getGreen() - c1.getGreen()));
		int b = (int) (c1.getBlue()  + frac * (c2.getBlue()  - c1.getBlue()));
		int a = (int) (c1.getAlpha() + frac * (c2.getAlpha() - c1.getAlpha()));
		
		return new Color(r, g, b, a);
	}

	/**
	 * Reads the toolkit's multi-click interval in milliseconds and falls back to 500 when the
	 * desktop property is not set.
	 */
	public static int getMultiClickInterval() {
		Integer result = DEFAULT_MULTI_CLICK_INTERVAL; 
		
		Object obj = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		if (obj != null) {
			result = (Integer) obj; 
		}
		
		return result;
	}
	
	/**
	 * Counts clicks that follow each other within the system multi-click interval. Each new click
	 * is measured against the one just before it, not against the first click in the series.
	 */
	public static class MultiClickCounter {
		private int clickCount;
		private long lastClickTime;

		public void reset() {
			clickCount = 0;
			lastClickTime = 0;
		}

		public int getClickCount() {
			return clickCount;
		}

		/**
		 * With an interval of 500 ms, clicks at t, t+300 and t+900 give counts of 1, 2 and 1,
		 * because 900 - 500 is more than 300. Right after construction or reset, lastClickTime is
		 * 0, so the first click always counts as 1.
		 */
		public void click() {
			long now = System.currentTimeMillis();
			if (now - AWT.getMultiClickInterval() > lastClickTime) {
				clickCount = 1;
			} else {
				clickCount++;
			}
			lastClickTime = now;
		}
	}

}
