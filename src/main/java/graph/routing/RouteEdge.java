package graph.routing;

import app.geom.Point3;
import app.graph.model.BendCursor;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.ListNode;
import app.graph.model.Node2;

/**
 * A sight: a free rectangle next to a node side, from corner {@link #start} to corner {@link #end}.
 * A horizontal sight runs along x, so the edge segments that pass through it are vertical and its
 * tracks are x positions; a vertical sight runs along y. Side A is the low end of the cross axis,
 * side B the high end. The sight keeps the pieces of edges that pass through it (bends, ordered by
 * coordinate), the pieces of the crossing sights that reach into it, and the anchors, the
 * positions its tracks may take.
 */
class RouteEdge {
  final Point3 start;
  final Point3 end;
  private final boolean horizontal;
  /** Sights of the same direction that end where this one starts, and that start where it ends. */
  final DoublyLinkedList previousSegments = new DoublyLinkedList();
  final DoublyLinkedList nextSegments = new DoublyLinkedList();
  private final DoublyLinkedList bends = new DoublyLinkedList();
  private final DoublyLinkedList crossing = new DoublyLinkedList();
  private DoublyLinkedList upAnchors;
  private DoublyLinkedList downAnchors;
  private boolean bent;
  /** The direction tracks are assigned in, null while no pass has set one. */
  private Boolean direction;

  RouteEdge(boolean horizontal, double x0, double y0, double x1, double y1) {
    this.horizontal = horizontal;
    start = new Point3(x0, y0);
    end = new Point3(x1, y1);
  }

  boolean isHorizontal() {
    return horizontal;
  }

  /**
   * Start and end read the axis along the sight, the sides read the cross axis: a horizontal sight
   * from (0,5) to (40,9) runs 0..40 and is 4 wide.
   */
  double getStart() {
    return horizontal ? start.x : start.y;
  }

  double getEnd() {
    return horizontal ? end.x : end.y;
  }

  double getSideA() {
    return horizontal ? start.y : start.x;
  }

  double getSideB() {
    return horizontal ? end.y : end.x;
  }

  /** The extent across the sight. */
  double width() {
    return getSideB() - getSideA();
  }

  /** Sets the direction tracks are assigned in: towards side B (true) or side A (false). */
  void setDirection(boolean up) {
    direction = up;
  }

  void setBent(boolean bent) {
    this.bent = bent;
  }

  /** Records that the edge passes through this sight at coord, across from from to to. */
  void setSegment(Edge2 edge, double coord, double from, double to) {
    Bend b = findBend(edge);
    // Any earlier piece of the edge is removed first, so setSegment leaves one piece per edge in
    // this sight.
    if (b != null) bends.remove(b);
    // from and to are ordered so that from <= to, which the range tests in hasConflict rely on.
    addBend(new Bend(edge, coord, Math.min(from, to), Math.max(from, to)));
  }

  /** Adds the piece to the ones passing through this sight, in coordinate order, unless it is here. */
  void addBend(Bend b) {
    insertSorted(bends, b);
  }

  /** Adds a piece of a crossing sight that reaches into this one. */
  void insertBend(Bend b) {
    insertSorted(crossing, b);
  }

  private static void insertSorted(DoublyLinkedList list, Bend b) {
    if (list.contains(b)) return;
    for (ListNode n = list.firstNode(); n != null; n = n.next()) {
      // Strictly greater, so a piece with an equal coord goes after the ones already there, and
      // ties keep their insertion order.
      if (((Bend) n.value()).coord > b.coord) {
        list.insertBefore(b, n);
        return;
      }
    }
    list.add(b);
  }

  /** Drops the pieces of the crossing sights. */
  void clearBends() {
    // Only the crossing pieces go; the pieces passing through stay.
    crossing.clear();
  }

  BendCursor bendCursor() {
    return bends.cursor();
  }

  Bend findBend(Edge2 edge) {
    for (Object o : bends) {
      Bend b = (Bend) o;
      if (b.edge == edge) return b;
    }
    return null;
  }

  /** The bend of the edge, unless this sight's tracks were set to run the other way. */
  Bend findBend(Edge2 edge, boolean up) {
    // Null is checked first, because comparing the Boolean with up unboxes it and would throw on
    // null.
    return direction == null || direction == up ? findBend(edge) : null;
  }

  /** Sets the bend to the segment from p0 to p1. */
  void updateBend(Bend b, Point3 p0, Point3 p1) {
    // A null bend, as findBend returns when nothing matches, is ignored.
    if (b == null) return;
    if (horizontal) setBend(b, p0.x, p0.y, p1.y);
    else setBend(b, p0.y, p0.x, p1.x);
  }

  void setBendOffset(Bend b, double coord) {
    setBend(b, coord, b.from, b.to);
  }

  private void setBend(Bend b, double coord, double from, double to) {
    // Removed and added again because the list is sorted by coord, and the coord may change.
    bends.remove(b);
    b.coord = coord;
    b.from = Math.min(from, to);
    b.to = Math.max(from, to);
    addBend(b);
  }

  /**
   * Whether a piece of another edge covers the point at offset along this sight and track across
   * it: a piece passing through at offset, or a piece of a crossing sight running at track.
   */
  boolean hasConflict(double offset, double track, Edge2 edge) {
    for (Object o : bends) {
      Bend b = (Bend) o;
      // Offsets must be exactly equal, and the range ends count: touching a piece at from or to is
      // a conflict. Pieces of the given edge never conflict.
      if (b.edge != edge && b.coord == offset && b.from <= track && track <= b.to) return true;
    }
    for (Object o : crossing) {
      Bend b = (Bend) o;
      // Crossing pieces are read with the axes swapped: their coord is a track here, and their
      // range runs along this sight.
      if (b.edge != edge && b.coord == track && b.from <= offset && offset <= b.to) return true;
    }
    return false;
  }

  /** Removes the anchors of both directions. */
  void prepareAnchors() {
    // Set to null rather than cleared, so anchorsOn returns null until new anchors are added.
    upAnchors = null;
    downAnchors = null;
  }

  /** Adds an anchor at position offset along the sight, with room coord across it. */
  Anchor addAnchor(double offset, double coord, boolean up) {
    Anchor a = new Anchor(offset, coord);
    if (up) {
      // The lists are made on the first anchor of their direction, so anchorsOn gives null, never
      // an empty list, before that.
      if (upAnchors == null) upAnchors = new DoublyLinkedList();
      upAnchors.add(a);
    } else {
      if (downAnchors == null) downAnchors = new DoublyLinkedList();
      downAnchors.add(a);
    }
    return a;
  }

  /** The anchors of the direction, or null if there are none. */
  DoublyLinkedList anchorsOn(boolean up) {
    return up ? upAnchors : downAnchors;
  }

  /** The position of the last anchor, NaN without anchors. */
  double lastAnchor() {
    double res = Double.NaN;
    for (DoublyLinkedList l : new DoublyLinkedList[] {upAnchors, downAnchors}) {
      if (l != null && !l.isEmpty()) {
        // Only each list's last anchor is read, so this gives the largest position only if anchors
        // were added in increasing offset.
        double p = ((Anchor) l.getLast()).offset;
        // NaN marks that no list has been seen yet, so the first nonempty list sets the value and
        // the other can only raise it.
        if (Double.isNaN(res) || p > res) res = p;
      }
    }
    return res;
  }

  /** The position of the first anchor, NaN without anchors. */
  double firstAnchor() {
    double res = Double.NaN;
    for (DoublyLinkedList l : new DoublyLinkedList[] {upAnchors, downAnchors}) {
      if (l != null && !l.isEmpty()) {
        // Mirrors lastAnchor: it assumes each list's first anchor has the smallest offset.
        double p = ((Anchor) l.getFirst()).offset;
        if (Double.isNaN(res) || p < res) res = p;
      }
    }
    return res;
  }

  void printSight() {
    System.out.println("  " + this + " bent=" + bent + " bends=" + bends.size() + " crossing=" + crossing.size());
  }

  public String toString() {
    return (horizontal ? "H" : "V") + "[" + start + " - " + end + "]";
  }

  /** A piece of an edge in a sight: at coord along the sight, from from to to across it. */
  static class Bend {
    final Edge2 edge;
    double coord;
    double from;
    double to;

    Bend(Edge2 edge, double coord, double from, double to) {
      this.edge = edge;
      this.coord = coord;
      this.from = from;
      this.to = to;
    }
  }

  /** A position a track may take: offset along the sight, coord the room across it. */
  static class Anchor {
    final double offset;
    final double coord;
    boolean atBend;
    /** The node of the anchor in the track graph. */
    Node2 node;

    Anchor(double offset, double coord) {
      this.offset = offset;
      this.coord = coord;
    }
  }
}
