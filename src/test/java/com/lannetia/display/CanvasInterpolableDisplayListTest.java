/*
 * Checks where the canvas's interpolating display list places the start of a line that is leaving,
 * when neither the old nor the new display list holds the shape the line comes from. The line is
 * one straight Bezier with EID 7, both lists are the same empty list, and the expected point is
 * the center of the line's own frame.
 */
package com.lannetia.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.RKey;
import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Line2;
import com.lorrerel.geom.Point2;
import com.lorrerel.graph.EID;
import com.lorrerel.shape.SplineShape;
import com.lorrerel.shape.StaticDisplayList;

import org.junit.jupiter.api.Test;

class CanvasInterpolableDisplayListTest {
  /** A line whose tail is in neither list leaves from its own center. */
  @Test
  void anExitingLineWithoutItsTailShapeLeavesFromItsOwnCenter() {
    Bezier2List beziers = new Bezier2List(1);
    beziers.add(new Bezier2(new Line2(new Point2(0, 0), new Point2(100, 0))));
    SplineShape<RKey> line = new SplineShape<RKey>(new EID(7), beziers);
    // The braces make an anonymous subclass. The same empty instance serves as both the old list
    // and the new list.
    StaticDisplayList<RKey> empty = new StaticDisplayList<RKey>(1) {};
    CanvasInterpolableDisplayList list = new CanvasInterpolableDisplayList(new DecisionGraph(), CanvasComponent.sLightModeTheme);

    assertEquals(line.frame().center(), list.exitingPointForShape(line, empty, empty));
  }
}
