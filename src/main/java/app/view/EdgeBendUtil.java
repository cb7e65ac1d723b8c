package app.view;

import java.awt.geom.Point2D;

/**
 * Static helpers that keep the segments of an edge horizontal or vertical
 * while an edge end or a bend is moved.
 *
 * @see Bend
 */
class EdgeBendUtil {

  private EdgeBendUtil() {
  }

  /**
   * Computes the position of the source end (or target end) from its constraint
   * and owner figure and reroutes that end to it.
   *
   * @see #rerouteEnd
   */
  static void adjustEndpoints(GridContext grid, ShapeBase shape, boolean atSource) {
    // The source and target ends read their own constraint and owner, so the flag picks both from
    // the same end.
    PointProvider constraint;
    Figure owner;
    if (atSource) {
      constraint = shape.getSourceProvider();
      owner = shape.getSourceFigure();
    } else {
      constraint = shape.getTargetProvider();
      owner = shape.getTargetFigure();
    }
    // The constraint turns the owner figure into absolute coordinates. The result is the spot the
    // edge end should touch.
    double x = constraint.getAnchorX(owner);
    double y = constraint.getAnchorY(owner);
    rerouteEnd(grid, shape, x, y, atSource);
  }

  /**
   * Moves bend to position <code>x</code> and <code>y</code> in a way similar to
   * the way of moving an edge end.
   *
   * @see #rerouteEnd
   */
  static void adjustSegmentBend(ShapeBase shape, int index, double x, double y) {
    //this if-block marks endpoint segments
    if (index == 0) {
      Point2D bend = shape.getSourcePoint();
      PointProvider constraint = shape.getSourceProvider();
      Figure endShapeRealizer = shape.getSourceFigure();
      double xShape = constraint.getAnchorX(endShapeRealizer);
      double yShape = constraint.getAnchorY(endShapeRealizer);
      // If the end segment is wider than it is tall, it counts as horizontal and y is pinned to
      // the end. On a tie it counts as vertical and x is pinned.
      if (Math.abs(bend.getX() - xShape) > Math.abs(bend.getY() - yShape)) {
        y = yShape; //mark for endpoint handle of horizontal edge segment
      } else {
        x = xShape;//mark for endpoint handle of vertical edge segment
      }
    }
    // This is not an else branch. With a single bend, index 0 is also the last index, so both ends
    // may pin one coordinate each.
    if (index == shape.bendCount() - 1) {
      Point2D bend = shape.getTargetPoint();
      PointProvider constraint = shape.getTargetProvider();
      Figure endShapeRealizer = shape.getTargetFigure();
      double xShape = constraint.getAnchorX(endShapeRealizer);
      double yShape = constraint.getAnchorY(endShapeRealizer);
      if (Math.abs(bend.getX() - xShape) > Math.abs(bend.getY() - yShape)) {
        y = yShape;
      } else {
        x = xShape;
      }
    }
    //the neighbours take over the new x or y so that their segments keep
    // their orientation
    Bend bend = shape.getControlPoint(index);
    if (index > 0) {
      Bend n = shape.getControlPoint(index - 1);
      // If the segment to the neighbour is taller than wide (vertical), the neighbour takes the
      // new x. Otherwise it takes the new y. The orientation is read before the bend itself moves.
      if (Math.abs(n.getX() - bend.getX()) < Math.abs(n.getY() - bend.getY())) {
        n.moveTo(x, n.getY());
      } else {
        n.moveTo(n.getX(), y);
      }
    }
    if (index < shape.bendCount() - 1) {
      Bend n = shape.getControlPoint(index + 1);
      if (Math.abs(n.getX() - bend.getX()) < Math.abs(n.getY() - bend.getY())) {
        n.moveTo(x, n.getY());
      } else {
        n.moveTo(n.getX(), y);
      }
    }
    // The bend moves last, because the neighbour checks above compare against its old position.
    bend.moveTo(x, y);
  }

  /**
   * Relocates source point or target point if the edge has bends.
   * Otherwise creates at most two bend points so that the edge consists of
   * vertical and horizontal segments only; the new bends are snapped to the grid.
   *
   * @param x        new x coordinate of the moved end
   * @param y        new y coordinate of the moved end
   * @param atSource if true then the source end is moved else the target end
   */
  static void rerouteEnd(GridContext grid, ShapeBase shape, double x, double y, boolean atSource) {
    // With bends, only the end point moves. It keeps the coordinate it shares with the reference
    // point, so the end segment stays axis-parallel.
    if (shape.bendCount() > 0) {
      Point2D end = atSource ? shape.getSourcePoint() : shape.getTargetPoint();
      // The end is moved through its port, whose offset is kept from the center of its figure.
      PointProvider port = atSource ? shape.getSourceProvider() : shape.getTargetProvider();
      Figure owner = atSource ? shape.getSourceFigure() : shape.getTargetFigure();
      double xRef;
      double yRef;
      // The reference is the next bend inward. With a single bend, it is the position of the
      // opposite end.
      if (shape.bendCount() > 1) {
        Bend neighbour = shape.getControlPoint(atSource ? 0 : shape.bendCount() - 1);
        xRef = neighbour.getX();
        yRef = neighbour.getY();
      } else {
        PointProvider refPointProvider = atSource ? shape.getTargetProvider() : shape.getSourceProvider();
        Figure refShapeRealizer = atSource ? shape.getTargetFigure() : shape.getSourceFigure();
        xRef = refPointProvider.getAnchorX(refShapeRealizer);
        yRef = refPointProvider.getAnchorY(refShapeRealizer);
      }
      double xBend = end.getX();
      double yBend = end.getY();
      // Whichever axis the current end segment spans more keeps the moved coordinate. On a tie,
      // the end takes xRef and the new y.
      if (Math.abs(xBend - xRef) > Math.abs(yBend - yRef)) {
        port.setOffsets(x - owner.getCenterX(), yRef - owner.getCenterY());
      } else {
        port.setOffsets(xRef - owner.getCenterX(), y - owner.getCenterY());
      }
      shape.invalidate();
    } else { //no bends connecting endpoint and shape
      // Without bends, two bends are added around the midpoint to form a Z shape. Example: end at
      // (0,0), other end at (100,40), spacing 20. dX=100 wins, and the midpoint x is 50, snapped
      // to 60. At the source this adds (60,0) and then (60,40).
      PointProvider refPointProvider = atSource ? shape.getTargetProvider() : shape.getSourceProvider();
      Figure refShapeRealizer = atSource ? shape.getTargetFigure() : shape.getSourceFigure();
      double xShape = refPointProvider.getAnchorX(refShapeRealizer);
      double yShape = refPointProvider.getAnchorY(refShapeRealizer);
      double dX = xShape - x;
      double dY = yShape - y;
      if (Math.abs(dX) > Math.abs(dY)) {
        // If the ends already share this coordinate, the straight edge is axis-parallel and no
        // bends are added.
        if (y != yShape) {
          double bendX = snapToGrid(grid, x + dX * (0.5));
          // Bends are added from source to target, so the coordinate order depends on which end
          // moved.
          shape.addBend(bendX, atSource ? y : yShape);
          shape.addBend(bendX, atSource ? yShape : y);
        }
      } else {
        if (x != xShape) {
          double bendY = snapToGridCoordinate(grid, y + dY * (0.5));
          shape.addBend(atSource ? x : xShape, bendY);
          shape.addBend(atSource ? xShape : x, bendY);
        }
      }
    }
  }

  /** Rounds <code>d</code> to the nearest grid line if snapping is enabled. */
  protected static double snapToGrid(GridContext grid, double d) {
    if (grid.getGridResolution() <= 0) {
      return d;
    }
    double gridSpacing = grid.getGridResolution();
    return Math.floor(d / gridSpacing + 0.5) * gridSpacing;
  }

  /** Rounds <code>d</code> to the nearest grid line if snapping is enabled. */
  protected static double snapToGridCoordinate(GridContext grid, double d) {
    if (grid.getGridResolution() <= 0) {
      return d;
    }
    double gridSpacing = grid.getGridResolution();
    return Math.floor(d / gridSpacing + 0.5) * gridSpacing;
  }


}
