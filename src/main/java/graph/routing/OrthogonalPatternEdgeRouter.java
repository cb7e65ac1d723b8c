package graph.routing;

import app.geom.EdgeLayoutCursor;
import app.geom.NodeBox;
import app.geom.Point3;
import app.geom.Polyline;
import app.graph.layout.AbstractLayouter2;
import app.graph.layout.Bounds;
import app.graph.layout.Core;
import app.graph.layout.Graph2;
import app.graph.layout.LayoutKeys;
import app.graph.layout.Port;
import app.graph.layout.PortConstraint;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * a class for routing edges orthogonally on the grid or with arbitrary corner points.
 * It handles explicit port constraints, node to edge distances as
 * well as edge to edge crossing costs.<br>
 *
 * The implementation tries a fixed set of orthogonal route patterns for every
 * combination of start and end directions and keeps the cheapest one.<br>
 *
 * Node ports can be restricted to distinct directions and distances using
 * {@link PortConstraint}.<br> The routing algorithm automatically selects the
 * most appropriate combination from outgoing and incoming directions.<br>
 *
 * The node to edge distance can be set via {@link #setMargin(double)}.
 */
public class OrthogonalPatternEdgeRouter extends AbstractLayouter2 {
  /**
   * Key used for marking edges to route.
   *
   * The values for this key are {@link BoolDataProvider}
   * which tell for a given {@link Edge2} whether it should be
   * routed or not.
   */
  public static final Object AFFECTED_EDGES_KEY =
          "y.layout.router.OrthogonalPatternEdgeRouter.AFFECTED_EDGES";

  /**
   * Distance kept between routed edges and node bounds, default 10.
   */
  private double margin = 10.0;

  // position classes returned by classifyPosition;
  // the values 1, 2, 4 and 8 also serve as port directions
  // source above target
  private static final byte DIRECTION_0 = 0;
  // source below target
  private static final byte DIRECTION_1 = 1;
  // source left of target
  private static final byte DIRECTION_2 = 2;
  // source right of target
  private static final byte DIRECTION_3 = 3;
  // source left of and above target
  private static final byte DIRECTION_4 = 4;
  // source right of and above target
  private static final byte DIRECTION_5 = 5;
  // source left of and below target
  private static final byte DIRECTION_6 = 6;
  // source right of and below target
  private static final byte DIRECTION_7 = 7;
  // self loop
  private static final byte DIRECTION_8 = 8;

  /**
   * Rotates a direction by one step.
   */
  private static final byte TURNS_1 = 0;

  /**
   * Rotates a direction by two steps.
   */
  private static final byte TURNS_2 = 1;
  /**
   * Rotates a direction by three steps.
   */
  private static final byte TURNS_3 = 2;

  /**
   * Cost of a single bend, default 1.
   * Increasing this value encourages routes with fewer bends.
   */
  private double bendCost = 1.0;

  /**
   * Cost of crossing another edge, default 5.
   * An increased value encourages
   * longer edge routes in order to reduce crossings.
   */
  private double crossingCost = 5.0;

  /**
   * Cost of crossing a node, default 50. An increased value
   * encourages longer edge routes in order to avoid crossings with nodes.
   */
  private double nodeCost = 50.0;

  /**
   * Penalty assigned to the cost of a self loop whose start and end directions are the same.
   */
  private double loopPenalty = 10.0;

  /**
   * Tolerance for comparing coordinates of segment ends.
   */
  private static final double EPSILON = 0.001;

  /**
   * determines whether edges are forced to be on an equally spaced grid.
   */
  private boolean gridRouting;

  /**
   * Origin of the underlying grid.
   */
  private Point3 gridOffset = new Point3(
          0.0,
          0.0);

  /**
   * Size of the underlying grid cell, default 10.
   */
  private double gridWidth = 10.0;

  /**
   * Sweep line event lists for vertical and horizontal segments of nodes and edges.
   * They are used to count crossings of a candidate route.
   */
  private List verticalEvents;
  private List horizontalEvents;
  private int segmentCounter;

  private static final boolean DEBUG = false;

  /**
   * Threshold of the running event sum above which long open intervals are split.
   */
  private int minEventCount = 50;
  // index distance after which an open interval is split
  private int maxEventGap = 20;

  private final ArrayList allDirections;

  private Object affectedEdges;
  private BoolDataProvider routeFilter;
  private Point3 currentOffset;
  private double overlapCost;

  {
    affectedEdges = AFFECTED_EDGES_KEY;
    allDirections = new ArrayList();
    allDirections.add(PortConstraint.create(1));
    allDirections.add(PortConstraint.create(4));
    allDirections.add(PortConstraint.create(2));
    allDirections.add(PortConstraint.create(8));

    verticalEvents = new ArrayList();
    horizontalEvents = new ArrayList();
  }


  /**
   * Returns whether the given graph can be handled.
   * Delegates to the core layouter if one is set.
   * @see AbstractLayouter2#getCore()
   * @see Core#canLayout(Graph2)
   */
  public boolean canLayout(Graph2 graph) {
    Core core = getCore();
    return (core == null) || core.canLayout(graph);
  }

  /**
   * routes the affected edges of the given graph.
   *
   * For each edge all combinations of start and end directions are tried
   * in both orientations and the cheapest route is kept.
   */
  public void doLayout(final Graph2 graph) {
    if (getCore() != null) {
      getCore().doLayout(graph);
    }
    routeFilter = graph.getDataProvider(affectedEdges);

    int reverseRoute = 0;
    // build the event lists
    buildEvents(graph);
    DoublyLinkedList shortestRoute = new DoublyLinkedList();

    Collection startDirections;
    Collection endDirections;
    DoublyLinkedList route;
    double routeCost;

    // Each edge is routed in turn; its final segments are added to the event lists, so later edges
    // count crossings with earlier ones.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      double leastCost = Double.MAX_VALUE;
      shortestRoute.clear();
      Edge2 edge = ec.edge();
      if (routeFilter == null || routeFilter.getBool(edge)) {
        Node2 source = edge.source();
        Node2 target = edge.target();

        startDirections = getEndDirections(graph, edge, true);
        endDirections = getEndDirections(graph, edge, false);

        // Every start and end candidate pair is tried, with up to four directions at each end
        // giving up to 32 route computations per edge.
        for (Iterator itStart = startDirections.iterator(); itStart.hasNext();) {
          PortConstraint startDir = (PortConstraint) itStart.next();

          for (Iterator itEnd = endDirections.iterator(); itEnd.hasNext();) {
            PortConstraint endDir = (PortConstraint) itEnd.next();

            //route
            route = computeRoute(graph, source, target, startDir, endDir);
            //compute the routeCost
            routeCost = computeCost(edge, route, startDir, endDir);
            //if we are better than the last one we found, update the one we hold
            if (routeCost < leastCost) {
              shortestRoute = route;
              leastCost = routeCost;
              reverseRoute = 0;
            }

            //reverse start and end port constraints
            route = computeRoute(graph, target, source, endDir, startDir);
            routeCost = computeCost(edge, route, startDir, endDir);
            if (routeCost < leastCost) {
              shortestRoute = route;
              leastCost = routeCost;
              reverseRoute = 1;
            }
          }
        }

        // A route of a single point has no segment and is not applied.
        if (shortestRoute.size() > 1) {
          //set the route points
          if (reverseRoute == 1) {
            shortestRoute.reverse();
          }
          graph.setPoints(edge, shortestRoute);
          addPathSegments(shortestRoute);
        }
      }
    }
  }

  private boolean isOrthogonal(Polyline polyline) {
    double epsilon = 0.1;

    EdgeLayoutCursor poc = polyline.segments();
    while (poc.ok()) {
      Point3 from = poc.segment().getStart();
      Point3 to = poc.segment().getEnd();
      double dx = from.getX() - to.getX();
      double dy = from.getY() - to.getY();

      if ((Math.abs(dx) > Math.abs(epsilon)) && (Math.abs(dy) > Math.abs(epsilon))) {
        return false;
      }
      poc.next();
    }
    return true;
  }

  /**
   * adds events for all node bounds and for all segments of edges that are not routed.
   */
  private void buildEvents(Graph2 graph) {

    horizontalEvents.clear();
    verticalEvents.clear();


    //add events for all nodes, i.e. for left, right, top and bottom we create an event
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();

      Bounds r = graph.getNodeLayout(v);
      double x = r.getX();
      double y = r.getY();
      double x2 = x + r.getWidth();
      double y2 = y + r.getHeight();

      //events at the left and right border of the node
      NodeObject nl = new NodeObject(v, x, y, r.getWidth(), r.getHeight());
      Event el = new Event(true, x, y, y2, nl);
      Event er = new Event(false, x2, y, y2, nl);
      verticalEvents.add(el);
      verticalEvents.add(er);

      //events at the top and bottom border of the node, with swapped coordinates
      NodeObject ntl = new NodeObject(v, y, x, r.getHeight(), r.getWidth());
      Event et = new Event(true, y, x, x2, ntl);
      Event eb = new Event(false, y2, x, x2, ntl);
      horizontalEvents.add(et);
      horizontalEvents.add(eb);

      //iterate over all edges on that node
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge2 edge = ec.edge();
        // Only edges that are not being routed contribute fixed segments; routed edges are added
        // one by one after routing.
        if (routeFilter == null || !routeFilter.getBool(edge)) {
          //iterate over all bends of this edge
          Point3 pred = null;
          Point3 succ;
          for (Iterator iter = graph.getBends(edge).iterator(); iter.hasNext();) {
          	succ = (Point3)iter.next();
            if (pred != null) {
              Point3 left;
              Point3 right;
              // Each segment is stored left to right for the vertical list and top to bottom, with
              // swapped coordinates, for the horizontal list.
              if (succ.getX() <= pred.getX()) {
                left = succ;
                right = pred;
              } else {
                left = pred;
                right = succ;
              }

              Point3 top;
              Point3 bottom;
              if (succ.getY() <= pred.getY()) {
                top = succ;
                bottom = pred;
              } else {
                top = pred;
                bottom = succ;
              }

              addEventPair(verticalEvents, left.getX(), left.getY(),
                         right.getX(), right.getY());
              addEventPair(horizontalEvents, top.getY(), top.getX(),
                         bottom.getY(), bottom.getX());
            }
            pred = succ;
          }
        }
      }
    }

    sortAndBalance(verticalEvents);
    sortAndBalance(horizontalEvents);
  }

  /**
   * returns a container with port constraints which are allowed to use when leaving or
   * approaching a node.
   * @param edge the edge to investigate
   * @param source true for the source end, false for the target end
   * @return the candidate port constraints
   */
  private Collection getEndDirections(Graph2 graph, Edge2 edge, boolean source) {
    BoolDataProvider portConstraintDp;
    if (source) {
      portConstraintDp = graph.getDataProvider(
                                  PortConstraint.SOURCE_CONSTRAINT_KEY);
    } else {
      portConstraintDp = graph.getDataProvider(
                                  PortConstraint.TARGET_CONSTRAINT_KEY);
    }

    Collection candidates = null;
    // An explicit constraint provider takes precedence; if it exists but returns null for the
    // edge, all four directions are used.
    if (portConstraintDp != null) {
      candidates = (Collection) portConstraintDp.get(edge);
    } else {
      BoolDataProvider portCandidateDp = null;
      if (source) {
        portCandidateDp = graph.getDataProvider(LayoutKeys.SOURCE_PORT_KEY);
      } else {
        portCandidateDp = graph.getDataProvider(LayoutKeys.TARGET_PORT_KEY);
      }

      if (portCandidateDp != null) {
        Port portCandidate = (Port) portCandidateDp.get(edge);
        // A port with side 0 is ignored, so the edge falls back to all four directions.
        if ((portCandidate != null) && (portCandidate.getSide() != 0)) {
          candidates = new ArrayList();
          PortConstraint tmpPortConstraint;
          if (portCandidate.isFixed()) {
            //get the relative point
            Point3 start = null;
            if (source) {
              start = graph.getSourcePoint(edge);
            } else {
              start = graph.getTargetPoint(edge);
            }
            tmpPortConstraint = PortConstraint.create(start.getX(), start.getY(),
                                portCandidate.getSide());
          } else {
            tmpPortConstraint = PortConstraint.create(portCandidate.getSide());

          }
          candidates.add(tmpPortConstraint);
        }
      }
    }
    // With no constraint, every side of the node is a candidate.
    if (candidates == null) {
      candidates = allDirections;
    }
    return candidates;
  }

  /**
   * returns the orthogonal route between two nodes for the given pair of port constraints.
   * @param source the source node
   * @param target the target node
   * @param sourceConstraint the source port constraint
   * @param targetConstraint the target port constraint
   * @return a linked list with points defining the route
   */
  private DoublyLinkedList computeRoute(Graph2 graph, Node2 source, Node2 target,
                                      PortConstraint sourceConstraint, PortConstraint targetConstraint) {
    PortConstraint targetPc = targetConstraint;   //TARGET
    PortConstraint sourcePc = sourceConstraint;   //SOURCE
    DoublyLinkedList routeResult;
    routeResult = new DoublyLinkedList();

    double sourceX;
    double sourceY;
    double targetX;
    double targetY;



    Bounds s = graph.getNodeLayout(source);
    Bounds t = graph.getNodeLayout(target);

    int direction = sourcePc.getDirection();
    int targetDirection = targetPc.getDirection();

    double rotate[] = new double[]{1,0,0,1}; //Default

    //rotate the setting so that the source port leaves its node at the top
    if (direction == 2) {
      rotate[0] = -1;
      rotate[1] = 0;
      rotate[2] = 0;
      rotate[3] = -1;
      s = new NodeBox(-(s.getX() + s.getWidth()), -(s.getY() + s.getHeight()),
                           s.getWidth(), s.getHeight());
      t = new NodeBox(-(t.getX() + t.getWidth()), -(t.getY() + t.getHeight()),
                           t.getWidth(), t.getHeight());
      currentOffset = new Point3(-gridOffset.getX(), -gridOffset.getY());
      // Direction 2 is turned by two steps, 4 by three and 8 by one, so that the target direction
      // is expressed in the same rotated frame as the bounds.
      targetDirection = rotateFlags(targetDirection, TURNS_2);

    } else if (direction == 4) {
      rotate[0] = 0;
      rotate[1] = -1;
      rotate[2] = 1;
      rotate[3] = 0;

      s = new NodeBox(s.getY(), -(s.getX() + s.getWidth()), s.getHeight(), s.getWidth());
      t = new NodeBox(t.getY(), -(t.getX() + t.getWidth()), t.getHeight(), t.getWidth());
      currentOffset = new Point3(gridOffset.getY(), -gridOffset.getX());
      targetDirection = rotateFlags(targetDirection, TURNS_3);
    } else if (direction == 8) {
      rotate[0] = 0;
      rotate[1] = 1;
      rotate[2] = -1;
      rotate[3] = 0;
      s = new NodeBox(-(s.getY() + s.getHeight()), s.getX(), s.getHeight(),
                            s.getWidth());
      t = new NodeBox(-(t.getY() + t.getHeight()), t.getX(), t.getHeight(),
                            t.getWidth());

      currentOffset = new Point3(-gridOffset.getY(), gridOffset.getX());
      targetDirection = rotateFlags(targetDirection, TURNS_1);
    } else {
      //leave everything alone
      currentOffset = gridOffset;
    }

    PortConstraint pc1;
    PortConstraint pc2;
    // Relative constraints get their port position recomputed from the rotated bounds; the source
    // always uses DIRECTION_1, which computePortOffset treats as the top side.
    if (!sourcePc.isAbsolute()) {
      pc1 = computePortOffset(sourcePc, s, DIRECTION_1);
      pc2 = computePortOffset(targetPc, t, targetDirection);
    } else {
      //absolute offsets are only rotated
      pc1 =
          PortConstraint.create(
            sourcePc.getX() * rotate[0] + sourcePc.getY() * rotate[2],
            sourcePc.getX() * rotate[1] + sourcePc.getY() * rotate[3], sourcePc.getDirection(),
            sourcePc.getDistance());

      pc2 =
          PortConstraint.create(
            targetPc.getX() * rotate[0] + targetPc.getY() * rotate[2],
            targetPc.getX() * rotate[1] + targetPc.getY() * rotate[3], targetPc.getDirection(),
            targetPc.getDistance());
    }

    // Position 8 marks a self loop; classifyPosition only returns 0 to 7, so a loop never goes
    // through it.
    byte position = 8;
    if (source != target) {
      position = classifyPosition(s, t);
    }

    //Store bounds of the nodes
    double sWidth = s.getWidth();
    double sHeight = s.getHeight();
    double sMiddleX = s.getX() + 0.5 * sWidth;
    double sMiddleY = s.getY() + 0.5 * sHeight;
    double tMiddleX = t.getX() + 0.5 * t.getWidth();
    double tMiddleY = t.getY() + 0.5 * t.getHeight();
    //Port offsets
    sourceX = sMiddleX + pc1.getX();
    sourceY = sMiddleY + pc1.getY();

    targetX = tMiddleX + pc2.getX();
    targetY = tMiddleY + pc2.getY();

    routeResult.add(new Point3(sourceX, sourceY));
    //one route pattern per relative position and target direction
    switch (position) {
      case DIRECTION_0: {
        //source above target
        double distSouthSX = s.getX() + s.getWidth() - sourceX; //SOURCE
        double distSouthTX = t.getX() + t.getWidth() - sourceX; //TARGET
        double distSouthX = targetX - sourceX;
        double maxYS = s.getY() + s.getHeight();
        double minYT = t.getY();
        double middleHorizontalLine =
            gridRouting
            ? snapToGridWithOffset(s.getY() + s.getHeight() + margin, true, true)
            : s.getY() + s.getHeight() + margin;

        switch (targetDirection) {
          case DIRECTION_1: {
            // The first move always climbs margin above the source top, snapped when grid routing
            // is on.
            moveUp(routeResult, sourceY - s.getY() + margin, true);

            if (distSouthX > distSouthSX + margin) {
              moveRight(routeResult, distSouthX, false);
              moveDown(routeResult, targetY - getLastY(routeResult), false);
            } else {
              moveRight(routeResult, distSouthSX + margin, true);
              //now snap down
              if (hasClearance(maxYS, minYT, middleHorizontalLine)) {
                moveDown(routeResult,
                            s.getY() + s.getHeight() + margin -
                            getLastY(routeResult), true);
              } else {
                //fallback: half way between the nodes
                double middle = t.getY()-(s.getY()+s.getHeight());
                moveDown(
                    routeResult,
                    s.getY() + s.getHeight() +middle*0.5 -
                    getLastY(routeResult), false);
              }
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);
              moveDown(
                  routeResult, targetY - getLastY(routeResult), false);
            }

            break;
          }
          case DIRECTION_2: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);

            if (distSouthTX > distSouthSX) {
              moveRight(routeResult, distSouthTX + margin, true);
            } else {
              moveRight(routeResult, distSouthSX + margin, true);
            }
            moveDown(routeResult,
                         t.getY() + t.getHeight() + margin -
                         getLastY(routeResult), true);
            moveLeft(
                routeResult, getLastX(routeResult) - targetX, false);
            moveUp(
                routeResult, getLastY(routeResult) - targetY, false);

            break;
          }
          case DIRECTION_4: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            moveRight(
                routeResult, Math.max(distSouthTX, distSouthSX) + margin, true);

            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            moveLeft(
                routeResult, getLastX(routeResult) - targetX, false);

            break;
          }
          case DIRECTION_8: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);

            //u shape
            if (distSouthTX > distSouthSX) {
              moveRight(routeResult, distSouthTX + margin, true);
            } else {
              moveRight(routeResult, distSouthSX + margin, true);
            }
            moveDown(routeResult,
                         t.getY() + t.getHeight() + margin -
                         getLastY(routeResult), true);
            moveLeft(routeResult,
                         getLastX(routeResult) - t.getX() + margin, true);
            moveUp(
                routeResult, getLastY(routeResult) - targetY, false);
            moveRight(
                routeResult, targetX - getLastX(routeResult), false);
          }
          //last case, no break needed
        }

        break;

      }
      case DIRECTION_1: {
        //source below target
        boolean right = sourceX < t.getX();
        boolean inTrench = sourceX > t.getX() + t.getWidth();

        switch (targetDirection) {
          case DIRECTION_1: {
            if (right) {
              moveUp(routeResult,
                         sourceY - t.getY() + margin, true);
              moveRight(routeResult, targetX - sourceX, false);
            } else if (inTrench) {
              moveUp(routeResult,
                         sourceY - t.getY() + margin, true);
              moveLeft(routeResult, sourceX - targetX, false);
            } else {
              moveUp(routeResult,
                         sourceY - s.getY() + margin, true);
              moveRight(routeResult,
                            t.getX() + t.getWidth() - sourceX + margin,
                            true);
              moveUp(routeResult, s.getY() - t.getY(), true);
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);

            }
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            //horizontal overlap of both nodes and its center

            double x1 = s.getX();
            if (t.getX() > s.getX()) {
              x1 = t.getX();
            }
            double x2 = t.getX() + t.getWidth();
            if (s.getX() + s.getWidth() < t.getX() + t.getWidth()) {
              x2 = s.getX() + s.getWidth();
            }

            double x3 = x1 + 0.5 * (x2 - x1);

              // Two absolute ports that share the same x are joined by a straight segment.
              if (sourceConstraint.isAbsolute() && targetConstraint.isAbsolute()) {
                if (Math.abs(sourceX - targetX) < 0.001) {
                moveUp(routeResult, sourceY - targetY, false);
                } else {
                  moveUp(routeResult, sourceY - s.getY() + margin, true);
                  moveRight(routeResult, targetX - sourceX, false);
                  moveUp(routeResult, getLastY(routeResult) - targetY, false);
                }

            } else if (sourceConstraint.isAbsolute()) {
              //source port inside the overlapping area
              if ((sourceX >= x1) && (sourceX <= x2)) {
                moveUp(routeResult, sourceY - targetY, false);
              } else {
                moveUp(routeResult, sourceY - s.getY() + margin, true);
                moveRight(routeResult, x3 - sourceX, false);
                moveUp(routeResult, s.getY() - targetY - margin, false);
              }

            } else if (targetConstraint.isAbsolute()) {
              //target port inside the overlapping area
              if ((targetX >= x1) && (targetX <= x2)) {
                // The route is restarted on the source top at the target x, giving a single
                // straight segment.
                routeResult.clear();
                routeResult.add(new Point3(
                targetX, s.getY()));

                moveUp(routeResult, sourceY - targetY, false);
              } else {
                moveUp(routeResult, sourceY - s.getY() + margin, true);
                moveRight(routeResult, targetX - sourceX, false);
                moveUp(routeResult, s.getY() - targetY - margin, false);
              }

            } else {
              //straight connection through the center of the overlapping area
              routeResult.clear();
              routeResult.add(new Point3(
              x3, s.getY()));

              moveUp(routeResult, s.getY() - (t.getY() + t.getHeight()), false);
            }

            break;
          }
          case DIRECTION_4: {
            if (inTrench) {
              moveUp(routeResult, sourceY - targetY, false);
              moveLeft(routeResult, sourceX - targetX, false);
            } else {
              moveUp(routeResult,
                         sourceY - s.getY() + margin, true);

              moveRight(routeResult,
                            t.getX() + t.getWidth() - sourceX + margin,
                            true);

              moveUp(routeResult, getLastY(routeResult) - targetY, false);
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);
            }

            break;
          }

          case DIRECTION_8: {
            if (right) {
              moveUp(routeResult, sourceY - targetY, false);
              moveRight(routeResult, targetX - sourceX, false);
            } else {
              moveUp(routeResult,
                         sourceY - s.getY() + margin, true);
              moveLeft(routeResult, sourceX - t.getX() + margin, true);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
              moveRight(
                  routeResult, targetX - getLastX(routeResult), false);
            }

          }
        }
        break;
      }
      case DIRECTION_2: {
        //source left of target
        double distNorthS = sourceY - s.getY();
        double distNorthT = sourceY - t.getY();
        double distNorth = sourceY - targetY;
        double maxX = s.getX() + s.getWidth();
        double minX = t.getX();
        double middleVerticalLine =
            gridRouting
            ? snapToGridWithOffset(s.getX() + s.getWidth() + margin, true, true)
            : s.getX() + s.getWidth() + margin;

        switch (targetDirection) {
          case DIRECTION_1: {
            if (distNorthS > distNorthT) {
              moveUp(routeResult, sourceY - s.getY() + margin, true);
            } else {
              moveUp(routeResult, sourceY - t.getY() + margin, true);
            }
            moveRight(routeResult, targetX - sourceX, false);
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxX, minX, middleVerticalLine)) {
              //pass between the nodes
              moveRight(routeResult,
                            s.getX() + s.getWidth() - sourceX + margin,
                            true);
              //now go down below the target node
              moveDown(routeResult,
                           t.getY() + t.getHeight() + margin -
                           getLastY(routeResult), true);
              //and go right in order to align to port
              moveRight(
                  routeResult, targetX - getLastX(routeResult), false);
              //now directly to the port
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            } else {
              moveLeft(routeResult, sourceX - s.getX() + margin, true);
              //now snap down
              if (s.getY() + s.getHeight() + margin >
                  t.getY() + t.getHeight()) {
                moveDown(routeResult,
                             s.getY() + s.getHeight() + margin -
                             getLastY(routeResult), true);
              } else {
                moveDown(routeResult,
                             t.getY() + t.getHeight() + margin -
                             getLastY(routeResult), true);
              }
              moveRight(
                  routeResult, targetX - getLastX(routeResult), false);
              //and to the port
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            }

            break;
          }
          case DIRECTION_4: {
            if (distNorthS > distNorthT) {
              moveUp(routeResult, sourceY - s.getY() + margin, true);
            } else {
              moveUp(routeResult, sourceY - t.getY() + margin, true);
            }
            moveRight(routeResult,
                          t.getX() + t.getWidth() - sourceX + margin, true);

            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            moveLeft(
                routeResult, getLastX(routeResult) - targetX, false);

            break;
          }
          case DIRECTION_8: {
            if (distNorth >= distNorthS + margin) {
              //straight up
              moveUp(routeResult, distNorth, false);
              moveRight(routeResult, targetX - sourceX, false);
            }
            else {
              moveUp(routeResult, distNorthS + margin, true);
              //turn right, stop beyond source node
              if (hasClearance(maxX, minX, middleVerticalLine)) {
                moveRight(routeResult,
                              s.getX() + s.getWidth() + margin -
                              getLastX(routeResult), true);
              } else {
                //just half the distance
                double middle = t.getX()-(s.getX()+s.getWidth());
                moveRight(
                    routeResult,
                    t.getX() - 0.5*middle -  getLastX(routeResult),false);
              }
              moveDown(
                  routeResult, targetY - getLastY(routeResult), false);
              //now orthogonally to the port offset
              moveRight(
                  routeResult, targetX - getLastX(routeResult), false);
            }

          }
        }

        break;
      }
      case DIRECTION_3: {
        //source right of target
        double distNorthS = sourceY - s.getY();
        double distNorthT = sourceY - t.getY();
        double distNorth = sourceY - targetY;
        double maxX = t.getX() + t.getWidth();
        double minX = s.getX();
        double middleVerticalLine =
            gridRouting
            ? snapToGridWithOffset(s.getX() - margin, false, true)
            : s.getX() - margin;

        switch (targetDirection) {
          case DIRECTION_1: {
            if (distNorthS > distNorthT) {
              moveUp(routeResult, sourceY - s.getY() + margin, true);
            } else {
              moveUp(routeResult, sourceY - t.getY() + margin, true);
            }
            moveLeft(routeResult, sourceX - targetX, false);
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxX, minX, middleVerticalLine)) {
              moveLeft(routeResult, sourceX - s.getX() + margin, true);
              //now go down below the target node
              moveDown(routeResult,
                           t.getY() + t.getHeight() + margin -
                           getLastY(routeResult), true);
              //now align to port
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);
              //now directly to the port
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            } else {
              moveRight(routeResult,
                            s.getX() + s.getWidth() - sourceX + margin,
                            true);
              //now snap down
              if (s.getY() + s.getHeight() + margin >
                  t.getY() + t.getHeight()) {
                moveDown(routeResult,
                             s.getY() + s.getHeight() + margin -
                             getLastY(routeResult), true);

                moveLeft(
                    routeResult, getLastX(routeResult) - targetX, false);
                moveUp(
                    routeResult, getLastY(routeResult) - targetY, false);

              } else {
                moveDown(routeResult,
                             t.getY() + t.getHeight() + margin -
                             getLastY(routeResult), true);
                moveLeft(
                    routeResult, getLastX(routeResult) - targetX, false);

                //and to the port
                moveUp(
                    routeResult, getLastY(routeResult) - targetY, false);
              }
            }
            break;
          }

          case DIRECTION_4: {
            if (distNorth >= distNorthS + margin) {
              //straight up
              moveUp(routeResult, distNorth, false);
              moveLeft(routeResult, sourceX - targetX, false);
            } else {
              moveUp(routeResult, distNorthS + margin, true);
              if (hasClearance(maxX, minX, middleVerticalLine)) {
                moveLeft(routeResult, sourceX - s.getX() + margin, true);
              } else {
                //only half the distance
                double middle = s.getX() - (t.getX()+t.getWidth());
                moveLeft(
                    routeResult, sourceX -
                    (t.getX()+t.getWidth()) - 0.5*middle,false);
              }
              moveDown(
                  routeResult, targetY - getLastY(routeResult), false);
              //now orthogonally to the port offset
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);
            }
            break;

          }
          case DIRECTION_8: {
            if (distNorthS > distNorthT) {
              moveUp(routeResult, sourceY - s.getY() + margin, true);

            } else {
              moveUp(routeResult, sourceY - t.getY() + margin, true);
            }
            //pass the target node on its left side
            moveLeft(routeResult, sourceX - t.getX() + margin, true);
            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            //and to the port
            moveRight(
                routeResult, targetX - getLastX(routeResult), false);
            break;
          }
        }
        break;
      }
      case DIRECTION_4: {
        //source left of and above target
        double maxX = s.getX() + s.getWidth();
        double minX = t.getX();
        double middleVerticalLine =
            gridRouting
            ? snapToGridWithOffset(s.getX() + s.getWidth() + margin, true, true)
            : s.getX() + s.getWidth() + margin;

        switch (targetDirection) {
          case DIRECTION_1: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            moveRight(routeResult, targetX - sourceX, false);
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxX, minX, middleVerticalLine)) {
              moveRight(routeResult,
                            s.getX() + s.getWidth() + margin - sourceX,
                            true);
              moveDown(routeResult,
                           t.getY() + t.getHeight() + margin -
                           getLastY(routeResult), true);
              moveRight(
                  routeResult, targetX - getLastX(routeResult), false);
            } else {
              moveRight(routeResult,
                            t.getX() + t.getWidth() + margin - sourceX,
                            true);
              moveDown(routeResult,
                           t.getY() + t.getHeight() + margin -
                           getLastY(routeResult), true);
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);

            }
            moveUp(routeResult, getLastY(routeResult) - targetY, false);

            break;
          }
          case DIRECTION_4: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            moveRight(routeResult,
                          t.getX() + t.getWidth() - sourceX + margin, true);
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            //goto left side
            moveLeft(
                routeResult, getLastX(routeResult) - targetX, false);

            break;

          }
          case DIRECTION_8: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxX, minX, middleVerticalLine)) {
              moveRight(routeResult,
                            s.getX() + s.getWidth() + margin - sourceX,
                            true);
            } else {
              moveLeft(routeResult, sourceX - s.getX() + margin, true);
            }
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            //and to the port
            moveRight(
                routeResult, targetX - getLastX(routeResult), false);
            break;
          }
        }
        break;
      }
      case DIRECTION_5: {
        //source right of and above target
        double maxX = t.getX() + t.getWidth();
        double minX = s.getX();
        double middleVerticalLine =
            gridRouting
            ? snapToGridWithOffset(s.getX() - margin, false, true)
            : s.getX() - margin;

        switch (targetDirection) {
          case DIRECTION_1: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            moveLeft(routeResult, sourceX - targetX, false);
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxX, minX, middleVerticalLine)) {
              moveLeft(routeResult, sourceX - s.getX() + margin, true);
              moveDown(routeResult,
                           margin + t.getY() + t.getHeight() -
                           getLastY(routeResult), true);
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            } else {
              moveRight(routeResult,
                            s.getX() + s.getWidth() - sourceX + margin,
                            true);
              moveDown(routeResult,
                           margin + t.getY() + t.getHeight() -
                           getLastY(routeResult), true);
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            }
            break;
          }
          case DIRECTION_4: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxX, minX, middleVerticalLine)) {
              moveLeft(routeResult, sourceX - s.getX() + margin, true);
            } else {
              moveRight(routeResult,
                            s.getX() + s.getWidth() - sourceX + margin,
                            true);
            }
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            moveLeft(
                routeResult, getLastX(routeResult) - targetX, false);
            break;
          }
          case DIRECTION_8:
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            moveLeft(routeResult, sourceX - t.getX() + margin, true);
            moveDown(routeResult, targetY - getLastY(routeResult), false);
            moveRight(
                routeResult, targetX - getLastX(routeResult), false);
            break;
        }
        break;
      }
      case DIRECTION_6: {
        //source left of and below target
        double maxY = t.getY() + t.getHeight();
        double minY = s.getY();
        double middleHorizontalLine =
            gridRouting
            ? snapToGridWithOffset(s.getY() - margin, false, false)
            : s.getY() - margin;
        switch (targetDirection) {
          case DIRECTION_1: {
            moveUp(routeResult, sourceY - t.getY() + margin, true);
            moveRight(routeResult, targetX - sourceX, false);
            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);

            if (hasClearance(maxY, minY, middleHorizontalLine)) {
              moveRight(
                  routeResult, targetX - sourceX, false);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            } else {
              moveLeft(routeResult, sourceX - s.getX() + margin, true);
              moveDown(routeResult,
                           s.getY() + s.getHeight() + margin -
                           getLastY(routeResult), true);
              moveRight(
                  routeResult, targetX - getLastX(routeResult), false);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            }
            break;
          }
          case DIRECTION_4: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxY, minY, middleHorizontalLine)) {
              moveRight(routeResult,
                            t.getX() + t.getWidth() - sourceX + margin,
                            true);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            } else {
              moveLeft(routeResult, sourceX - s.getX() + margin, true);
              moveDown(routeResult,
                           s.getY() + s.getHeight() + margin -
                           getLastY(routeResult), true);
              moveRight(routeResult,
                            t.getX() + t.getWidth() + margin -
                            getLastX(routeResult), true);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            }
            //back to the port on the right side
            moveLeft(
                routeResult, getLastX(routeResult) - targetX, false);
            break;
          }
          case DIRECTION_8: {
            moveUp(routeResult, sourceY - targetY, false);
            moveRight(routeResult, targetX - sourceX, false);
            break;
          }
        }
        break;
      }
      case DIRECTION_7: {
        //source right of and below target
        double maxY = t.getY() + t.getHeight();
        double minY = s.getY();
        double middleHorizontalLine =
            gridRouting
            ? snapToGridWithOffset(s.getY() - margin, false, false)
            : s.getY() - margin;

        switch (targetDirection) {
          case DIRECTION_1: {
            moveUp(routeResult, sourceY - t.getY() + margin, true);
            moveLeft(routeResult, sourceX - targetX, false);
            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);

            // A direct turn is used only when the vertical gap between the nodes is at least twice
            // the margin.
            if (s.getY() - (t.getY() + t.getHeight()) >= 2 * margin) {
              moveLeft(
                  routeResult, sourceX - targetX, false);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            } else {
              moveRight(routeResult,
                            s.getX() + s.getWidth() + margin -
                            getLastX(routeResult), true);
              moveDown(routeResult,
                           s.getY() + s.getHeight() + margin -
                           getLastY(routeResult), true);
              moveLeft(
                  routeResult, getLastX(routeResult) - targetX, false);
              //to target level
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            }
            break;

          }
          case DIRECTION_4: {
            moveUp(routeResult, sourceY - targetY, false);
            moveLeft(routeResult, sourceX - targetX, false);
            break;
          }
          case DIRECTION_8: {
            moveUp(routeResult, sourceY - s.getY() + margin, true);
            if (hasClearance(maxY, minY, middleHorizontalLine)) {
              moveLeft(routeResult, sourceX - t.getX() + margin, true);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            } else {
              moveRight(routeResult,
                            s.getX() + s.getWidth() - sourceX + margin,
                            true);
              moveDown(routeResult,
                           s.getY() + s.getHeight() + margin -
                           getLastY(routeResult), true);
              moveLeft(
                  routeResult, getLastX(routeResult) - t.getX() + margin,
                  true);
              moveUp(
                  routeResult, getLastY(routeResult) - targetY, false);
            }
            moveRight(
                routeResult, targetX - getLastX(routeResult), false);
            break;
          }
        }
        break;
      }
      case DIRECTION_8: {
        //self loop
        double distY = Math.min(s.getHeight(), s.getWidth()) / 2;

        moveUp(routeResult, sourceY - s.getY() + distY, true);

        switch (targetDirection) {
          case DIRECTION_1: {
            double horizontalDistSourceTarget = sourceX - targetX;
            // Equal source and target x would give a zero-length move, so the loop steps aside by
            // distY.
            if (horizontalDistSourceTarget != 0.0) {
              moveLeft(routeResult, horizontalDistSourceTarget, false);
            } else {
              moveLeft(routeResult, distY, false);
            }

            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            break;
          }
          case DIRECTION_2: {
            moveLeft(routeResult, sourceX - s.getX() + distY, true);
            moveDown(routeResult,
                         s.getY() + s.getHeight() + distY -
                         getLastY(routeResult), true);

            moveRight(
                routeResult, targetX - getLastX(routeResult), false);
            moveUp(
                routeResult, getLastY(routeResult) - targetY, false);
            break;

          }
          case DIRECTION_4: {
            moveRight(routeResult,
                          s.getX() + s.getWidth() - sourceX + distY, true);
            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            moveLeft(
                routeResult, getLastX(routeResult) - targetX, false);
            break;
          }
          case DIRECTION_8: {
            moveLeft(routeResult, sourceX - s.getX() + distY, true);

            moveDown(
                routeResult, targetY - getLastY(routeResult), false);
            moveRight(
                routeResult, targetX - getLastX(routeResult), false);
            break;
          }
        }
        break;
      }
    }

    //rotate the points back into the original orientation
    for (ListNode n=routeResult.firstNode(); n!=null; n=n.next()) {
        // Undo the source-side rotation: this multiplies by the transpose of the rotation applied
        // to the bounds, which for these quarter and half turns is its inverse. Rotating by 180
        // degrees maps (x,y) to (-x,-y) and back again.
        Point3 p = (Point3)n.value();
      n.setValue(
         new Point3(
          p.x * rotate[0] + p.y * rotate[1],
          p.x * rotate[2] + p.y * rotate[3]));
    }

    return routeResult;
  }


  private double computeCost( Edge2 edge, DoublyLinkedList routeResult,
                              PortConstraint startDir, PortConstraint endDir ) {

    double lengthCosts = computeLengthCost( routeResult );
    // A route of n points has n-2 interior corners; a straight two point route costs no bends.
    double bendCosts = bendCost * ( routeResult.size( ) - 2 );
    double crossingCosts = computeCrossingCost( edge, routeResult );

    //penalize self loops that start and end in the same direction
    if ( edge.isLoop( ) && startDir.getDirection( ) == endDir.getDirection( )) {
      return lengthCosts + bendCosts + crossingCosts + loopPenalty;
    }

    return lengthCosts + bendCosts + crossingCosts;
  }

  private double computeLengthCost( DoublyLinkedList routeResult ) {
    double totalLength = 0;
    Point3 last = null;

    for (Iterator it = routeResult.iterator(); it.hasNext(); ) {
         Point3 cur = (Point3)it.next();
        if ( last != null ) {
            totalLength += last.distanceTo( cur );
        }
        last = cur;
    }

    // Length contributes at most just under 1 and grows with length, e.g. 10 gives 0.9 and 100
    // gives 0.99, so bends and crossings dominate and length only breaks ties.
    return totalLength > 0 ? ( 1 - 1 / totalLength ) : 0.0;
  }

  private double computeCrossingCost( Edge2 edge, DoublyLinkedList routeResult ) {

    double crossingCost = 0.0;

    // With all three crossing-related costs at zero, nothing can add to the sum, so the sweep is
    // skipped.
    if ( getCrossingCost( ) == 0.0 && getOverlapCost( ) == 0.0 &&
         getNodeCost( ) == 0.0 ) {
      return crossingCost;
    }
    Point3 last = null;

    for (Iterator it = routeResult.iterator(); it.hasNext(); ) {
          Point3 cur = (Point3)it.next();

        if ( last != null ) {
            // A fresh counter value per segment lets sumCrossings tell which objects this segment
            // has already ruled out, without clearing marks on every object.
            segmentCounter++; // marks the objects already passed by this segment
            if ( Math.abs( cur.getX( ) - last.getX( ) ) <= EPSILON ) { // vertical segment
                crossingCost = sumCrossings( edge, crossingCost, verticalEvents,
                        cur.getX( ), Math.min( cur.getY( ), last.getY( ) ),
                        Math.max( cur.getY( ), last.getY( ) ) );

            } else if ( Math.abs( cur.getY( ) - last.getY( ) ) <= EPSILON ) { // horizontal segment
                crossingCost = sumCrossings( edge, crossingCost, horizontalEvents,
                        cur.getY( ), Math.min( cur.getX( ), last.getX( ) ),
                        Math.max( cur.getX( ), last.getX( ) ) );
            } else {
                // Every pattern emits only axis-parallel moves, so a diagonal segment means the
                // route points were built incorrectly.
                throw new IllegalStateException( "Edge is not routed orthogonally!" );
            }
        }
        last = cur;
    }

    return crossingCost;
  }

  private double sumCrossings( Edge2 edge, double crossingCost, List eventsList,
                               double xPos, double yFrom, double yTo ) {
    // Walks backwards from the last event at or before xPos; openCount of that event tells how
    // many objects are still open there, and the walk stops once that many have been counted.
    int insertIndex = findInsertIndex( xPos, eventsList );
    int i = insertIndex - 1;

    if ( i >= 0 ) {
      Event eventCur = ( Event ) eventsList.get( i );
      int cntOpen = eventCur.openCount;

      while (cntOpen != 0 && eventCur != null ) {
        // A close event seen while walking backwards means its object ended before xPos; marking
        // it keeps the matching open event further left from being counted.
        if (!eventCur.open ) {
          // the object is closed before xPos, so it must not be counted
          eventCur.object.eventIndex = segmentCounter;
        } else if (eventCur.open ) {

          // count only objects that have not been closed before xPos
          if ( eventCur.object.eventIndex != segmentCounter ) {
            crossingCost += eventCur.object.computeCrossing(
            edge, xPos, yFrom, yTo, this );
            cntOpen--;
          }
        } else {
          throw new InternalError( "Event Type undefined!" );
        }
        // Reaching index 0 ends the walk even if cntOpen has not reached zero.
        if ( i > 0 ) {
          eventCur = ( Event ) eventsList.get( --i );
        }
        else {
          eventCur = null;
        }
      }
    }

    return crossingCost;
  }

  /**
   * Returns the index after the last event with x below the value, with open events at an equal x
   * placed before it and close events after. An object that opens exactly at xPos therefore
   * counts, and one that closes there does not.
   */
  private int findInsertIndex( double valueToInsert, List vals ) {
    if ( vals.isEmpty( ) ) {
      return 0;
    }
    // value is smaller than first element
    if ( (( Event ) vals.get( 0 )).x > valueToInsert ) {
      return 0;
    }

    // binary search
    int first = 0;
    int last = vals.size( );

    do {
      int mid = ( first + last ) / 2;
      Event e = ( Event ) vals.get( mid );
      if ( e.x < valueToInsert ) {
        first = mid;

      }
      else if ( e.x > valueToInsert ) {
        last = mid;

      } // value equals: open events go before, close events after
      else {
        if ( e.open ) {
          first = mid;

        } else
        {
          last = mid;
        }
      }
      // stop search when result interval consists of two entries
    } while (( last - first ) > 1 );

    return last;
  }


  /**
   * Same search as findInsertIndex but ordered by compareTo, placing the new event after all equal
   * events.
   */
  private int findEventIndex( Event e, List vals ) {
    if ( vals.isEmpty( ) ) {
      return 0;
    }
    // is smaller than first element
    if ((( Event ) vals.get( 0 )).compareTo( e ) > 0 ) {
      return 0;
      //if larger that last element, append
    } else if ((( Event ) vals.get( vals.size( )-1 )).compareTo( e ) < 0 ) {
      return vals.size( );
    }

    // binary search
    int first = 0;
    int last = vals.size( );

    do {
      int mid = ( first + last ) / 2;
      Event event = ( Event ) vals.get( mid );

      if ( event.compareTo( e ) <= 0 ) {
        first = mid;
      } else {
        last = mid;
      }
      // stop search when result interval consists of two entries
    } while (( last - first ) > 1 );

    return last;
  }

  /**
   * True only when the line x is at least margin away from both the upper and lower coordinates,
   * e.g. margin 10, bounds 100 and 130 give a clearance for x from 110 to 120.
   */
  private boolean hasClearance(double upper, double lower, double x) {
    return (x - upper >= margin && lower - x >= margin);
  }

  private double getLastX(DoublyLinkedList routeResult){
        return ((Point3)routeResult.getLast()).getX( );
  }
  private double getLastY(DoublyLinkedList routeResult){
      return ((Point3)routeResult.getLast()).getY( );
      }


  /** Calculation method for port constraints that return the offset of
   *  the port from the center point of a node.
   *
   *  @param c PortConstraint that should be used for the port calculation
   *  @param r the bounds of the node
   *  @param dir the port direction
   *  @return A new port constraint consisting of the offset of the port from the center of the node as well
   *          as of the old direction and distance.
   */
  private PortConstraint computePortOffset( PortConstraint c, Bounds r,
                                            int dir ) {
    double distX;
    double distY;

    switch ( dir ) {
    case 2: {
      //bottom side
      distX = gridRouting ? snapToGrid( r.getX( ) + 0.5 * r.getWidth( ), true )
      : 0;
      distY = 0.5 * r.getHeight( );
      break;
    }
    case 4: {
      //right side
      distX = 0.5 * r.getWidth( );
      distY = gridRouting ? snapToGrid( r.getY( ) + 0.5 * r.getHeight( ), false )
              : 0;
      break;
    }
    case 8: {
      //left side
      distX = -0.5 * r.getWidth( );
      distY = gridRouting ? snapToGrid( r.getY( ) + 0.5 * r.getHeight( ), false )
              : 0;
      break;
    }
    // Any other value, including 1, puts the port on the top side.
    default: {
      //top side
      distX = gridRouting ? snapToGrid( r.getX( ) + 0.5 * r.getWidth( ), true )
              : 0;
      distY = -0.5 * r.getHeight( );

    }
    }


    return PortConstraint.create( distX, distY, c.getDirection( ), c.getDistance( ) );

  }

  /**
   * Returns the signed shift from currentPos to the nearest grid line, not the grid position
   * itself; ties go to the ceiling. With offset 0, width 10 and position 23 the result is -3.
   */
  private double snapToGrid( double currentPos, boolean horizontal ) {
    if ( gridRouting ) {
      if ( gridWidth > 0 ) {
        double gridLocation =
                horizontal ? gridOffset.getX( ) : gridOffset.getY( );
        double floor = Math.floor(( currentPos - gridLocation ) /
                                         gridWidth ) * gridWidth - currentPos;
        double ceil = Math.ceil((
                currentPos - gridLocation ) /gridWidth )*gridWidth -currentPos;

        if ( Math.abs( floor ) < Math.abs( ceil )) {
          return floor;
        } else {
          return ceil;
        }
      }
    }
    return 0;
  }


  /* classifies the position of s relative to t and returns one of the
   * position constants DIRECTION_0 to DIRECTION_7.
   */
  private byte classifyPosition( Bounds s, Bounds t ) {
    int directionOfS = 0;

    double x1 = s.getX( );
    double y1 = s.getY( );
    double x2 = x1 + s.getWidth( );
    double y2 = y1 + s.getHeight( );

    double x3 = t.getX( );
    double y3 = t.getY( );
    double x4 = x3 + t.getWidth( );
    double y4 = y3 + t.getHeight( );

    // The flags tell whether s lies entirely left, right, above or below t; checks use strict
    // comparisons, so touching bounds count as overlapping.
    boolean right = x1 > x3 && x1 > x4;
    boolean left = x1 < x3 && x2 < x3;
    boolean above = y2 < y3 && y1 < y3;
    boolean below = y1 > y3 && y1 > y4;

    // When the horizontal ranges overlap, the vertical order decides; if the boxes also overlap,
    // the smaller top coordinate still picks above or below.
    if ( !left && !right ) {
      //horizontal ranges overlap
      if ( y2 < y3 ) {
        directionOfS = 0; //above
      } else if ( y1 > y4 ) {
        directionOfS = 1; //below
      } else if ( y1 < y3 ) {
        directionOfS = 0;
      } else {
        directionOfS = 1;
      }
    } else if ( !above && !below ) {
      //vertical ranges overlap
      if ( x2 < x3 ) {
        directionOfS = 2; //left
      } else if ( x1 > x4 ) {
        directionOfS = 3; //right
      } else if ( x1 < x3 ) {
        directionOfS = 2;
      } else {
        directionOfS = 3;
      }
    } else if ( x1 < x3 ) {
      if ( y1 < y3 ) {
        directionOfS = 4; //left and above
      } else if ( y1 > y3 ) {
        directionOfS = 6; //left and below
      }
    } else if ( x1 > x3 ) {
      if ( y1 < y3 ) {
        directionOfS = 5; //right and above
      } else if ( y1 > y3 ) {
        directionOfS = 7; //right and below
      }
    }
    return (( byte ) directionOfS );
  }


  /**
   * Maps the first matching bit to an index in the rotation order 1, 4, 2, 8. Only one bit is
   * kept, so a mask with several directions loses all but the first.
   */
  private static boolean[] toFlags( int directionMask ) {
    boolean[] flags = new boolean[ 4 ];
    if (( directionMask&1 ) != 0 ) {
      flags[ 0 ] = true;
    } else if (( directionMask&4 ) != 0 ) {
      flags[ 1 ] = true;
    } else if (( directionMask&2 ) != 0 ) {
      flags[ 2 ] = true;
    } else if (( directionMask&8 ) != 0 ) {
      flags[ 3 ] = true;
    }
    return flags;
  }

  private static int fromFlags( boolean[] flags ) {
    int result = 0;
    if ( flags[ 0 ] ) {
      result |= 1;
    } else if ( flags[ 1 ] ) {
      result |= 4;
    } else if ( flags[ 2 ] ) {
      result |= 2;
    } else if ( flags[ 3 ] ) {
      result |= 8;
    }
    return result;
  }


  /**
   * Moves the single set flag one, two or three steps along the order 1, 4, 2, 8, e.g. 1 turned by
   * TURNS_2 becomes 2. A mask of 0 is returned as 0.
   */
  private int rotateFlags( int directionMask, byte angle ) {
    boolean[] flags = toFlags( directionMask );
    for ( int i = 0; i < flags.length; i++ ) {
      if ( !flags[ i ] ) {
        continue;
      }

      int delta = 0;
      switch ( angle ) {
      case TURNS_1:
        delta = ( i+1 ) % flags.length;
        break;
      case TURNS_2:
        delta = ( i+2 ) % flags.length;
        break;
      case TURNS_3:
        delta = ( i+3 ) % flags.length;
        break;

      default:
        throw new IllegalArgumentException( "Undefined angle given: " + angle );
      }
      flags[ delta ] = true;
      flags[ i ] = false;
      break;
    }
    return fromFlags( flags );
  }

  /**
   * Snaps the given coordinate to the grid, based on the current offset.
   * @param p the current coordinate
   * @param snapUp round up? or down?
   * @param horizontal true to use the x offset, false to use the y offset
   * @return the rounded value
   */
  private double snapToGridWithOffset( double p, boolean snapUp,
                                       boolean horizontal ){
    if ( gridRouting ) {
      if (snapUp){
        if (horizontal){
          return (Math.ceil((p-currentOffset.getX())/gridWidth)*gridWidth+currentOffset.getX());
        } else {
          return (Math.ceil((
                  p-currentOffset.getY())/gridWidth)*gridWidth +currentOffset.getY());
        }
      } else {
        if (horizontal){
          return (Math.floor((p-currentOffset.getX())/gridWidth)*gridWidth+currentOffset.getX());
        } else {
          return (Math.floor((
                  p-currentOffset.getY())/gridWidth)*gridWidth +currentOffset.getY());
        }
      }
    }
    return p;
  }


  private void moveDown( DoublyLinkedList routeResult, double delta, boolean round ){
    double x = getLastX( routeResult );
    double y = getLastY( routeResult );

    // With round set, the new coordinate is snapped outward in the direction of travel, so a move
    // away from a node never ends closer than the requested margin.
    if ( round && gridRouting) {
      y = snapToGridWithOffset( y+delta, true, false );
    } else {
      y += delta;
    }
    routeResult.add( new Point3( x, y ));
  }

  private void moveLeft( DoublyLinkedList routeResult, double delta,
                         boolean round ) {
    double x = getLastX( routeResult );
    double y = getLastY( routeResult );

    if ( round && gridRouting) {
      x = snapToGridWithOffset( x-delta, false, true );
    } else {
      x -= delta;
    }
    routeResult.add( new Point3( x, y ));
  }

  private void moveRight( DoublyLinkedList routeResult, double delta,
                          boolean round ) {
    double x = getLastX( routeResult );
    double y = getLastY( routeResult );

    if ( round && gridRouting) {
      x = snapToGridWithOffset( x+delta, true, true );
    } else {
      x += delta;
    }
    routeResult.add( new Point3( x, y ));
  }

  private void moveUp( DoublyLinkedList routeResult, double delta,
                       boolean round ) {
    double x = getLastX( routeResult );
    double y = getLastY( routeResult );

    if ( round && gridRouting) {
      y = snapToGridWithOffset( y-delta, false, false );
    } else {
      y -= delta;
    }
    routeResult.add( new Point3( x, y ));
  }


  private void addEventPair( List list, double x1, double y1, double x2, double y2 ){
    GraphicalObject edgeObject = new EdgeObject( x1, y1, x2, y2 );
    Event s1 = new Event( true, x1, Math.min( y1, y2 ), Math.max( y1, y2 ), edgeObject );
    Event s2 = new Event( false, x2, Math.min( y1, y2 ), Math.max( y1, y2 ), edgeObject );
    list.add( s1 );
    list.add( s2 );
  }

  /**
   * After sorting, records for each event how many objects are open at it. When the running sum of
   * open spans exceeds minEventCount, objects open for more than maxEventGap events are closed and
   * reopened at the current x, so the backward walk in sumCrossings finds them nearby.
   */
  private void sortAndBalance( List list ){


    Collections.sort( list );


    Set openObjects = new HashSet( );
    int openCnt = 0;
    int eventSum = 0;

    double lastx = -Double.MAX_VALUE;

    for ( int i = 0; i < list.size( ); i++ ) {
      Event e = ( Event ) list.get( i );

      // Splitting is only done at the first event of a new x, so split events never land between
      // events sharing an x.
      if ( e.x > lastx ) {
        if ( eventSum > minEventCount ) {

          // split intervals that have been open for too long
          List xlist = new ArrayList( );
          for ( Iterator iter = openObjects.iterator( ); iter.hasNext( ); ) {
            GraphicalObject o = ( GraphicalObject ) iter.next( );
            if ( i - o.eventIndex > maxEventGap ) { //close event
              xlist.add( o );
              Event o2 = o.createEvent( false, e.x );

              openCnt--;
              o2.openCount=openCnt;
              // Insert the synthetic close event before the current one and advance i so the
              // current event keeps being processed.
              list.add( i, o2 );
              eventSum -= i - e.object.eventIndex;

              i++;
            }

          }

          // Reopens the split objects in reverse order, each at the current x, restoring the open
          // count.
          for ( int j = xlist.size( ); --j >= 0; ) {
            GraphicalObject o = ( GraphicalObject ) xlist.get( j );

            Event o2 = o.createEvent( true, e.x ); // open event

            openCnt++;
            o2.openCount=openCnt;
            list.add( i, o2 );
            o.eventIndex = i;

            i++;
            eventSum += openCnt;
          }
        }
      }
      lastx = e.x;

      if ( e.open ) {
        openObjects.add( e.object );
        e.object.eventIndex = i;
        openCnt++;

      } else {
        openObjects.remove( e.object );

        // Removes the span this object contributed to the running sum, measured by its open index.
        eventSum -= i - e.object.eventIndex;
        e.object.eventIndex = 0;
        openCnt--;

      }
      eventSum += openCnt;
      e.openCount = openCnt;
    }
  }

  /**
   * adds the segments of the given path to the event lists.
   */
  private void addPathSegments( DoublyLinkedList edgePath ) {

    Point3 last = null;

    for (Iterator it = edgePath.iterator(); it.hasNext(); ) {
       Point3 p = (Point3)it.next();

      if ( last != null ) {
        // Horizontal events store segments with x and y swapped, so one sweep routine handles both
        // orientations.
        addSegmentEvent( new Point3( p.y, p.x ), new Point3( last.y, last.x ),
                horizontalEvents );
        addSegmentEvent( p, last, verticalEvents );
      }
      last = p;
    }
  }

  /**
   * Inserts a finished route segment into an already sorted list, keeping the openCount values
   * consistent instead of sorting again.
   */
  private void addSegmentEvent( Point3 p1, Point3 p2, List list ) {
    Point3 left;
    Point3 right;
    if ( p1.getX( ) <= p2.getX( ) ) {
      left = p1;
      right = p2;
    } else {
      left = p2;
      right = p1;
    }

    GraphicalObject edgeObject = new EdgeObject( left.getX( ), left.getY( ),
            right.getX( ), right.getY( ) );

    Event s1 = new Event( true, left.getX( ), left.getY( ), right.getY( ), edgeObject );
    Event s2 =
            new Event( false, right.getX( ), right.getY( ), left.getY( ), edgeObject );


    // The close index is computed before the open one and the close event inserted first, so
    // inserting the open event does not shift the close position.
    int closeIndex = findEventIndex( s2, list );
    int openIndex = findEventIndex( s1, list );

    s2.openCount = ( list.size( ) > (closeIndex -1) && closeIndex > 0 )
            ? (( Event ) list.get( closeIndex-1 )).openCount : 0;


    // increment open count for all events between open and close
    for ( int i = openIndex; i < closeIndex; i++ ) {
      (( Event ) list.get( i )).openCount++;
    }
    // The open event counts the objects open just before it plus itself.
    s1.openCount = (( list.size( ) > (openIndex-1) && openIndex > 0 )
            ? (( Event ) list.get( openIndex-1 )).openCount : 0 ) + 1;

    list.add( closeIndex, s2 );
    list.add( openIndex, s1 );
  }

  /**
   * Checks the invariants kept by sortAndBalance and addSegmentEvent: events ordered by x, and
   * each openCount equal to the running balance of open and close events.
   */
  private void verifyEvents( List list ) {
    for ( int i = 1; i < list.size( ); i++ ) {
      Event p = ( Event ) list.get( i-1 );
      Event c = ( Event ) list.get( i );
      if ( p.x > c.x  ) {
        throw new InternalError( "Ah!" );
      }

      if ( p.compareTo( c ) > 0 ) {
      }
    }

    int openTest = 0;
    for ( int i = 0; i < list.size( ); i++ ) {
      Event c = ( Event ) list.get( i );
      if ( c.open ) {
        openTest++;
      } else {
        openTest--;
      }
      if ( c.openCount != openTest ) {
        throw new InternalError( "Uh!" );
      }
    }

  }


  /**
   * the property key that identifies the collection of the edges that undergo
   * routing by this router.
   * @param affectedEdgesDpKey the new key
   * @see #AFFECTED_EDGES_KEY
   */
  public void setAffectedEdges( Object affectedEdgesDpKey ) {
    affectedEdges = affectedEdgesDpKey;
  }

  /**
   * the property key that identifies the collection of the edges that undergo
   * routing by this router.
   * @return the key
   * @see #AFFECTED_EDGES_KEY
   */
  public Object getAffectedEdges( ) {
    return affectedEdges;
  }

  /**
   * Sets the margin property for routing edges.
   * @param margin The margin to set.
   */
  public void setMargin( double margin ) {
    this.margin = margin;
  }


  /**
   * Gets the margin property for routing edges.
   * @return Returns the margin.
   */
  public double getMargin( ) {
    return margin;
  }

    /**
     * Sets the width of the underlying grid.
     * @param newWidth the new width
     * @throws IllegalArgumentException if the width is smaller than 2
     */
    public void setGridWidth( double newWidth ) {
      // Widths below 2 are rejected; non-positive widths are also what snapToGrid guards against.
      if ( ( newWidth < 2 ) ) {
        throw new IllegalArgumentException(
                "Grid width must be greater than 2" );
      }
      gridWidth = newWidth;
    }

    /**
     * Determines the width of the underlying grid.
     * @return the width
     */
    public double getGridWidth(  ) {
      return gridWidth;
    }

    /**
     * Sets the offset of the underlying grid.
     * @param newOffset the new offset
     */
    public void setGridOffset( Point3 newOffset ) {
      gridOffset = newOffset;
    }

    /**
     * Determines the offset of the underlying grid.
     * @return the offset
     */
    public Point3 getGridOffset(  ) {
      return gridOffset;
    }

    /**
     * Sets whether bend locations are aligned to the grid.
     * @param newGrid the new mode
     */
    public void setGridRouting( boolean newGrid ) {
      gridRouting = newGrid;
    }

    /**
     * Determines whether bend locations are aligned to the grid.
     * @return the mode
     */
    public boolean isGridRouting(  ) {
      return gridRouting;
    }

    /**
     * Sets the costs of crossing another edge.
     * @param newCost the new costs
     */
    public void setCrossingCost( double newCost ) {
      crossingCost = newCost;
    }

    /**
     * Determines the costs of crossing another edge.
     * @return the costs
     */
    public double getCrossingCost(  ) {
      return crossingCost;
    }


   /**
    * Gets the cost of a node crossing.
    * @return Returns the nodeCost.
    */
    public double getNodeCost(  ) {
      return nodeCost;
    }


   /**
    * Sets the cost of a node crossing.
    */
    public void setNodeCost( double nodeCost ) {
      this.nodeCost = nodeCost;
    }

    /**
     * Sets the costs of a bend in an edge routing path.
     * @param newCost the new costs
     */
    public void setBendCost( double newCost ) {
      bendCost = newCost;
    }

    /**
     * Returns the costs of a bend in an edge routing path.
     * @return the costs
     */
    public double getBendCost( ) {
      return bendCost;
    }

    /**
     * Returns an abstract cost rating for a segment overlapping.
     * @return the overlapping's cost
     * @see #setOverlapCost(double)
     */
    public double getOverlapCost( ) {
      return overlapCost;
    }

    /**
     * Sets an abstract cost rating for a segment overlapping.
     * @param overlapCost The overlapCost to set.
     * @see #getOverlapCost()
     */
    public void setOverlapCost( double overlapCost ) {
      this.overlapCost = overlapCost;
    }

  static class Event implements Comparable{
    final boolean open;
    final double x;
    final double yBegin;
    final double yEnd;

    int openCount;
    final GraphicalObject object;

    Event( boolean open, GraphicalObject n) {
      this(open, 0.0,0.0,0.0,n);
    }

    /**
     * The y bounds are stored ordered, so yBegin is never larger than yEnd.
     */
    Event( boolean open, double x, double yBegin, double yEnd, GraphicalObject n ) {
      this.open = open;
      this.object = n;
      this.x = x;
      if ( yBegin < yEnd ) {
        this.yBegin = yBegin;
        this.yEnd = yEnd;
      } else {
        this.yBegin = yEnd;
        this.yEnd = yBegin;
      }
    }


    /**
     * compares Events for insertion into
     * sorted collection. Events are first sorted by the x attribute.
     * If equals, open events are first.
     */
    public int compareTo(Object o) {
      Event other = ( Event ) o;
       double diff = x - other.x;
       if (diff > 0) {
         return 1;
       }
       if (diff < 0 ) {
         return -1;
       }
       if ( open ) {
         return other.open ? 0 : -1;
       } else {
         return other.open ? 1 : 0;
       }
       }
    public String toString() {
      return "Event{" +
              "open=" + open +
              ", x=" + x +
              ", yBegin=" + yBegin +
              ", yEnd=" + yEnd +
              ", openEventCount=" + openCount +
              ", graphicalObject=" + object +
              '}';
    }
  }

  static abstract class GraphicalObject {
           int eventIndex;

           abstract double computeCrossing( Edge2 edge, double xPos, double yFrom, double yTo, OrthogonalPatternEdgeRouter r );

           abstract Event createEvent( boolean open, double atX );

       }

   static class EdgeObject extends GraphicalObject {
           private final double startX;
           private final double startY;
           private final double endX;
           private final double endY;

           EdgeObject( double startX, double startY, double endX, double endY ) {
               this.startX = startX;
               this.startY = startY;
               this.endX = endX;
               this.endY = endY;
           }

           public String toString( ) {
               return "EdgeObject{" +
                       "}";
           }


       /**
        * Creates a new open or close event at position atX.
        */
       Event createEvent( boolean open, double atX ) {
               return new Event( open, atX, Math.min( startY, endY ), Math.max( startY, endY ), this );
           }

           /**
            * Returns the crossing cost when the segment passes the sweep x within the range, and
            * for a vertical segment on the same line returns the overlap cost when the ranges
            * touch.
            */
           double computeCrossing( Edge2 edge, double xPos, double yFrom, double yTo, OrthogonalPatternEdgeRouter r ) {

               // segment lies completely before the range
               if ( yTo < startY && yTo < endY ) {
                   return 0.0;
               }

               // segment lies completely after the range
               if ( yFrom > startY && yFrom > endY ) {
                   return 0.0;
               }

               double eventCrossingCost = r.getCrossingCost( );

               // if edge is not vertical
               if (endX != startX ) {
                   // Compute y position of the segment at xPos
                   double slope = ( endY - startY ) / ( endX - startX );
                   double yo = startY + slope * ( xPos - startX );

                   if ( ( yo <= yTo ) && ( yo >= yFrom ) ) {

                       return eventCrossingCost;
                   }

               } else // edge is vertical, now test for overlap
               {
                   eventCrossingCost = r.getOverlapCost();
                   if ( endY > startY ) {
                       if ( (yFrom <= endY ) && ( yTo >= startY ) ) {return eventCrossingCost;}
                   } else {
                       if ( (yFrom <= startY ) && ( yTo >= endY ) ) {return eventCrossingCost;}
                   }
               }
               //no crossing
               return 0.0;

           }
       }

        /**
        * represents the bounds of a node.
        */
       static class NodeObject extends GraphicalObject {
           private final Node2 node;
           //outer node bounds
           private final double minX;
           private final double minY;
           private final double maxX;
           private final double maxY;

           NodeObject( Node2 node, double x, double y, double width, double height ) {
               this.node = node;
               this.minX = x;
               this.minY = y;
               this.maxX = width + x;
               this.maxY = height + y;
           }

           /**
            * returns the node cost if the segment passes through the node bounds.
            * @return the crossing cost
            */
           double computeCrossing( Edge2 edge, double xPos, double yFrom,double yTo, OrthogonalPatternEdgeRouter r ) {
               double nodeCrossingCost = 0.0;
               // The route's own end nodes are never penalised, since every route starts and ends
               // on their borders.
               if ( node == edge.source() || node == edge.target()) // do not count source/target node
                   return nodeCrossingCost;
               else  {
                   // Bounds are inclusive, so a segment running along a node border counts as
                   // passing through it.
                   if ( xPos >= minX && xPos <= maxX && yFrom <= maxY && yTo >= minY) {
                       nodeCrossingCost = r.getNodeCost();
                   }
               }

               return nodeCrossingCost;

           }

           Event createEvent( boolean open, double atX ) {
               return new Event( open, atX, minY, maxY, this );
           }

           public String toString( ) {
               return "NodeObject{" +
                       "node=" + node +
                       '}';
           }
       }

   
}
