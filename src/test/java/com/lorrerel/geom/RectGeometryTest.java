/*
 * Checks rectangle rules: frames that only share an edge don't intersect, yet a point on the edge
 * is contained; points are clamped into a frame; unions skip empty frames; and integral rounds
 * outwards.
 */
package com.lorrerel.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RectGeometryTest {
  @Test
  void framesThatOnlyTouchDoNotIntersectButTheirEdgesAreContained() {
    Rect2 a = new Rect2(0, 0, 10, 10);
    assertFalse(a.intersects(new Rect2(10, 0, 5, 5)));
    assertTrue(a.intersects(new Rect2(9, 9, 5, 5)));
    // The overlap of (0,0,10,10) and (9,9,5,5) is the 1 by 1 square at 9,9.
    assertEquals(new Rect2(9, 9, 1, 1), a.intersection(new Rect2(9, 9, 5, 5)));
    assertTrue(a.contains(new Point2(10, 10)));
    assertFalse(a.contains(new Point2(10.01, 5)));
    // Only x lies beyond the frame, so x is clamped to 10 and y stays 3.
    assertEquals(new Point2(10, 3), new Point2(25, 3).clampInside(a));
  }

  @Test
  void emptyFramesTakeNoPartInAUnion() {
    Rect2 a = new Rect2(0, 0, 10, 10);
    // Width 0 makes the frame empty, so a comes back unchanged.
    assertEquals(a, a.unionWithEmpty(new Rect2(100, 100, 0, 5)));
    assertEquals(new Rect2(0, 0, 20, 30), a.unionWithEmpty(new Rect2(15, 25, 5, 5)));

    Rect2i b = new Rect2i(0, 0, 10, 10);
    assertEquals(b, Rect2i.ZERO.unionWithEmpty(b));
    // x runs from -5 to 10 and y from 0 to 12, giving 15 by 12.
    assertEquals(new Rect2i(-5, 0, 15, 12), b.unionWithEmpty(new Rect2i(-5, 2, 3, 10)));
    // screen frames round outwards to whole pixels
    assertEquals(new Rect2i(0, -1, 3, 3), new Rect2(0.2, -0.5, 2.5, 1.9).integral().asRect2i());
  }
}
