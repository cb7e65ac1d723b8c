/*
 * Static helpers that read and rewrite the geometry of a Graph2 layout: node boxes, edge paths
 * (start and end offsets plus bend points) and label boxes. They measure distances, lengths and
 * bounding rectangles, move nodes and bends, reset or simplify paths, clip routes at node borders,
 * route parallel edges and self loops, round coordinates, pack rectangles into rows or grids, and
 * copy a layout from a SourceLayout. Every method works in place on the graph or arrays it is
 * given and keeps no state of its own. Most methods that take a cursor advance it to its end, so a
 * caller must reset it or pass a fresh one before reusing it.
 */
package app.graph.layout;

import app.geom.Dimension2;
import app.geom.Line2;
import app.geom.NodeBox;
import app.geom.Point3;
import app.geom.Polyline;
import app.geom.Vector2;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.BendCursor;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * All members are static; the four ALIGN constants select how packRows shifts each finished row
 * horizontally.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach"})
public class GraphLayoutUtils
{

  /** align left */
  public static final int ALIGN_LEFT = 1;
  /** align right */
  public static final int ALIGN_RIGHT = 2;
  /** align sides */
  public static final int ALIGN_JUSTIFIED = 3;
  /** align center */
  public static final int ALIGN_CENTER = 4;
  // Used both for rounding (floor of value plus one half) and for the half-spacing offset in
  // spreadEdgesDetailed.
  private static final double HALF = 0.5;
  // Reset value for the start and end of an edge path. routeEdgeWithMargin adds these to the
  // centre of the node box, so a zero offset puts the edge end at the node centre.
  private static final Point3 ORIGIN_POINT = Point3.ORIGIN;

  // Straight-line distance between the two node centres; it ignores any edge between them and the
  // node sizes.
  public static double nodeDistance(
          Graph2 gh,
          Node2 n1, Node2 n2)
  {
    return Point3.distance(
            gh.getCenterX(n1),
            gh.getCenterY(n1),
            gh.getCenterX(n2),
            gh.getCenterY(n2));
  }

  // Sums segment lengths from the source point through each bend in order to the target point.
  // Example: source (0,0), one bend (3,4), target (3,10) gives 5 + 6 = 11. With no bends it is the
  // direct source-to-target distance.
  public static double edgeLength(
          Graph2 gh,
          Edge2 e)
  {
    Point3 st = gh.getSourcePoint(e);
    double x0 = st.x;
    double y0 = st.y;

    double x1, y1;
    double d = 0.0;

    EdgePath lp = gh.getEdgePath(e);
    for (int i = 0; i < lp.size(); i++)
    {
      st = lp.pointAt(i);
      x1 = st.x;
      y1 = st.y;
      d += Point3.distance(x0, y0, x1, y1);
      x0 = x1;
      y0 = y1;
    }

    st = gh.getTargetPoint(e);
    return d + Point3.distance(x0, y0, st.x, st.y);
  }

  // Reverses the bend order and swaps the start and end offsets so the same route can be read from
  // the other end.
  public static void reversePath(EdgePath lp)
  {
    if (lp.size() > 0)
    { // reverse the path
      // The points are copied first because clear() empties the path before they are added back in
      // reverse order.
      List reversed = new ArrayList(lp.size());
      int i;
      for (i = lp.size() - 1; i >= 0; i--)
      {
        reversed.add(lp.pointAt(i));
      }
      lp.clear();
      for (i = 0; i < reversed.size(); i++)
      {
        Point3 pt = (Point3) reversed.get(i);
        lp.addPoint(pt.getX(), pt.getY());
      }
    }
    // The start and end swap runs even when the path has no bends, so an empty path still has its
    // ends exchanged.
    Point3 first = lp.start();
    lp.setStart(lp.end());
    lp.setEnd(first);
  }

  public static void resetAllEdges(Graph2 gh)
  {
    resetEdges(gh, true);
  }

  // With resetNodes set, each edge's start and end offsets go back to the origin and its bends are
  // removed. Otherwise only the bends are removed and the end offsets stay as they are.
  public static void resetEdges(Graph2 gh, boolean resetNodes)
  {
    if (resetNodes)
    {
      EdgeCursor ec = gh.edges();
      while (ec.ok())
      {
        Edge2 e = ec.edge();
        gh.getEdgePath(e).setStart(ORIGIN_POINT);
        gh.getEdgePath(e).setEnd(ORIGIN_POINT);
        gh.getEdgePath(e).clear();
        ec.next();
      }
    } else
    {
      EdgeCursor ec = gh.edges();
      while (ec.ok())
      {
        gh.getEdgePath(ec.edge()).clear();
        ec.next();
      }
    }
  }

  // Single-edge form of resetEdges(gh, true): ends go to the node centres and all bends are
  // dropped.
  public static void resetEdge(Graph2 gh, Edge2 e)
  {
    gh.getEdgePath(e).setStart(ORIGIN_POINT);
    gh.getEdgePath(e).setEnd(ORIGIN_POINT);
    gh.getEdgePath(e).clear();
  }

  public static void simplifyAllEdges(Graph2 gh)
  {
    for (EdgeCursor ec = gh.edges(); ec.ok(); ec.next())
    {
      simplifyEdge(gh, ec.edge());
    }
  }

  /**
   * Removes consecutive duplicate points from the point list of an edge
   * with bends, if its path contains any.
   */
  public static void simplifyEdge(Graph2 gh, Edge2 e)
  {
    // The scan starts at the source point, so a first bend that equals the source counts as a
    // duplicate. The scan stops at the first repeat it finds.
    EdgePath path = gh.getEdgePath(e);

    boolean duplicate = false;
    Point3 last = gh.getSourcePoint(e);
    if (path.size() > 0)
    {
      for (int i = 0; i < path.size(); i++)
      {
        Point3 next = path.pointAt(i);
        if (last.equals(next))
        {
          duplicate = true;
          break;
        }
        last = next;
      }

      // last bend equal to the target point
      if (duplicate || last.equals(gh.getTargetPoint(e)))
      {
        // Each node is compared with the value of the node before it. After an unlink, pt keeps
        // the same value, so a run such as A,B,B,B,C collapses to A,B,C. The loop stops before the
        // last list node, so that node is never unlinked.
        DoublyLinkedList pointlist = gh.getPoints(e);
        Point3 pt = (Point3) pointlist.firstNode().value();
        ListNode ln = pointlist.firstNode().next();
        while (ln != pointlist.lastNode())
        {
          if (ln.value().equals(pt))
          {
            pointlist.unlink(ln);
          }
          pt = (Point3) ln.value();
          ln = ln.next();
        }
        gh.setPoints(e, pointlist);
      }
    }
  }

  // Moves only the bend points. Start and end offsets are relative to the node boxes and are left
  // alone, so they follow the nodes when the nodes move.
  public static void translateEdgeBends(
          Graph2 gh,
          Edge2 e,
          double dx,
          double dy)
  {
    final EdgePath path = gh.getEdgePath(e);
    for (int i = path.size() - 1; i >= 0; i--)
    {
      Point3 pt = path.pointAt(i);
      path.setPoint(i, pt.x + dx, pt.y + dy);
    }
  }

  public static void translateEdgesBends(
          Graph2 gh,
          EdgeCursor ec,
          double dx,
          double dy)
  {
    while (ec.ok())
    {
      translateEdgeBends(gh, ec.edge(), dx, dy);
      ec.next();
    }
  }

  public static void translateNode(
          Graph2 gh,
          Node2 n,
          double dx,
          double dy)
  {
    NodeLayout nl = gh.getNodeLayout(n);
    nl.setLocation(nl.getX() + dx, nl.getY() + dy);
  }

  public static void translateNodes(
          Graph2 gh,
          NodeCursor nc,
          double dx,
          double dy)
  {
    while (nc.ok())
    {
      translateNode(gh, nc.node(), dx, dy);
      nc.next();
    }
  }

  // Moves the bends of every edge on the cursor, then each distinct end node once. The set stops a
  // node shared by several edges from moving several times: for edges a-b and b-c, node b moves
  // once.
  public static void translateEdgesAndEnds(
          Graph2 gh,
          EdgeCursor ec,
          double dx,
          double dy)
  {
    final Set visitedNodes = new HashSet();
    while (ec.ok())
    {
      Edge2 e = ec.edge();
      visitedNodes.add(e.source());
      visitedNodes.add(e.target());
      translateEdgeBends(gh, e, dx, dy);
      ec.next();
    }
    for (final Object visitedNode : visitedNodes)
    {
      Node2 n = (Node2) visitedNode;
      translateNode(gh, n, dx, dy);
    }
  }

  // Moves every node on the cursor, then the bends of only those graph edges whose source and
  // target were both moved. An edge with one moved end keeps its bends in place.
  public static void translateNodesAndEdges(
          Graph2 gh,
          NodeCursor nc,
          double dx,
          double dy)
  {
    final Set visitedNodes = new HashSet();
    while (nc.ok())
    {
      translateNode(gh, nc.node(), dx, dy);
      visitedNodes.add(nc.node());
      nc.next();
    }

    // All edges of the graph are scanned, not just edges incident to the moved nodes, because the
    // set lookup decides which edges qualify.
    final EdgeCursor ec = gh.edges();
    while (ec.ok())
    {
      Edge2 e = ec.edge();
      if (visitedNodes.contains(e.source())
              && visitedNodes.contains(e.target()))
      {
        translateEdgeBends(gh, e, dx, dy);
      }
      ec.next();
    }
  }

  // Both helpers return a rectangle of width -1 for an empty cursor. That negative width is used
  // here as an "empty" marker, so an empty side is ignored instead of widening the union to the
  // origin. If both are empty, the edge marker is returned.
  public static Rectangle2D getGraphBounds(
          Graph2 gh,
          NodeCursor nc,
          EdgeCursor ec)
  {
    final Rectangle2D nb = getNodesBounds(gh, nc);
    final Rectangle2D eb = getEdgesBounds(gh, ec);
    if (nb.getWidth() < 0)
    {
      return eb;
    } else if (eb.getWidth() < 0)
    {
      return nb;
    }
    nb.add(eb);
    return nb;
  }

  // Union of the node boxes on the cursor. Example: boxes (0,0,10,10) and (20,5,10,10) give
  // (0,0,30,15). An empty cursor yields (0,0,-1,-1).
  public static Rectangle2D getNodesBounds(
          Graph2 gh,
          NodeCursor nc)
  {
    if (!nc.ok())
    {
      return new Rectangle2D.Double(0, 0, -1, -1);
    }
    double XMIN = Double.MAX_VALUE;
    double YMIN = Double.MAX_VALUE;
    double XMAX = -Double.MAX_VALUE;
    double YMAX = -Double.MAX_VALUE;

    while (nc.ok())
    {
      final NodeLayout nl = gh.getNodeLayout(nc.node());
      XMIN = Math.min(XMIN, nl.getX());
      YMIN = Math.min(YMIN, nl.getY());
      XMAX = Math.max(XMAX, nl.getX() + nl.getWidth());
      YMAX = Math.max(YMAX, nl.getY() + nl.getHeight());

      nc.next();
    }
    return new Rectangle2D.Double(XMIN, YMIN, XMAX - XMIN, YMAX - YMIN);
  }

  // Covers every bend plus the source and target point of each edge on the cursor. The extremes
  // are seeded with the first edge's source point rather than with infinities, so a single point
  // gives a zero-size rectangle.
  public static Rectangle2D getEdgesBounds(
          Graph2 gh,
          EdgeCursor ec)
  {
    if (!ec.ok())
    {
      return new Rectangle2D.Double(0, 0, -1, -1);
    }
    Point3 bounds = gh.getSourcePoint(ec.edge());
    double XMIN = bounds.x;
    double XMAX = bounds.x;
    double YMIN = bounds.y;
    double YMAX = bounds.y;

    while (ec.ok())
    {
      Edge2 e = ec.edge();
      final EdgePath path = gh.getEdgePath(e);
      for (int i = path.size() - 1; i >= 0; i--)
      {
        bounds = path.pointAt(i);
        XMIN = Math.min(XMIN, bounds.x);
        XMAX = Math.max(XMAX, bounds.x);
        YMIN = Math.min(YMIN, bounds.y);
        YMAX = Math.max(YMAX, bounds.y);
      }
      bounds = gh.getSourcePoint(e);
      XMIN = Math.min(XMIN, bounds.x);
      XMAX = Math.max(XMAX, bounds.x);
      YMIN = Math.min(YMIN, bounds.y);
      YMAX = Math.max(YMAX, bounds.y);

      bounds = gh.getTargetPoint(e);
      XMIN = Math.min(XMIN, bounds.x);
      XMAX = Math.max(XMAX, bounds.x);
      YMIN = Math.min(YMIN, bounds.y);
      YMAX = Math.max(YMAX, bounds.y);

      ec.next();
    }
    return new Rectangle2D.Double(XMIN, YMIN, XMAX - XMIN, YMAX - YMIN);
  }

  public static Rectangle2D getBoundsWithLabels(
          Graph2 gh,
          NodeCursor nc,
          EdgeCursor ec,
          boolean labels)
  {
    // getGraphBounds consumes both cursors, so they are reset before the label passes below. The
    // cursors must therefore support reset().
    final Rectangle2D rect = getGraphBounds(gh, nc, ec);
    if (labels)
    {
      NodeLabel[] nll;
      EdgeLabel[] ell;

      // ----------------------------------------------------------------------
      // node labels
      // ----------------------------------------------------------------------
      nc.reset();
      while (nc.ok())
      {
        if ((nll = gh.nodeLabels(nc.node())) != null && nll.length > 0)
        {
          final NodeLayout nl = gh.getNodeLayout(nc.node());
          for (int i = 0; i < nll.length; i++)
          {
            final LayoutModel lm = nll[i].layoutModel();
            final NodeBox lb = nll[i].box();
            // The layout model turns the label box and offset into the label's top-left corner
            // relative to the node. Adding both corners grows the bounds to enclose the whole
            // label.
            final Point3 ll = lm.place(lb, nl, nll[i].offset());
            rect.add(ll.x, ll.y);
            rect.add(ll.x + lb.width, ll.y + lb.height);
          }
        }
        nc.next();
      }
      // ----------------------------------------------------------------------
      // edge labels
      // ----------------------------------------------------------------------
      ec.reset();
      while (ec.ok())
      {
        if ((ell = gh.edgeLabels(ec.edge())) != null && ell.length > 0)
        {
          final EdgePath path = gh.getEdgePath(ec.edge());
          final NodeLayout sl = gh.getNodeLayout(ec.edge().source());
          final NodeLayout tl = gh.getNodeLayout(ec.edge().target());
          for (int i = 0; i < ell.length; i++)
          {
            final EdgeLabelLayouter lm = ell[i].layouter();
            final NodeBox lb = ell[i].box();
            // Edge labels are placed from the path together with both end node layouts, because an
            // edge label position depends on the whole route.
            final Point3 ll = lm.place(lb, path, sl, tl, ell[i].offset());
            rect.add(ll.x, ll.y);
            rect.add(ll.x + lb.width, ll.y + lb.height);
          }
        }
        ec.next();
      }
    }
    return rect;
  }

  // Same effect as resetAllEdges: ends return to the node centres and all bends are removed.
  public static void clearEdgeBends(Graph2 gh)
  {
    final Point3 origin = Point3.ORIGIN;
    for (EdgeCursor ec = gh.edges(); ec.ok(); ec.next())
    {
      Edge2 e = ec.edge();
      gh.getEdgePath(e).setStart(origin);
      gh.getEdgePath(e).setEnd(origin);
      gh.getEdgePath(e).clear();
    }
  }

  // Clips the edge's current path at the borders of its source and target boxes, with no margin.
  public static Polyline computeEdgeRoute(
          Graph2 graph,
          Edge2 edge)
  {
    return routeEdge(graph.getEdgePath(edge),
            graph.getNodeLayout(edge.source()),
            graph.getNodeLayout(edge.target()));
  }

  public static Polyline routeEdge(
          EdgePath path,
          NodeLayout sourceBox,
          NodeLayout targetBox)
  {
    return routeEdgeWithMargin(path, sourceBox, targetBox, 0);
  }

  // Builds the full route (source centre plus start offset, bends, target centre plus end offset),
  // then cuts it where it leaves the source box and where it enters the target box. Growing each
  // box by the margin on every side keeps its centre unchanged. Example: source box (0,0,10,10),
  // target (30,0,10,10), no bends, zero offsets: (5,5)-(35,5) becomes (10,5)-(30,5).
  public static Polyline routeEdgeWithMargin(
          EdgePath path,
          NodeLayout sourceBox,
          NodeLayout targetBox,
          double margin)
  {
    // initialize source and target bounds
    //
    Point3 sourcePos = new Point3(sourceBox.getX() - margin, sourceBox.getY() - margin);
    Dimension2 sourceSize = new Dimension2(sourceBox.getWidth() + 2 * margin,
            sourceBox.getHeight() + 2 * margin);

    Point3 targetPos = new Point3(targetBox.getX() - margin, targetBox.getY() - margin);
    Dimension2 targetSize = new Dimension2(targetBox.getWidth() + 2 * margin,
            targetBox.getHeight() + 2 * margin);

    // initialize points vector
    //
    Vector points = new Vector(path.size() + 2);
    points.addElement(new Point3(path.start().getX() + sourcePos.getX()
            + sourceSize.width() / 2,
            path.start().getY() + sourcePos.getY()
            + sourceSize.height() / 2));
    for (int i = 0; i < path.size(); i++)
    {
      points.addElement(path.pointAt(i));
    }
    points.addElement(new Point3(path.end().getX() + targetPos.getX()
            + targetSize.width() / 2,
            path.end().getY() + targetPos.getY()
            + targetSize.height() / 2));

    Point3 source = (Point3) points.firstElement();
    Point3 target = (Point3) points.lastElement();
    // clip source
    Vector clippedPoints = new Vector();
    int index = 0;

    // Skips leading points inside the source box. If every point is inside it, the edge is hidden
    // by its source and an empty polyline is returned.
    while (isPointInRect(sourcePos, sourceSize, (Point3) points.elementAt(index)))
    {
      index++;
      if (index == points.size())
      {
        return new Polyline();
      }
    }
    // When points were skipped, the segment from the last inside point to the first outside point
    // crosses the source border, and that crossing becomes the first route point.
    if (index > 0)
    {
      clippedPoints.addElement(
              intersectRectSegment(sourcePos,
              sourceSize,
              (Point3) points.elementAt(index - 1),
              (Point3) points.elementAt(index)));
    }

    // clip target
    while (!isPointInRect(targetPos, targetSize, (Point3) points.elementAt(index)))
    {
      clippedPoints.addElement(points.elementAt(index));
      index++;
      if (index == points.size())
      {
        return new Polyline(clippedPoints);
      }
    }

    // index is 0 only when the very first point lies outside the source box and inside the target
    // box. In that case nothing was clipped and clippedPoints is still empty, so it has no
    // lastElement. The unclipped list is used instead.
    if (index > 0)
    {
      clippedPoints.addElement(
              intersectRectSegment(targetPos,
              targetSize,
              (Point3) points.elementAt(index),
              (Point3) clippedPoints.lastElement()));
    } else
    {
      clippedPoints = points;
    }

    return new Polyline(clippedPoints);
  }

  public static boolean isEdgeRouteClear(
          Graph2 graph,
          Edge2 edge)
  {
    return isRouteClear(graph.getEdgePath(edge),
            graph.getNodeLayout(edge.source()),
            graph.getNodeLayout(edge.target()),
            0);
  }

  // Builds the same point list as routeEdgeWithMargin. It returns true only when at least one
  // point lies outside the source box and at least one point (possibly another one) lies outside
  // the target box. For example, a route that stays entirely inside overlapping boxes gives false.
  public static boolean isRouteClear(
          EdgePath path,
          NodeLayout sourceBox,
          NodeLayout targetBox,
          double margin)
  {
    // initialize source and target bounds
    Point3 sourcePos = new Point3(sourceBox.getX() - margin, sourceBox.getY() - margin);
    Dimension2 sourceSize = new Dimension2(sourceBox.getWidth() + 2 * margin,
            sourceBox.getHeight() + 2 * margin);

    Point3 targetPos = new Point3(targetBox.getX() - margin, targetBox.getY() - margin);
    Dimension2 targetSize = new Dimension2(targetBox.getWidth() + 2 * margin,
            targetBox.getHeight() + 2 * margin);

    // initialize points vector
    Vector points = new Vector(path.size() + 2);
    points.addElement(new Point3(path.start().getX() + sourcePos.getX()
            + (sourceSize.width()) / 2,
            path.start().getY() + sourcePos.getY()
            + (sourceSize.height()) / 2));
    for (int i = 0; i < path.size(); i++)
    {
      points.addElement(path.pointAt(i));
    }
    points.addElement(new Point3(path.end().getX() + targetPos.getX()
            + (targetSize.width()) / 2,
            path.end().getY() + targetPos.getY()
            + (targetSize.height()) / 2));

    Point3 source = (Point3) points.firstElement();
    Point3 target = (Point3) points.lastElement();

    // test topology
    if (!isPointInRect(sourcePos, sourceSize, source))
    {
      points.insertElementAt(
              new Point3(sourcePos.getX() + sourceSize.width() / 2,
              sourcePos.getY() + sourceSize.height() / 2),
              0);
    }

    if (!isPointInRect(targetPos, targetSize, target))
    {
      points.addElement(new Point3(targetPos.getX() + targetSize.width() / 2,
              targetPos.getY() + targetSize.height() / 2));
    }

    // check nodes
    boolean outsideTarget = false;
    boolean outsideSource = false;

    for (int i = 0; i < points.size(); i++)
    {
      Point3 point = (Point3) points.elementAt(i);

      if (!isPointInRect(sourcePos, sourceSize, point))
      {
        outsideSource = true;
      }
      if (!isPointInRect(targetPos, targetSize, point))
      {
        outsideTarget = true;
      }
    }

    return outsideTarget && outsideSource;
  }

  public static void clipAllEdges(Graph2 graph)
  {
    EdgeCursor ec = graph.edges();
    for (; ec.ok(); ec.next())
    {
      clipEdge(graph, ec.edge());
    }
  }

  // Replaces the edge geometry with its clipped route. The first clipped point becomes the source
  // point, the last becomes the target point, and the points in between become the bends. An empty
  // route, where the edge lies inside its source box, leaves the edge unchanged.
  public static void clipEdge(Graph2 graph, Edge2 edge)
  {
    Vector points = computeEdgeRoute(graph, edge).points();
    if (!points.isEmpty())
    {
      graph.setSourcePoint(edge, (Point3) points.elementAt(0));
      graph.setTargetPoint(edge, (Point3) points.elementAt(points.size() - 1));

      points.removeElementAt(points.size() - 1);
      points.removeElementAt(0);
      graph.setBends(edge, points);
    }
  }

  // Produces one "X: … Y: …" line per bend, in bend order; an edge without bends gives an empty
  // string.
  public static String edgeBendsToString(Graph2 gh, Edge2 e)
  {
    final StringBuffer sb = new StringBuffer();
    Point3 pt;
    for (Object o : gh.getBends(e))
    {
      pt = (Point3) o;
      sb.append("X: ").append(pt.getX()).append(" Y: ").append(pt.getY()).append("\n");
    }
    return sb.toString();
  }

  // Rounds size and top-left location to whole units with roundValue.
  public static void roundNode(Graph2 graph, Node2 node)
  {
    Dimension2 size = roundSize(new Dimension2(graph.getWidth(node), graph.getHeight(node)));
    Point3 location = roundPoint(new Point3(graph.getX(node), graph.getY(node)));
    graph.setSize(node, size.width(), size.height());
    graph.setLocation(node, location.x, location.y);
  }

  // The bends are copied into a new Vector before rounding. A fresh list of rounded points then
  // replaces them, and the source and target points are rounded too.
  public static void transformEdge(Graph2 graph, Edge2 edge)
  {
    // edge route
    Vector points = new Vector(graph.getBends(edge));

    Vector transformedPoints = new Vector(points.size());
    for (int i = 0; i < points.size(); i++)
    {
      transformedPoints.addElement(roundPoint((Point3) points.elementAt(i)));
    }

    graph.setBends(edge, transformedPoints);

    // edge head and tail points
    graph.setSourcePoint(edge, roundPoint(graph.getSourcePoint(edge)));
    graph.setTargetPoint(edge, roundPoint(graph.getTargetPoint(edge)));
  }

  // Rounds every edge route first and then every node box.
  public static void transformGraph(Graph2 graph)
  {
    for (EdgeCursor ecur = graph.edges(); ecur.ok(); ecur.next())
    {
      transformEdge(graph, ecur.edge());
    }
    for (NodeCursor ncur = graph.nodes(); ncur.ok(); ncur.next())
    {
      roundNode(graph, ncur.node());
    }
  }

  public static void createParallelEdge(
          Graph2 gh,
          Edge2 e,
          Edge2 pe,
          double offset)
  {
    createParallelEdgeDetailed(gh, e, pe, offset, false, 0.0, 0.0);
  }

  /**
   * Routes {@code pe} parallel to {@code e} at the given offset. If
   * {@code extendEnds} is set, an extra bend is placed at the start and the
   * end, moved along the first and last segment by
   * {@code ratio * segmentLength + extension}.
   */
  public static void createParallelEdgeDetailed(
          Graph2 gh,
          Edge2 e,
          Edge2 pe,
          double offset,
          boolean extendEnds,
          double extension,
          double ratio)
  {
    // The array is sized for the full point list. Because consecutive duplicates are skipped,
    // count can end up smaller, and only the first count slots are used.
    Point3[] pts = new Point3[gh.getPoints(e).size()];
    int count = 0;
    for (Object o : gh.getPoints(e))
    {
      Point3 p = (Point3) o;
      // skip consecutive duplicates
      if (count <= 0 || !p.equals(pts[count - 1]))
      {
        pts[count] = new Point3(p.getX(), p.getY());
        count++;
      }
    }
    // Fewer than two distinct points give no direction to offset along, so pe is left as it is.
    if (count < 2)
    {
      return;
    }
    DoublyLinkedList bends = new DoublyLinkedList();
    Vector2 dir = new Vector2(pts[1], pts[0]);
    Vector2 normal = Vector2.orthogonal(dir);
    normal.scale(offset);
    Vector2.translate(pts[0], normal);
    Point3 first;
    if (extendEnds)
    {
      Vector2 ext = new Vector2(dir);
      double len = ext.length();
      // Scaling by (ratio*len + extension)/len makes the extension length ratio*len + extension.
      // Example: a segment of length 40 with ratio 0.25 and extension 5 gives 15. The normal is
      // then added so the extra bend sits on the offset side.
      ext.scale((ratio * len + extension) / len);
      ext.add(normal);
      bends.add(Vector2.translate(pts[0], ext));
      first = pts[0];
    } else
    {
      first = Vector2.translate(pts[0], normal);
    }
    Point3 second = Vector2.translate(pts[1], normal);
    Line2 line = new Line2(Vector2.translate(pts[0], normal), second);
    // Each interior point of e yields one bend where the offset line of the previous segment meets
    // the offset line of the next. When intersection returns null, for example with collinear
    // segments, no bend is added for that point.
    for (int i = 1; i < count - 1; i++)
    {
      Line2 prev = line;
      Vector2 segNormal = Vector2.orthogonal(new Vector2(pts[i + 1], pts[i]));
      segNormal.scale(offset);
      Point3 from = Vector2.translate(pts[i], segNormal);
      Point3 to = Vector2.translate(pts[i + 1], segNormal);
      line = new Line2(from, to);
      Point3 cross = Line2.intersection(prev, line);
      if (cross != null)
      {
        bends.add(cross);
      }
    }
    Vector2 lastDir = new Vector2(pts[count - 1], pts[count - 2]);
    Point3 last;
    if (extendEnds)
    {
      Vector2 ext = new Vector2(lastDir);
      Vector2 lastNormal = Vector2.orthogonal(lastDir);
      lastNormal.scale(offset);
      double len = ext.length();
      // The divisor is negated, so the end extension runs in the opposite sense along the last
      // segment from the one used at the start.
      ext.scale((ratio * len + extension) / -len);
      lastNormal.add(ext);
      bends.add(Vector2.translate(pts[count - 1], lastNormal));
      last = pts[count - 1];
    } else
    {
      Vector2 lastNormal = Vector2.orthogonal(lastDir);
      lastNormal.scale(offset);
      last = Vector2.translate(pts[count - 1], lastNormal);
    }
    // If pe starts where e starts, the bends are kept in e's order. Otherwise they are reversed
    // and the two end points swapped, so that pe's route runs from pe's own source.
    if (e.source().equals(pe.source()))
    {
      gh.setBends(pe, bends);
      gh.setSourcePoint(pe, first);
      gh.setTargetPoint(pe, last);
    } else
    {
      bends.reverse();
      gh.setBends(pe, bends);
      gh.setSourcePoint(pe, last);
      gh.setTargetPoint(pe, first);
    }
  }

  public static void spreadEdges(
          Graph2 gh,
          Edge2 e,
          EdgeList el,
          double dx)
  {
    spreadEdgesDetailed(gh, e, el, dx, false, false, 0.0, 0.0);
  }

  // Gives each edge in el its own offset copy of e's route, alternating sides with growing
  // distance. Example: dx 10 gives offsets 10, -10, 20, -20, 30. With center set and an odd list
  // size, every offset is shifted by -dx/2 and e itself is moved by -dx/2. For three edges that
  // gives 5, -15, 15 with e at -5: four evenly spaced lines around the old route.
  public static void spreadEdgesDetailed(
          Graph2 gh,
          Edge2 e,
          EdgeList el,
          double dx,
          boolean center,
          boolean extendEnds,
          double extension,
          double ratio)
  {
    double d = dx;
    double off = 0.0;

    if (center && (el.size() % 2) == 1)
    {
      off -= dx * HALF;
    }
    for (EdgeCursor ec = el.cursor(); ec.ok(); ec.next())
    {
      final Edge2 pe = ec.edge();
      createParallelEdgeDetailed(gh, e, pe, d + off, extendEnds, extension, ratio);
      if (d < 0)
      {
        d -= dx; // alternate sides with growing distance
      }
      d = -d;
    }
    // e is shifted last because each earlier call reads e's points, and those must still be the
    // unshifted route.
    if (center && (el.size() % 2) == 1)
    {
      createParallelEdgeDetailed(gh, e, e, -dx * HALF, extendEnds, extension, ratio);
    }
  }

  // Draws a loop over the node's top-left corner. Both ends sit a quarter of the width and height
  // in from that corner, and three bends go 20 units above the top and 20 units left of the left
  // side. Example: node (100,100) sized 40x40 gives ends (110,110) and bends (110,80), (80,80),
  // (80,110).
  public static void setSelfLoop(Graph2 gh, Edge2 e)
  {
    // self loop
    Vector v = new Vector();
    final Point3 p = new Point3(gh.getX(e.source()), gh.getY(e.source()));
    final Dimension2 d = new Dimension2(gh.getWidth(e.source()), gh.getHeight(e.source()));
    final Point3 pt = new Point3(p.getX() + d.width() / 4,
            p.getY() + d.height() / 4);
    v.addElement(new Point3(p.getX() + d.width() / 4, p.getY() - 20));
    v.addElement(new Point3(p.getX() - 20, p.getY() - 20));
    v.addElement(new Point3(p.getX() - 20, p.getY() + d.height() / 4));
    gh.setBends(e, v);
    gh.setSourcePoint(e, pt);
    gh.setTargetPoint(e, pt);
  }

  // Gives e the reverse of t's route: e's source point is t's target point and vice versa, and t's
  // bends are reversed. Copying into a new Vector makes Collections.reverse act on that copy, not
  // on the collection returned by getBends(t).
  public static void copyEdgeStyle(Graph2 gh, Edge2 e, Edge2 t)
  {
    gh.setSourcePoint(e, gh.getTargetPoint(t));
    gh.setTargetPoint(e, gh.getSourcePoint(t));
    Vector reversedBends = new Vector(gh.getBends(t));
    Collections.reverse(reversedBends);
    gh.setBends(e, reversedBends);
  }

  public static String describeNodePositions(Graph2 gh)
  {
    final StringBuffer sb = new StringBuffer("Node Positions:\n");
    for (NodeCursor nc = gh.nodes(); nc.ok(); nc.next())
    {
      sb.append(nc.node()).append(" ").append(new Point3(gh.getX(nc.node()), gh.getY(nc.node()))).append("\n");
    }
    return sb.toString();
  }

  // Moves every node to (0,0), then resets all edges so their ends return to the node centres and
  // their bends are cleared.
  public static void resetNodePositions(Graph2 gh)
  {
    for (NodeCursor nc = gh.nodes(); nc.ok(); nc.next())
    {
      gh.setLocation(nc.node(), 0, 0);
    }
    resetAllEdges(gh);
  }

  // Borders count as inside, so a point on the box edge is inside.
  private static boolean isPointInRect(
          Point3 topleft,
          Dimension2 size,
          Point3 query)
  {
    return (query.x >= topleft.x && query.y >= topleft.y
            && query.x <= topleft.x + size.width()
            && query.y <= topleft.y + size.height());
  }

  private static Point3 intersectRectSegment(
          Point3 topleft, Dimension2 size, Point3 inside, Point3 outside)
  {
    final Point2D.Double pd = lineRectIntersection(
            topleft.x, topleft.y,
            size.width(), size.height(),
            inside.x, inside.y, outside.x, outside.y, null);
    return new Point3(pd.x, pd.y);
  }

  // Finds where a ray from (x1,y1) toward (x2,y2) leaves the rectangle. If (x1,y1) is already
  // outside, that point is returned unchanged. Vertical and horizontal rays are handled separately
  // to avoid dividing by a zero slope. Example: rectangle (0,0,10,10), ray from (5,5) to (25,15):
  // slope 0.5, y at the right side is 7.5, result (10,7.5).
  private static Point2D.Double lineRectIntersection(
          double x, double y, double w, double h,
          double x1, double y1, double x2, double y2,
          Point2D.Double result)
  {
    if (result == null)
    {
      result = new Point2D.Double();
    }
    double t;
    if (x1 < x || y1 < y || x1 > x + w || y1 > y + h)
    {
      result.x = x1;
      result.y = y1;
    } else if (x2 == x1)
    {
      if (y2 < y1)
      {
        result.x = x1;
        result.y = y;
      } else
      {
        result.x = x1;
        result.y = y + h;
      }
    } else if (y2 == y1)
    {
      if (x2 < x1)
      {
        result.x = x;
        result.y = y1;
      } else
      {
        result.x = x + w;
        result.y = y1;
      }
    } else
    {
      // The ray's y at the side it heads toward is computed first. If that y is beyond the top or
      // bottom, the ray leaves through that horizontal side instead. Example: from (5,5) toward
      // (7,15), slope 5, y at x=10 is 30, so the result is (6,10) on the bottom side.
      t = (y2 - y1) / (x2 - x1);
      if (x2 > x1)
      {
        double yy = y1 + t * ((x + w) - x1);

        if (yy < y)
        {
          result.x = x1 + (y - y1) / t;
          result.y = y;
        } else if (yy > y + h)
        {
          result.x = x1 + ((y + h) - y1) / t;
          result.y = (y + h);
        } else
        {
          result.x = x + w;
          result.y = yy;
        }
      } else
      {
        double yy = y1 + t * ((x) - x1);

        if (yy < y)
        {
          result.x = x1 + (y - y1) / t;
          result.y = y;
        } else if (yy > y + h)
        {
          result.x = x1 + ((y + h) - y1) / t;
          result.y = (y + h);
        } else
        {
          result.x = x;
          result.y = yy;
        }
      }
    }
    return result;
  }

  private static Point3 roundPoint(Point3 p)
  {
    return new Point3(roundValue(p.getX()), roundValue(p.getY()));
  }

  private static Dimension2 roundSize(Dimension2 d)
  {
    return new Dimension2(roundValue(d.width()), roundValue(d.height()));
  }

  // Rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
  private static double roundValue(double value)
  {
    return Math.floor(value + HALF);
  }

  // Row packing with left alignment; returns the number of rows.
  public static final int packRectangles(
          final Rectangle2D rarray[],
          final Rectangle2D frame,
          final double ratio)
  {
    return packRows(rarray, frame, ratio, ALIGN_LEFT);
  }

  // Places each rectangle at the top-left of an equal cell sized by the largest width and largest
  // height. dimension receives rows in slot 0 and columns in slot 1. Empty or null input gives a
  // zero frame and zero dimensions.
  final static void packGrid(
          final Rectangle2D rarray[],
          final Rectangle2D frame,
          final double ratio, final int[] dimension)
  {
    if (rarray == null || rarray.length < 1)
    {
      if (frame != null)
      {
        frame.setFrame(0, 0, 0, 0);
      }
      dimension[1] = 0;
      dimension[0] = 0;
      return;
    }
    double wmax = 0;
    double Hmax = 0;

    for (int i = 0; i < rarray.length; i++)
    {
      final Rectangle2D r = rarray[i];
      wmax = Math.max(wmax, r.getWidth());
      Hmax = Math.max(Hmax, r.getHeight());
    }
    // The grid aims at a width of sqrt(cell area * n * ratio). Of the column counts just below and
    // just above that width, the one that leaves fewer empty cells is chosen. The upper count wins
    // ties or when the lower one is zero. Example: ten 20x10 rectangles with ratio 1 give width
    // 44.7, so 2 or 3 columns; 2x5 needs 10 cells and 3x4 needs 12, so 2 columns and 5 rows are
    // used.
    final double area = wmax * Hmax * rarray.length;
    final double frameWidth = area / Math.sqrt(area / ratio);
    final int columns1 = (int) Math.floor(frameWidth / wmax);
    final int columns2 = (int) Math.ceil(frameWidth / wmax);
    final int rows1 = (int) Math.ceil((double) rarray.length / (double) columns1);
    final int rows2 = (int) Math.ceil((double) rarray.length / (double) columns2);
    final int columns, rows;
    if (columns1 > 0 && columns1 * rows1 < columns2 * rows2)
    {
      columns = columns1;
      rows = rows1;
    } else
    {
      columns = columns2;
      rows = rows2;
    }
    int col = 0;
    int row = 0;
    int i;
    double X = 0;
    double Y = 0;
    // breite spalten
    if (wmax > Hmax)
    {
      for (i = 0; i < rarray.length; i++)
      {
        final Rectangle2D r = rarray[i];
        r.setFrame(col * wmax, row * Hmax, r.getWidth(), r.getHeight());
        X = Math.max(X, r.getMaxX());
        Y = Math.max(Y, r.getMaxY());
        col++;
        if (col >= columns)
        {
          row++;
          col = 0;
        }
      }
    } // breite zeilen
    else
    {
      for (i = 0; i < rarray.length; i++)
      {
        final Rectangle2D r = rarray[i];
        r.setFrame(col * wmax, row * Hmax, r.getWidth(), r.getHeight());
        X = Math.max(X, r.getMaxX());
        Y = Math.max(Y, r.getMaxY());
        row++;
        if (row >= rows)
        {
          col++;
          row = 0;
        }
      }
    }
    // The frame covers the union of the placed rectangles, which can be smaller than the full cell
    // grid.
    if (frame != null)
    {
      frame.setFrame(0, 0, X, Y);
    }
    dimension[0] = rows;
    dimension[1] = columns;
  }

  // The returned Dimension's width holds the row count and its height holds the column count.
  public static final Dimension packGridSize(
          final Rectangle2D rarray[],
          final Rectangle2D frame,
          final double ratio)
  {
    final int[] a = new int[2];
    final Dimension dimension;
    packGrid(rarray, frame, ratio, a);
    dimension = new Dimension(a[0], a[1]);
    return dimension;
  }

  /**
   * Packs the given rectangles using a row style packing algorithm ...
   *
   * @param rarray
   *          a array of rectangles that are to be packed. This array is
   *          modified by the method: the rectangles are rearranged in a
   *          compact way.
   * @param frame receives the bounds of the packed rectangles, may be null
   * @param ratio desired aspect ratio (width/height) of the packed result
   * @param alignment one of the ALIGN constants
   * @return number of rows the given rectangles have ben packed into
   */
  public static final int packRows(
          final Rectangle2D[] rarray, final Rectangle2D frame, final double ratio, final int alignment)
  {
    if (rarray == null || rarray.length < 1)
    {
      if (frame != null)
      {
        frame.setFrame(0, 0, 0, 0);
      }
      return 0;
    }

    double maxWidth = rarray[0].getWidth();
    double minWidth = maxWidth;
    double maxHeight = rarray[0].getHeight();
    double minHeight = maxHeight;

    for (int i = 1; i < rarray.length; i++)
    {
      double w = rarray[i].getWidth();
      minWidth = Math.min(minWidth, w);
      maxWidth = Math.max(maxWidth, w);
      w = rarray[i].getHeight();
      minHeight = Math.min(minHeight, w);
      maxHeight = Math.max(maxHeight, w);
    }

    // Grid mode is used only when all widths and all heights are within about 5% of each other.
    // minWidth and minHeight end up as the smallest values and maxWidth and maxHeight as the
    // largest, so each ratio is at most 1. Example: heights 19 and 20 give 0.95, which is not
    // above 0.95, so row packing is used.
    if ((minHeight / maxHeight) > 0.95 && (minWidth / maxWidth) > 0.95)
    {
      // switch into grid mode
      final int[] a = new int[2];
      packGrid(rarray, frame, ratio, a);
      return a[0];
    }
    // The rectangles are copied into a list that can be sorted, so the caller's array keeps its
    // order. Only the rectangles' frames change.
    final DoublyLinkedList nodeList = new DoublyLinkedList();
    double totalArea = 0;
    int maxIndex = 0;
    for (int i = 0; i < rarray.length; i++)
    {
      final Rectangle2D element = rarray[i];
      nodeList.add(rarray[i]);
      totalArea += (element.getWidth() * element.getHeight());
    }
    // Sorts by height, tallest first, then by width, widest first. Both are cut to int before
    // comparing, so heights 10.2 and 10.8 count as equal.
    nodeList.sort(new Comparator()
    {
      public int compare(Object a, Object b)
      {
        int hc = (int) ((Rectangle2D) b).getHeight() - (int) ((Rectangle2D) a).getHeight();
        return hc == 0 ? (int) ((Rectangle2D) b).getWidth() - (int) ((Rectangle2D) a).getWidth() : hc;
      }
    });
    double totalHeight = 0;
    double totalWidth = 0;
    // The first row-width limit is 0.9*sqrt(totalArea*ratio), but never below the narrowest
    // rectangle. Example: total area 400 and ratio 1 give 18.
    double maxWidthSingle = Math.max(minWidth, 0.9 * (ratio * Math.sqrt(totalArea / ratio)));

    double maxX_ = 0;
    double rY_ = 0;
    double rX_ = 0;

    double treshhold = maxWidthSingle;
    double minDelta = Double.MAX_VALUE;

    double delta;
    double proposedRatio;
    DoublyLinkedList rowlist;
    DoublyLinkedList bestrowlist = null;
    DoublyLinkedList rows = new DoublyLinkedList();

    boolean jumpOut = false;

    int count = 0;
    int rowSize = 0;

    // Each pass fills rows greedily up to the current width limit, and a row always takes at least
    // one rectangle. A pass is scored by how far its width-to-height ratio is from the target.
    // While the layout stays taller than the target and has several rows, the limit is raised and
    // the pass repeats. There are at most 51 passes.
    do
    {
      count++;
      double minsum = Double.MAX_VALUE;

      rowlist = new DoublyLinkedList();
      rows.add(rowlist);
      maxX_ = 0;
      rY_ = 0;
      rX_ = 0;
      for (ListNode nodes = nodeList.firstNode(); nodes != null; nodes = nodes.next())
      {
        final Rectangle2D nd = (Rectangle2D) nodes.value();
        if ((rX_ + nd.getWidth()) > treshhold && rowlist.size() > 0)
        {
          // minsum records the smallest width a row would have reached with the rectangle that did
          // not fit. Raising the limit to at least that value makes sure the next pass puts at
          // least one more rectangle into some row.
          minsum = Math.min(rX_ + nd.getWidth(), minsum);
          maxX_ = Math.max(maxX_, rX_);
          rowlist = new DoublyLinkedList();
          rowlist.add(nd);
          rows.add(rowlist);
          rX_ = nd.getWidth();
        } else
        {
          rowlist.add(nd);
          rX_ += nd.getWidth();
        }
        if (rowlist.size() == 1)
        {
          // A row's height is counted once, from its first rectangle, which after the sort is its
          // tallest rectangle up to the integer cut in the comparator.
          rY_ += ((Rectangle2D) rowlist.getFirst()).getHeight();
        }
        maxX_ = Math.max(maxX_, rX_);
      }
      rowSize = rows.size();

      proposedRatio = maxX_ / rY_;
      if (proposedRatio > 0)
      {
        // delta is the larger ratio divided by the smaller one, so it is at least 1, and 1 means
        // an exact match.
        delta = Math.max(proposedRatio, ratio) / Math.min(proposedRatio, ratio);
        if (delta < minDelta)
        {
          minDelta = delta;
          bestrowlist = rows;
          // The best rows are handed over and a fresh list is started, so the clear() in the next
          // pass cannot empty the kept result.
          rows = new DoublyLinkedList();
        }
      }

      jumpOut = true;
      if (ratio * rY_ > maxX_ && rowSize > 1)
      {
        jumpOut = false;
        rows.clear();
        if (minsum < Double.MAX_VALUE)
        {
          treshhold = Math.max(1.1 * treshhold, minsum);
        } else
        {
          treshhold *= 1.1;
        }
      }

      if (count > 50)
      {
        jumpOut = true;
      }
    }
    while (!jumpOut);

    // bestrowlist stays null only when no pass had a positive ratio, for example with zero widths.
    // In that case the last pass's rows are placed.
    if (bestrowlist != null)
    {
      rows = bestrowlist;
    }

    double y = 0;
    double x = 0;
    Rectangle2D nd;

    for (BendCursor cur = rows.cursor(); cur.ok(); cur.next())
    {
      x = 0;
      rowlist = (DoublyLinkedList) cur.current();
      for (BendCursor curr = rowlist.cursor(); curr.ok(); curr.next())
      {
        nd = (Rectangle2D) curr.current();
        nd.setFrame(x, y, nd.getWidth(), nd.getHeight());
        x += nd.getWidth();
      }
      totalWidth = Math.max(totalWidth, x);
      // Each row is placed below the previous one at that row's maximum height.
      y += rowMaxHeight(rowlist);
      totalHeight = Math.max(totalHeight, y);
    }

    switch (alignment)
    {
      case ALIGN_RIGHT: //rechtsbündig
      {
        for (BendCursor cur = rows.cursor(); cur.ok(); cur.next())
        {
          rowlist = (DoublyLinkedList) cur.current();
          // Each row is pushed right by its slack, which is the widest row's width minus this
          // row's width.
          double dx = totalWidth - rowWidth(rowlist);
          for (ListNode cur1 = rowlist.firstNode(); cur1 != null; cur1 = cur1.next())
          {
            nd = (Rectangle2D) cur1.value();
            nd.setFrame(nd.getX() + dx, nd.getY(), nd.getWidth(), nd.getHeight());
          }
        }
        break;
      }
      case ALIGN_JUSTIFIED: //links und rechtsbündig
      {
        for (BendCursor cur = rows.cursor(); cur.ok(); cur.next())
        {
          x = 0;
          rowlist = (DoublyLinkedList) cur.current();
          if (rowlist.size() > 1)
          {
            // The slack is shared out as equal gaps between neighbours. Example: total width 100
            // and a row of widths 20, 30, 10 give gaps of 20 and x positions 0, 40, 90. Rows with
            // a single rectangle keep their left position.
            double spe = (totalWidth - rowWidth(rowlist)) / (rowlist.size() - 1);
            for (ListNode cur1 = rowlist.firstNode(); cur1 != null; cur1 = cur1.next())
            {
              nd = (Rectangle2D) cur1.value();
              nd.setFrame(x, nd.getY(), nd.getWidth(), nd.getHeight());
              x += nd.getWidth() + spe;
            }
          }
        }
        break;
      }
      case ALIGN_CENTER: //zentriert
      {
        for (BendCursor cur = rows.cursor(); cur.ok(); cur.next())
        {
          rowlist = (DoublyLinkedList) cur.current();
          // Each row is shifted by half its slack, which centres it under the widest row.
          double dx = 0.5 * (totalWidth - rowWidth(rowlist));
          for (ListNode cur1 = rowlist.firstNode(); cur1 != null; cur1 = cur1.next())
          {
            nd = (Rectangle2D) cur1.value();
            nd.setFrame(nd.getX() + dx, nd.getY(), nd.getWidth(), nd.getHeight());
          }
        }
        break;
      }
      // Any unknown alignment value falls through to ALIGN_LEFT, which leaves rows left-aligned as
      // placed above.
      default:
      case ALIGN_LEFT://linksbündig
      {
        break;
      }
    }
    if (frame != null)
    {
      frame.setFrame(0, 0, totalWidth, totalHeight);
    }
    return rows.size();
  }

  //Finds the maximal height of the row
  private static double rowMaxHeight(DoublyLinkedList rowlist)
  {
    double hmax = 0;
    for (ListNode c0 = rowlist.firstNode(); c0 != null; c0 = c0.next())
    {
      hmax = Math.max(((Rectangle2D) c0.value()).getHeight(), hmax);
    }
    return hmax;
  }

  //Finds the Width of the row
  private static double rowWidth(DoublyLinkedList rowlist)
  {
    double dx = 0;
    for (ListNode c0 = rowlist.firstNode(); c0 != null; c0 = c0.next())
    {
      dx += ((Rectangle2D) c0.value()).getWidth();
    }
    return dx;
  }

  public static boolean edgeIntersectsRect(
          final Graph2 gh,
          final Edge2 e,
          final Rectangle2D baseRect)
  { //return true, if e intersects baseRect
    // Tests each segment between consecutive points of the list returned by getPoints, and removes
    // points from the front of that list as it goes. It stops at the first segment that touches
    // the rectangle. A list with one point has no segment and gives false.
    final var route = gh.getPoints(e);

    var p0 = (Point3) route.removeFirst();
    while (!route.isEmpty())
    {
      var p1 = (Point3) route.removeFirst();
      if (baseRect.intersectsLine(p0.x, p0.y, p1.x, p1.y))
      {
        return true;
      }
      p0 = p1;
    }

    return false;
  }

  // Walks dest's own nodes and edges and looks each one up in src by the same object. A node gets
  // src's size and then its location. A node or edge label gets src's offset for each index both
  // label arrays share, so extra labels on either side are left alone.
  public static void copyLayout(
          Graph2 dest,
          SourceLayout src)
  {
    for (NodeCursor src1 = dest.nodes(); src1.ok(); src1.next())
    {
      Node2 srcnode = src1.node();

      NodeLayout srcl = src.getNodeLayout(srcnode);
      if (srcl != null)
      {
        dest.setSize(srcnode, srcl.getWidth(), srcl.getHeight());
        dest.setLocation(srcnode, srcl.getX(), srcl.getY());
      }
      NodeLabel nl[] = src.nodeLabels(srcnode);
      NodeLabel nl0[] = dest.nodeLabels(srcnode);
      if (nl != null && nl0 != null)
      {
        for (int k = 0; k < nl.length; k++)
        {
          if (k >= nl0.length)
          {
            break;
          }
          nl0[k].setOffset(nl[k].offset());
        }
      }
    }

    for (EdgeCursor src1 = dest.edges(); src1.ok(); src1.next())
    {
      Edge2 re = src1.edge();

      EdgePath nlb = src.getEdgePath(re);
      if (nlb != null)
      {
        EdgePath epb = dest.getEdgePath(re);
        epb.setStart(nlb.start());
        epb.setEnd(nlb.end());
        // When the bend counts differ, the path is rebuilt from scratch; when they match, the
        // existing bends are overwritten in place.
        if (epb.size() != nlb.size())
        {
          epb.clear();
          for (int k = 0; k < nlb.size(); k++)
          {
            Point3 ps = nlb.pointAt(k);
            epb.addPoint(ps.getX(), ps.getY());
          }
        } else
        {
          for (int k = 0; k < nlb.size(); k++)
          {
            Point3 ps = nlb.pointAt(k);
            epb.setPoint(k, ps.getX(), ps.getY());
          }
        }
      }
      EdgeLabel nl0[] = src.edgeLabels(re);

      EdgeLabel nl1[] = dest.edgeLabels(re);

      if (nl0 != null && nl1 != null)
      {

        for (int k = 0; k < nl0.length; k++)
        {
          if (k >= nl1.length)
          {
            break;
          }
          nl1[k].setOffset(nl0[k].offset());
        }
      }

    }
  }
}
