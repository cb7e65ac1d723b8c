/*
 * Tests hit-testing and animation in display lists of rectangles and straight spline edges. The
 * first test builds a two-layer list and checks front-to-back picking, distance to an edge, which
 * part of an edge a point falls on, and the arrowhead's outline. The second builds before and
 * after lists keyed by the same strings. An interpolating list must move shapes found in both,
 * fade shapes found in only one, and leave both source lists unchanged.
 */
package com.lorrerel.shape;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;

import org.junit.jupiter.api.Test;

class DisplayListTest {
  /**
   * Builds a one-segment Bezier edge from tail to head with a normal arrowhead on the head, so the
   * tests can probe its outline.
   */
  private static SplineShape<String> edge(String key, Point2 tail, Point2 head) {
    Bezier2List beziers = new Bezier2List(1);
    beziers.add(new Bezier2(new Line2(tail, head)));
    SplineShape<String> shape = new SplineShape<String>(key, beziers);
    shape.setHeadArrowhead(Arrowhead.NORMAL);
    return shape;
  }

  @Test
  void aClickHitsTheFrontmostShapeUnderItAndEdgesKnowTheirEnds() {
    // The empty braces create an anonymous subclass; the shapes below use layers 0 and 1.
    StaticDisplayList<String> list = new StaticDisplayList<String>(2) {};
    list.add("box", new RectShape<String>("box", new Rect2(0, 0, 100, 50)), 1);
    SplineShape<String> edge = edge("edge", new Point2(-50, 25), new Point2(150, 25));
    list.add("edge", edge, 0);

    // the box is on the later layer, so it is in front of the edge
    assertEquals("box", list.itemHitByPoint(new Point2(50, 26)).key());
    // At (-20, 28) the point is left of the box, which starts at x = 0, and 3 off the edge line at
    // y = 25, so only the edge is hit.
    assertEquals("edge", list.itemHitByPoint(new Point2(-20, 28)).key());
    // At y = 40 the point is 15 from the edge line and outside the box, so nothing is hit.
    assertNull(list.itemHitByPoint(new Point2(-20, 40)));
    assertEquals("box", list.frontToBackIterator().next().key());

    // The edge runs along y = 25, so the point (20, 28) is exactly 3 away.
    assertEquals(3.0, edge.distanceFromPoint(new Point2(20, 28)), 1e-9);
    // Points near either end report HEAD or TAIL, while (60, 20), mid-line and 5 off it, reports
    // BODY.
    assertEquals(AbstractLineShape.LinePart.HEAD, edge.linePartHitByPoint(new Point2(145, 27)));
    assertEquals(AbstractLineShape.LinePart.TAIL, edge.linePartHitByPoint(new Point2(-45, 25)));
    assertEquals(AbstractLineShape.LinePart.BODY, edge.linePartHitByPoint(new Point2(60, 20)));
    // the arrowhead makes the outline reach back from the head
    assertTrue(edge.outlineShape().contains(142, 26.5));
    // At x = 130, 20 back from the head and 1.5 off the line, the outline no longer covers the
    // point, while 8 back it still does.
    assertFalse(edge.outlineShape().contains(130, 26.5));
  }

  @Test
  void anAnimationMovesKeptShapesAndFadesShapesInAndOut() {
    StaticDisplayList<String> before = new StaticDisplayList<String>(2) {};
    before.add("kept", new RectShape<String>("kept", new Rect2(0, 0, 10, 10)), 1);
    before.add("gone", new RectShape<String>("gone", new Rect2(0, 50, 10, 10)), 1);
    before.add("edge", edge("edge", new Point2(0, 0), new Point2(0, 100)), 0);
    StaticDisplayList<String> after = new StaticDisplayList<String>(2) {};
    after.add("kept", new RectShape<String>("kept", new Rect2(100, 0, 10, 10)), 1);
    after.add("new", new RectShape<String>("new", new Rect2(50, 50, 10, 10)), 1);
    after.add("edge", edge("edge", new Point2(100, 0), new Point2(100, 100)), 0);

    InterpolableDisplayList<String> animation = new InterpolableDisplayList<String>() {};
    animation.beginInterpolation(before, after);
    // Four entries: kept and edge are in both lists, gone only in before, new only in after.
    assertEquals(4, animation.size());

    animation.setInterpolation(0.5);
    // Halfway, kept moves from x 0 to x 100, giving 50; new and gone both sit at opacity 0.5; the
    // edge head moves from (0, 100) to (100, 100), giving (50, 100).
    assertEquals(new Rect2(50, 0, 10, 10), animation.get("kept").frame());
    assertEquals(0.5, animation.get("new").opacity(), 1e-9);
    assertEquals(0.5, animation.get("gone").opacity(), 1e-9);
    assertEquals(new Point2(50, 100), ((SplineShape<String>) animation.get("edge")).headPoint());

    animation.setInterpolation(1.0);
    assertEquals(after.get("kept").frame(), animation.get("kept").frame());
    assertEquals(1.0, animation.get("new").opacity(), 1e-9);
    assertEquals(0.0, animation.get("gone").opacity(), 1e-9);
    // the lists animated between are left as they were
    assertEquals(new Rect2(0, 0, 10, 10), before.get("kept").frame());
    // The edge in the before list still has its head at x 0, so the animation changed copies
    // rather than the listed shapes.
    assertEquals(new Point2(0, 100), ((SplineShape<String>) before.get("edge")).headPoint());
  }
}
