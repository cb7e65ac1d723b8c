/*
 * Static helpers for plane geometry: angle conversion and normalization, distances, easing curves,
 * miters and polygon insetting, polyline-to-Bezier splines, and star polygon construction. The
 * alignment constants pack three bit flags per axis into one int. insetPolygon calls miterPoint
 * once per vertex with its wrapped neighbours. The star helpers chain polygonPoint into
 * starSegment into starInnerRadius, which intersects two Line2 segments. No method keeps state
 * between calls.
 */
package com.lorrerel.geom;

import com.lorrerel.MathUtils;

import java.util.Iterator;
import java.util.List;

public class GeometryUtils {
  public static final double GOLDEN_RATIO = 1.618033988749895;
	public static final double POINTS_PER_INCH = 72.0;
	public static final double PI = Math.PI;
	public static final double PI_OVER_TWO = Math.PI / 2.0;
	public static final double TWO_PI = 2.0 * Math.PI;
    public static final double RAD_TO_DEG = (180.0 / PI);
    public static final double DEG_TO_RAD = 0.017453292519943295;
	
	/**
	 * Each axis gets three bits (min, center, max), and NONE is zero, so or-ing it in adds
	 * nothing.
	 */
	public static final int ALIGN_MASK_NONE = 0x00;
	public static final int ALIGN_MASK_MIN = 0x01;
	public static final int ALIGN_MASK_CENTER = 0x02;
	public static final int ALIGN_MASK_MAX = 0x04;
	public static final int ALIGN_MASK_ANY = ALIGN_MASK_MIN | ALIGN_MASK_CENTER | ALIGN_MASK_MAX;
	
	/**
	 * Shifts of 0, 3 and 6 put X in bits 0–2, Y in bits 3–5 and Z in bits 6–8, so the fields never
	 * overlap; for example ALIGN_ALL_CENTER is 2 | 16 | 128 = 146.
	 */
	public static final int ALIGN_SHIFT_X = 0;
	public static final int ALIGN_SHIFT_Y = 3;
	public static final int ALIGN_SHIFT_Z = 6;
	
	public static final int ALIGN_X_NONE = ALIGN_MASK_NONE << ALIGN_SHIFT_X;
	public static final int ALIGN_X_MIN = ALIGN_MASK_MIN << ALIGN_SHIFT_X;
	public static final int ALIGN_X_CENTER = ALIGN_MASK_CENTER << ALIGN_SHIFT_X;
	public static final int ALIGN_X_MAX = ALIGN_MASK_MAX << ALIGN_SHIFT_X;
	
	public static final int ALIGN_Y_NONE = ALIGN_MASK_NONE << ALIGN_SHIFT_Y;
	public static final int ALIGN_Y_MIN = ALIGN_MASK_MIN << ALIGN_SHIFT_Y;
	public static final int ALIGN_Y_CENTER = ALIGN_MASK_CENTER << ALIGN_SHIFT_Y;
	public static final int ALIGN_Y_MAX = ALIGN_MASK_MAX << ALIGN_SHIFT_Y;
	
	public static final int ALIGN_Z_NONE = ALIGN_MASK_NONE << ALIGN_SHIFT_Z;
	public static final int ALIGN_Z_MIN = ALIGN_MASK_MIN << ALIGN_SHIFT_Z;
	public static final int ALIGN_Z_CENTER = ALIGN_MASK_CENTER << ALIGN_SHIFT_Z;
	public static final int ALIGN_Z_MAX = ALIGN_MASK_MAX << ALIGN_SHIFT_Z;
	
	public static final int ALIGN_ALL_NONE = ALIGN_X_NONE | ALIGN_Y_NONE | ALIGN_Z_NONE;
	public static final int ALIGN_ALL_MIN = ALIGN_X_MIN | ALIGN_Y_MIN | ALIGN_Z_MIN;
	public static final int ALIGN_ALL_CENTER = ALIGN_X_CENTER | ALIGN_Y_CENTER | ALIGN_Z_CENTER;
	public static final int ALIGN_ALL_MAX = ALIGN_X_MAX | ALIGN_Y_MAX | ALIGN_Z_MAX;
    
    public static double radiansFromDegrees(double degrees) { return DEG_TO_RAD * degrees; }

    public static double degreesFromRadians(double radians) { return RAD_TO_DEG * radians; }

    public static double sinDeg(double degrees) { return Math.sin(DEG_TO_RAD * degrees); }

    public static double cosDeg(double degrees) { return Math.cos(DEG_TO_RAD * degrees); }

    public static double distance(double dx, double dy) { return Math.sqrt((dx * dx) + (dy * dy)); }

    public static double distance(double x1, double y1, double x2, double y2) { return distance(x2 - x1, y2 - y1); }

    public static double distance(double dx, double dy, double dz) { return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz)); }

    public static double distance(double x1, double y1, double z1, double x2, double y2, double z2) { return distance(x2 - x1, y2 - y1, z2 - z1); }

    /**
     * The squared forms skip Math.sqrt, and since both values are non-negative, comparing squares
     * orders distances the same way.
     */
    public static double distanceSquared(double dx, double dy) { return (dx * dx) + (dy * dy); }

    public static double distanceSquared(double x1, double y1, double x2, double y2) { return distanceSquared(x2 - x1, y2 - y1); }

    public static double distanceSquared(double dx, double dy, double dz) { return (dx * dx) + (dy * dy) + (dz * dz); }

    public static double distanceSquared(double x1, double y1, double z1, double x2, double y2, double z2) { return distanceSquared(x2 - x1, y2 - y1, z2 - z1); }

    /**
     * Math.atan2 takes y first, so the deltas are passed swapped; the result lies in [-π, π].
     */
    public static double angle(double dx, double dy) { return Math.atan2(dy, dx); }
        
    public static double angle(double x1, double y1, double x2, double y2) { return angle(x2 - x1, y2 - y1); }
    
    /**
     * One full turn is added or subtracted first, and Math.IEEEremainder runs only if the value is
     * still out of range; that call returns a value in [-π, π] rather than [0, 2π]. Exactly 0 and
     * 2π pass through unchanged. Example: 3π becomes π, and -π/2 becomes 3π/2.
     */
    public static double normalizeAngle(double angle) {
    	if (angle > TWO_PI) {
    		angle -= TWO_PI;
    		if (angle > TWO_PI) {
    			angle = Math.IEEEremainder(angle, TWO_PI);
    		}
    	} else if (angle < 0) {
    		angle += TWO_PI;
    		if (angle < 0) {
    			angle = Math.IEEEremainder(angle, TWO_PI);
    		}
    	}
    	return angle;
    }
    
    /**
     * Gives the signed turn from fromAngle to toAngle, wrapped into [-π, π] when both normalize
     * into [0, 2π]. Example: from 3π/2 to π/4 the raw difference is -5π/4, which is below -π, so
     * 2π is added, giving 3π/4.
     */
    public static double minimumRotationalDistance(double fromAngle, double toAngle) {
    	double dAngle = normalizeAngle(toAngle) - normalizeAngle(fromAngle);
    	if (dAngle > PI) {
    		dAngle -= TWO_PI;
    	} else if (dAngle < -PI) {
    		dAngle += TWO_PI;
    	}
    	return dAngle;
    } 
    
    public static boolean angleApproximatelyEquals(double fromAngle, double toAngle, double tolerance) {
        return Math.abs(minimumRotationalDistance(fromAngle, toAngle)) < tolerance;
    }

    /**
     * The default tolerance is 0.0001 radians, and the comparison is strict.
     */
    public static boolean angleApproximatelyEquals(double fromAngle, double toAngle) {
    	return angleApproximatelyEquals(fromAngle, toAngle, 0.0001);
    }

    /**
     * Each easing maps alpha 0 to 0 and alpha 1 to 1. easeOut rises fastest at the start and
     * easeIn at the end. easeInAndOut gives 0.5 at alpha 0.5 and is flat at both ends.
     */
    public static double easeOut(double alpha) { return Math.sin(alpha * PI_OVER_TWO); }
    public static double easeIn(double alpha) { 	return 1.0 - Math.cos(alpha * PI_OVER_TWO); }
    public static double easeInAndOut(double alpha) { 	return 0.5 * (1.0 + Math.sin(PI * (alpha - 0.5))); }

    /**
     * The halves split at alpha 0.5 and each is rescaled separately through MathUtils.map, so the
     * turning point sits at the midpoint.
     */
    public static double sawtoothUpThenDown(double alpha) {
        return (alpha < 0.5) ? MathUtils.map(alpha, 0, 0.5, 0, 1) : MathUtils.map(alpha, 0.5, 1, 1, 0);
    }

    public static double sawtoothDownThenUp(double alpha) {
        return (alpha < 0.5) ? MathUtils.map(alpha, 0, 0.5, 1, 0) : MathUtils.map(alpha, 0.5, 1, 0, 1);
    }
	
    /**
     * Divides the width by the sine of half the corner angle. A right angle gives about 1.414 ×
     * width, a straight angle π gives exactly the width, and an angle of 0 divides by zero and
     * yields infinity.
     */
    public static double miterLength(double miterWidth, double angle) {
		return miterWidth * (1.0 / Math.sin(angle / 2.0));
	}
    
    /**
     * The corner angle comes from the directions to both neighbours plus a full turn. Example:
     * vertex (0,0) with previous (1,0) and next (0,1) gives angles 0 and π/2, so dAngle is 3π/2
     * and the length is width / sin(3π/4), about 1.414 × width.
     */
    public static double miterLength(Point2 previousVertex, Point2 vertex, Point2 nextVertex, double miterWidth) {
    	double previousAngle = Math.atan2(previousVertex.y - vertex.y, previousVertex.x - vertex.x);
    	double nextAngle = Math.atan2(nextVertex.y - vertex.y, nextVertex.x - vertex.x);
    	double dAngle = TWO_PI + previousAngle - nextAngle;
    	return miterWidth * (1.0 / Math.sin(dAngle / 2.0));
    }
	
	/**
	 * Moves the vertex along the bisector direction nextAngle + dAngle/2 by the miter length,
	 * which puts the result miterWidth from both edge lines. With vertex (0,0), previous (1,0) and
	 * next (0,1), dpAngle is 5π/4 and d is about 1.414 × width, giving (-width, -width). The
	 * vertex order decides which side of the corner it lands on.
	 */
	public static Point2 miterPoint(Point2 previousVertex, Point2 vertex, Point2 nextVertex, double miterWidth) {
		double previousDelta_x = previousVertex.x - vertex.x;
		double previousDelta_y = previousVertex.y - vertex.y;
		
		double nextDelta_x = nextVertex.x - vertex.x;
		double nextDelta_y = nextVertex.y - vertex.y;
		
		double nextAngle = Math.atan2(nextDelta_y, nextDelta_x);
		double previousAngle = Math.atan2(previousDelta_y, previousDelta_x);
		double dAngle = 2.0 * Math.PI - nextAngle + previousAngle;
		double halfDAngle = dAngle / 2.0;
		
		double dpAngle = nextAngle + halfDAngle;
		
		double d = miterWidth * (1.0 / Math.sin(halfDAngle));
		
		return new Point2(vertex.x + d * Math.cos(dpAngle), vertex.y + d * Math.sin(dpAngle));
	}
	
	/**
	 * Treats the list as a closed ring: vertex 0 takes the last vertex as its predecessor, and the
	 * last vertex takes vertex 0 as its successor. Four vertices therefore give four miter points
	 * in the same order, and an empty list gives an empty result.
	 */
	public static Point2List insetPolygon(Point2List vertices, double miterWidth) {
		Point2List insetVertices;
		
		int vertexCount = vertices.size();
		insetVertices = new Point2List(vertexCount);
		for(int vertexIndex = 0; vertexIndex < vertexCount; vertexIndex++) {
			int previousVertexIndex = vertexIndex - 1;
			if (previousVertexIndex < 0) {
				previousVertexIndex = vertexCount - 1;
			}
			
			int nextVertexIndex = vertexIndex + 1;
			if (nextVertexIndex >= vertexCount) {
				nextVertexIndex = 0;
			}
			
			Point2 p = miterPoint(vertices.get(previousVertexIndex), vertices.get(vertexIndex), vertices.get(nextVertexIndex), miterWidth);
			insetVertices.add(p);
		}
		return insetVertices;
	}
	
	/**
	 * Keeps straight runs along the polyline and rounds each interior corner with one cubic curve.
	 * leadInFactor sets where each straight part ends (alpha1 = leadInFactor/2, alpha2 = 1 −
	 * alpha1), and leadOutFactor places the curve's control points.
	 */
	public static Bezier2List splineFromPolyline(List<Point2> polylineVertices, double leadInFactor, double leadOutFactor) {
	    SplineBuilder splineBuilder = new SplineBuilder();

	    // n is the edge count. One vertex draws nothing and two draw a single line. An empty list
	    // falls to the last branch, where iterator.next() throws NoSuchElementException.
	    int n = polylineVertices.size() - 1;
	    Iterator<Point2> iterator = polylineVertices.iterator();

	    if (n == 0) {
	        // Nothing to do
	    } else if (n == 1) {
	        Point2 prevVertex = iterator.next();
	        Point2 nextVertex = iterator.next();
	        splineBuilder.moveTo(prevVertex);
	        splineBuilder.lineTo(nextVertex);
	    } else {
	        Point2 prevVertex = iterator.next();
	        Point2 curVertex = iterator.next();
	        Point2 nextVertex = iterator.next();
	        
	        Line2 positiveExtensionLine = new Line2(prevVertex, curVertex);
	        double alpha1 = 0.5 * leadInFactor;
	        double alpha2 = 1.0 - alpha1;
	        Point2 v1 = positiveExtensionLine.point(alpha2);
	        Line2 negativeExtensionLine = new Line2(v1, curVertex);
	        double alpha3 = 1.0 - leadOutFactor;
	        
	        // From here n counts interior corners, so three vertices give one loop pass and four
	        // give two.
	        n -= 1;
	        
	        // Loop state carried from corner to corner: prevVertex, curVertex, v1 (where the
	        // straight run into the corner ends) and negativeExtensionLine (the tail of the
	        // incoming edge). The iterator advances only on non-final passes, so each vertex is
	        // read exactly once.
	        for(int segment = 0; segment < n; segment++) {
	            boolean firstSegment = segment == 0;
	            boolean lastSegment = segment == (n - 1);
	            Line2 segLine = new Line2(curVertex, nextVertex);
	            Point2 segV1 = segLine.point(alpha1);
	            Point2 segV2 = segLine.point(alpha2);
	            
	            Line2 iOut = new Line2(curVertex, segV1);
	            Line2 iIn = new Line2(segV2, nextVertex);
	            
	            if (firstSegment) {
	                splineBuilder.moveTo(prevVertex);
	            }

	            // Each corner draws a straight line to v1, then a curve to segV1 on the outgoing
	            // edge; the final pass then draws a line to the last vertex.
	            splineBuilder.lineTo(v1);
	            Point2 curveCP1 = negativeExtensionLine.point(alpha3);
	            Point2 curveCP2 = iOut.point(leadOutFactor);
	            splineBuilder.curveTo(curveCP1, curveCP2, segV1);
	            
	            if (lastSegment) {
	            	splineBuilder.lineTo(nextVertex);
	            }
	            
	            if (!lastSegment) {
		            prevVertex = curVertex;
	            	curVertex = nextVertex;
	            	v1 = segV2;
	            	negativeExtensionLine = iIn;
	            	nextVertex = iterator.next();
	            }
	        }
	    }

	    return splineBuilder.beziers();
	}
	
	/**
	 * The defaults give alpha1 = 1/3 and alpha2 = 2/3 from lead-in 2/3, and alpha3 = 1 with
	 * control parameter 0 on iOut from lead-out 0.
	 */
	public static Bezier2List splineFromPolyline(List<Point2> polylineVertices) {
		return splineFromPolyline(polylineVertices, 2.0 / 3.0, 0.0);
	}
	
	/**
	 * Narrows the [alphaLow, alphaHigh] bracket on the line's parameter. A sample inside the
	 * rectangle pulls alphaHigh down to it, and one outside pushes alphaLow up. Zero iterations,
	 * or no sample ever inside, return 1.0.
	 */
	public static double parameterOfIntersection(Line2 line, Rect2 rect, int iterations) {
		double alphaLow = 0.0;
		double alphaHigh = 1.0;
		double alpha = 0.5;
		boolean found = false;
		for (int i = 0; i < iterations; i++) {
			Point2 pIntersect = line.point(alpha);
			if (rect.contains(pIntersect)) {
				found = true;
				alphaHigh = alpha;
				alpha = MathUtils.denormalize(0.5, alphaLow, alphaHigh);
			} else {
				alphaLow = alpha;
				alpha = MathUtils.denormalize(0.5, alpha, alphaHigh);
			}
		}
		if (!found) {
			alpha = 1.0;
		}
		return alpha;
	}

	public static double parameterOfIntersection(Line2 line, Rect2 rect) {
		return parameterOfIntersection(line, rect, 7);
	}

    /**
     * The step is 360/points degrees, negated when isCw is false, and vertex i sits at angle +
     * step × i degrees around o. Example: five points, angle 0, isCw true and i 2 give 144°.
     */
    public static Point2 polygonPoint(int points, double radius, double angle, Point2 o, boolean isCw, int i) {
    	double a = 360.0 / points;
    	if (!isCw) {
    		a = -a;
    	}
    	double ap = angle + a * i;
		return new Point2(radius * cosDeg(ap) + o.x, radius * sinDeg(ap) + o.y);
	}

	/**
	 * Adding points before the modulo keeps the result non-negative for steps down to -points; for
	 * example, 5 points, step -2 and i 1 give 4.
	 */
	public static int nextStarPointIndex(int points, int step, int i) {
		return (i + step + points) % points;
	}

	public static Line2 starSegment(int points, int step, double radius, double angle, Point2 o, boolean isCw, int i) {
		Point2 p1 = polygonPoint(points, radius, angle, o, isCw, i);
		Point2 p2 = polygonPoint(points, radius, angle, o, isCw, nextStarPointIndex(points, step, i));
		return new Line2(p1, p2);
	}

	/**
	 * Intersects the edge from point 0 to point step with the edge from point 1 to point 1 − step,
	 * on a polygon centered on Point2.ZERO, and takes the crossing's offset length as the inner
	 * radius. Five points with step 2 use edges 0→2 and 1→4.
	 */
	public static double starInnerRadius(int points, int step, double radius) {
		Point2 p = starSegment(points, step, radius, 0, Point2.ZERO, true, 0).intersectionPoint(starSegment(points, -step, radius, 0, Point2.ZERO, true, 1));
		return p.asDelta2().distance();
	}
}
