/*
 * Checks splines built from polylines and measured along their length: the spline starts and ends
 * at the polyline's ends and its segments join end to start, a two-point polyline becomes one
 * straight segment, midpoint and slope are taken at half the arc length, and the direction at a
 * segment's end follows the segment or falls back when the segment is a single point.
 */
package com.lorrerel.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SplineGeometryTest {
  private static void assertNear(Point2 expected, Point2 actual) {
    // The point's own text is the failure message, so a failure shows both coordinates.
    assertEquals(expected.x, actual.x, 1e-6, actual.toString());
    assertEquals(expected.y, actual.y, 1e-6, actual.toString());
  }

  @Test
  void anEdgeSplineRunsUnbrokenFromTheFirstToTheLastBendOfItsPolyline() {
    Bezier2List spline = GeometryUtils.splineFromPolyline(Arrays.asList(
        new Point2(0, 0), new Point2(100, 0), new Point2(100, 100), new Point2(200, 100)));

    assertNear(new Point2(0, 0), spline.get(0).p1);
    assertNear(new Point2(200, 100), spline.get(spline.size() - 1).p4);
    // Each segment's end must equal the next one's start, so the spline has no gaps.
    for (int i = 1; i < spline.size(); i++) {
      assertNear(spline.get(i - 1).p4, spline.get(i).p1);
    }
    // a straight edge is one straight segment
    Bezier2List straight = GeometryUtils.splineFromPolyline(Arrays.asList(new Point2(0, 0), new Point2(0, 50)));
    assertEquals(1, straight.size());
    assertTrue(straight.get(0).isLinear());
  }

  @Test
  void theMidpointAndSlopeOfAnEdgeAreTakenHalfwayAlongItsLength() {
    Bezier2List spline = new Bezier2List(2);
    spline.add(new Bezier2(new Line2(new Point2(0, 0), new Point2(30, 0))));
    spline.add(new Bezier2(new Line2(new Point2(30, 0), new Point2(30, 10))));

    // The total length is 30 + 10 = 40, so half of it is 20, which lies on the first segment at
    // 20,0.
    assertNear(new Point2(20, 0), spline.graphicMidPoint());
    Delta2 slope = spline.slopeAtMidPoint();
    // The midpoint lies on the horizontal segment, so the unit slope is 1,0.
    assertEquals(1.0, slope.dx, 1e-6);
    assertEquals(0.0, slope.dy, 1e-6);
  }

  @Test
  void theDirectionAtTheEndOfAStraightSegmentFollowsTheSegment() {
    Delta2 fallback = new Delta2(0, 1);
    Delta2 d = new Bezier2(new Line2(new Point2(0, 0), new Point2(10, 10))).direction(1.0, fallback);
    // A 45-degree line gives a unit vector whose two parts are both sqrt(0.5), about 0.7071.
    assertEquals(Math.sqrt(0.5), d.dx, 1e-9);
    assertEquals(Math.sqrt(0.5), d.dy, 1e-9);
    // a point has no direction of its own
    Point2 p = new Point2(3, 4);
    // assertSame shows that the fallback object itself comes back.
    assertSame(fallback, new Bezier2(p, p, p, p).direction(1.0, fallback));
  }
}
