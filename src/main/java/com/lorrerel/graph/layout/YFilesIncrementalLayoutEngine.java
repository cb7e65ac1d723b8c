package com.lorrerel.graph.layout;

import A.A.H;
import A.A.I;
import A.A.J;
import A.A.M;
import A.A.X;
import A.A.Y;
import A.A.a;
import A.G.C.C;
import A.G.F.A.P;
import A.G.F.A.R;
import A.G.F.A.U;
import A.G.F.A.W;
import A.G.F.A.r;
import A.G.F.A.v;
import A.G.F.k;
import A.G.K_2;
import A.G.Z;
import A.G.u;
import A.J.L;

import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2List;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;

import java.util.Comparator;
import java.util.HashMap;

public class YFilesIncrementalLayoutEngine<RKey> extends LayoutEngine<RKey> {
  private K_2 layoutGraph;
  private HashMap<EID, Object> map;
  private I nodeIsGroupMap;
  private I nodeIDMap; // Maps layoutNode to id for comparing for equality
  private I nodeParentMap;
  private I nodeGroupInsetsMap;
  private I nodeLabelMap;
  private J edgeReversalMarkMap;
  private M incrementalHintMap;
  private String backEdgeAttribute;
  private Graph graph;
  private k layouter;
  private U hintsFactory;
  private byte layoutMode;
  HashMap<H, Edge> yEdgeToEdge;
  HashMap<Y, Vertex> yNodeToVertex;

  private static final boolean POST_PROCESS = false;
  private static final double EDGE_FIRST_SEG_LENGTH = 10;
  private static final double EDGE_LAST_SEG_LENGTH = 15;

  @Override
  public Rect2 executeLayout() {
    // The mode must be set before createLayoutGraph, because that method reads it to decide
    // whether hints are created.
    layoutMode = 1;
    createLayoutGraph();
    doLayout();
    copyLayoutToDestination();
    return new Rect2(layoutGraph.Ã());
  }

  @Override
  public Rect2 executeLayoutIncremental() {
    // Mode 0 is the only one in which incremental hints, fixed node locations and existing bends
    // are fed to the layouter.
    layoutMode = 0;
    createLayoutGraph();
    doLayout();
    copyLayoutToDestination();
    return new Rect2(layoutGraph.Ã());
  }

  private void createLayoutGraph() {
    layouter = new k();
    layoutGraph = new Z();
    R portOptimizer = layouter.ǉ();
    // Maps the compactness factor onto 0.25 + 0.75·f, so f = 0 gives 0.25 and f = 1 gives 1.0. For
    // f = 0.5 it gives 0.625, and the next line then passes 5 + 35·0.625 = 26.875.
    final double compactness = 0.25 + 0.75 * getCompactnessFactor();
    portOptimizer.A(5.0 + 35.0 * compactness);
    portOptimizer.E(5.0 + 5.0 * compactness);
    layouter.h(5.0 + 25.0 * compactness);
    P portConstraintSpec = layouter.Ǐ();
    if (portConstraintSpec instanceof W) {
      ((W) portConstraintSpec).C(true);
    }
    layouter.Â(false);

    // Set up the extra data providers that are identified with special keys. These tell the layout
    // what kind of graph it is laying out.
    nodeIsGroupMap = layoutGraph.v(); // Define which nodes are groups
    nodeIDMap = layoutGraph.v(); // Map all the layout nodes to IDs for comparing.
    nodeParentMap = layoutGraph.v(); // Map all the layout nodes to their parent group
    nodeGroupInsetsMap = layoutGraph.v(); // Specify the group insets

    nodeLabelMap = layoutGraph.v(); // Specify the node labels (if we use 'em)
    edgeReversalMarkMap = layoutGraph.Â(); // Specify reversed edges (cycle breaking)

    layoutGraph.A(A.G.C.I.A_3, nodeIsGroupMap);
    layoutGraph.A(A.G.C.I.D, nodeIDMap);
    layoutGraph.A(A.G.C.I.B, nodeParentMap);
    layoutGraph.A(C.C_3, nodeGroupInsetsMap);
    layoutGraph.A(ReversalMarkIncrementalLayerer.REVERSAL_MARK_DPKEY, edgeReversalMarkMap);

    u labelLayoutTranslator = new u();
    labelLayoutTranslator.í(true);
    labelLayoutTranslator.ë(true);
    layouter.D(labelLayoutTranslator);
    layouter.Q(true);

    if (layoutMode == 0) {
      hintsFactory = layouter.Ǚ();
      // The incremental layout contains hints attached in a data provider.
      incrementalHintMap = A.D.Y.A();
      layoutGraph.A(k.Д, incrementalHintMap);
    }

    map = new HashMap<>();
    graph = getGraph();
    backEdgeAttribute = getBackEdgeAtribute();
    yEdgeToEdge = new HashMap<>();
    yNodeToVertex = new HashMap<>();
    // First add the nodes
    for (Vertex vertex : graph.vertices()) {
      Y layoutNode = layoutGraph.j();
      Delta2 size = getSize(vertex);
      layoutGraph.A(layoutNode, size.dx, size.dy);
      EID eid = vertex.eid();
      map.put(eid, layoutNode);
      yNodeToVertex.put(layoutNode, vertex);
      if (layoutMode == 0) {
        // Hint nodes that still need a layout, keep the location of the others
        Rect2 frame = getFrame(vertex);
        // A vertex with no frame is hinted even when it is not flagged incremental, because there
        // is no location to keep.
        if (getIncremental(vertex) || frame == null) {
          incrementalHintMap.A(layoutNode, hintsFactory.D(layoutNode));
        } else {
          layoutGraph.B(layoutNode, frame.xMin(), frame.yMin());
        }
      }
      // Each node is its own ID, so equality comparisons go by node identity.
      nodeIDMap.A(layoutNode, layoutNode);
    }

    // Then add the groups
    for (Vertex vertex : graph.groups()) {
      // Groups are expected to be among graph.vertices(), since their layout node is taken from
      // the first loop.
      Y layoutNode = (Y) map.get(vertex.eid());
      nodeIsGroupMap.A(layoutNode, true);
      // Insets must be specified for groups.
      nodeGroupInsetsMap.A(layoutNode, getInsets(vertex).asInsets());
      try {
        for (Vertex childVertex : graph.children(vertex)) {
          Y childLayoutNode = (Y) map.get(childVertex.eid());
          nodeParentMap.A(childLayoutNode, layoutNode);
        }
      } catch (GroupRequiredException e) {
        e.printStackTrace();
      }
    }

    // Finally add the edges
    for (Edge edge : graph.edges()) {
      Vertex s = graph.source(edge);
      Vertex t = graph.target(edge);
      Y sLayoutNode = (Y) map.get(s.eid());
      Y tLayoutNode = (Y) map.get(t.eid());
      H layoutEdge = layoutGraph.A(sLayoutNode, tLayoutNode);
      map.put(edge.eid(), layoutEdge);
      yEdgeToEdge.put(layoutEdge, edge);
      if (layoutMode == 0) {
        // Hint edges that still need a layout, keep the bends of the others
        Point2List polyline = getPolyline(edge);
        // Edges without a stored polyline are hinted the same way, since there are no bends to
        // keep.
        if (getIncremental(edge) || polyline == null) {
          incrementalHintMap.A(layoutEdge, hintsFactory.A(layoutEdge));
        } else {
          a bends = new a();
          for (Point2 point : polyline) {
            L p = new L(point.x, point.y);
            bends.add(p);
          }
          layoutGraph.A(layoutEdge, bends);
        }
      }
      // Marked edges are flipped by ReversalMarkIncrementalLayerer around layer assignment only.
      // The edge itself stays as created.
      edgeReversalMarkMap.A(layoutEdge, isBackEdge(edge));
    }
  }

  private void doLayout() {

    switch (getOrientation()) {
    case LEFT_TO_RIGHT:
      layouter.C((byte) 1);
      break;
    case RIGHT_TO_LEFT:
      layouter.C((byte) 3);
      break;
    case BOTTOM_TO_TOP:
      layouter.C((byte) 2);
      break;
    case TOP_TO_BOTTOM:
      layouter.C((byte) 0);
      break;
    }
    layouter.N(layoutMode);
    layouter.L((byte) 0);
    A.G.F.A.H language = layouter.ǅ();

    // START keeps the layerer as it is and END wraps it to swap layers. Any other bias fails
    // before the layout runs.
    if (getBias() == LayoutEngine.Bias.END) {
      language = new SwapLayersIncrementalLayerer(language);
    } else if (getBias() != LayoutEngine.Bias.START) {
      throw new IllegalArgumentException("Unknown bias:" + getBias());
    }

    // The reversal wrapper sits outside the swap wrapper. Marked edges are therefore flipped
    // first, and then every edge is flipped again inside the swap.
    ReversalMarkIncrementalLayerer reversalLayerer = new ReversalMarkIncrementalLayerer(language);
    layouter.B(reversalLayerer);
    layouter.D(layoutGraph);
  }

  private void copyLayoutToDestination() {
    for (Vertex vertex : graph.vertices()) {
      Y layoutNode = (Y) map.get(vertex.eid());
      L point = layoutGraph.R(layoutNode);
      A.J.I size = layoutGraph.T(layoutNode);
      Rect2 frame = new Rect2(point.B, point.D, layout.crossing.R, size.Q);
      setFrame(vertex, frame);
    }
    for (Edge edge : graph.edges()) {
      H layoutEdge = (H) map.get(edge.eid());
      L sP = layoutGraph.S(layoutEdge);
      Point2 sourcePoint = new Point2(sP.B, sP.D);
      L tP = layoutGraph.O(layoutEdge);
      Point2 targetPoint = new Point2(tP.B, tP.D);
      A.G.P bends = layoutGraph.Q(layoutEdge);
      int bendCount = bends.i();
      Point2List polyline = new Point2List(2 + bendCount);
      polyline.add(sourcePoint);
      // A bend is dropped when it lies within 5 units of the point before it. p1 advances even for
      // dropped bends, so the test is against the last bend seen, not the last one kept. For
      // example, with the source at (0,0) and bends at (3,0) and (6,0), both bends are dropped,
      // even though (6,0) is 6 away from the kept source.
      double sameTolerance = 5.0;
      if (bendCount > 0) {
        Point2 p1 = sourcePoint;
        for (int i = 0; i < bendCount; i++) {
          L p2 = bends.B(i);
          Point2 bend = new Point2(p2.B, p2.D);
          // Exclude a bend if it's really close to the previous point.
          boolean add = !(bend.distance(p1) < sameTolerance);
          if (add) {
            polyline.add(bend);
          }
          p1 = bend;
        }
      }
      polyline.add(targetPoint);
      setPolyline(edge, polyline);
    }

    // The providers are removed only after both copy loops, because the loops still read the
    // layout graph.
    disposeAllMaps();
  }

  private boolean intersectsSomeVertex(Vertex beingTestedVertex, Rect2 frame) {
    // The frame is grown by EDGE_FIRST_SEG_LENGTH (10) before testing, so vertices that merely
    // come near also count as hits.
    frame = frame.inset(-EDGE_FIRST_SEG_LENGTH);
    for (Vertex vertex : graph.vertices()) {
      if (vertex != beingTestedVertex && getFrame(vertex).intersects(frame)) {
        // Overlap with a group that contains the tested vertex is ignored. If that containment
        // check throws, the overlap counts.
        if (graph.isGroup(vertex)) {
          try {
            if (graph.vertexDescendsFromGroup(beingTestedVertex, vertex)) {
              continue;
            }
          } catch (GroupRequiredException e) {
            return true;
          }
        }
        return true;
      }
    }
    return false;
  }

  private Delta2 prettyAdjustVertex(Vertex vertex, Delta2 delta) {
    Rect2 frame = getFrame(vertex).add(delta);
    if (intersectsSomeVertex(vertex, frame)) {
      // If the new frame intersects some vertex, the vertex is not moved.
      delta = delta.multiply(0.5);
      frame = getFrame(vertex).add(delta);
      delta = Delta2.ZERO;
    }
    if (!delta.equals(Delta2.ZERO)) {
      setFrame(vertex, frame);
    }
    return delta;
  }

  private void prettyAdjustOutEdge(Point2List polyline, Delta2 delta) {
    // A two-point polyline is a single straight segment. It is expanded below into four points, so
    // the moved end gets a short stub while the other end keeps its approach.
    boolean quantal = polyline.size() == 2;
    final double compactness = 0.25 + 0.75 * getCompactnessFactor();
    switch (getOrientation()) {
    case LEFT_TO_RIGHT:
    case RIGHT_TO_LEFT: {
      if (quantal) {
        Point2 p0 = polyline.get(0);
        Point2 p3 = polyline.get(1);
        // dir is -1, 0 or 1. When both ends share an x value, dir is 0 and the inserted points
        // coincide with the ends.
        final double dir = Math.signum(p3.x - p0.x);
        p0 = p0.add(delta);
        polyline.set(0, p0);
        // The stub length is 5 + 5·compactness, i.e. 6.25 at compactness 0.25 and 10 at
        // compactness 1. The segment before the target is a fixed 15.
        polyline.set(1, p0.add(dir * (5.0 + 5.0 * compactness), 0));
        polyline.ensureCapacity(4);
        polyline.add(p3.add(-dir * EDGE_LAST_SEG_LENGTH, 0));
        polyline.add(p3);
      } else {
        // Shift the first two waypoints by delta.
        Point2 add = polyline.get(0).add(delta);
        Point2 addSecond = polyline.get(1).add(delta);
        // Determine the last waypoint's position.
        Point2 pLast = polyline.get(polyline.size() - 1);
        // When the shifted start is within 4 units of the last point's y, the route collapses to a
        // straight two-point line at the target's y.
        if (Math.abs(add.y - pLast.y) <= 4) {
          polyline.clear();
          polyline.ensureCapacity(2);
          polyline.add(new Point2(add.x, pLast.y));
          polyline.add(pLast);
        } else {
          polyline.set(0, add);
          polyline.set(1, addSecond);
        }
      }
      break;
    }
    case BOTTOM_TO_TOP:
    case TOP_TO_BOTTOM: {
      if (quantal) {
        Point2 p0 = polyline.get(0);
        Point2 p3 = polyline.get(1);
        final double dir = Math.signum(p3.y - p0.y);
        p0 = p0.add(delta);
        polyline.set(0, p0);
        polyline.set(1, p0.add(0, dir * (5.0 + 5.0 * compactness)));
        polyline.ensureCapacity(4);
        polyline.add(p3.add(0, -dir * EDGE_LAST_SEG_LENGTH));
        polyline.add(p3);
      } else {
        // Shift the first two waypoints by delta.
        Point2 add = polyline.get(0).add(delta);
        Point2 second = polyline.get(1).add(delta);
        // Determine the last waypoint's position.
        Point2 pLast = polyline.get(polyline.size() - 1);
        // This is the same collapse rule as the horizontal case, using x and a 4-unit threshold.
        if (Math.abs(add.x - pLast.x) <= 4) {
          polyline.clear();
          polyline.ensureCapacity(2);
          polyline.add(new Point2(pLast.x, add.y));
          polyline.add(pLast);
        } else {
          polyline.set(0, add);
          polyline.set(1, second);
        }
      }
      break;
    }
    }
  }

  private void prettyAdjustInEdge(Point2List polyline, Delta2 delta) {
    boolean quantal = polyline.size() == 2;
    final double compactness = 0.25 + 0.75 * getCompactnessFactor();
    switch (getOrientation()) {
    case LEFT_TO_RIGHT:
    case RIGHT_TO_LEFT: {
      if (quantal) {
        Point2 p0 = polyline.get(0);
        Point2 p3 = polyline.get(1);
        final double dir = Math.signum(p3.x - p0.x);
        // Unlike the out-edge case, both stubs here use 5 + 5·compactness, and only the target end
        // is shifted by delta.
        polyline.set(1, p0.add(dir * (5.0 + 5.0 * compactness), 0));
        p3 = p3.add(delta);
        polyline.ensureCapacity(4);
        polyline.add(p3.add(-dir * (5.0 + 5.0 * compactness), 0));
        polyline.add(p3);
      } else {
        // Shift the last two waypoints by delta.
        Point2 add = polyline.get(polyline.size() - 2).add(delta);
        Point2 addSecond = polyline.get(polyline.size() - 1).add(delta);
        Point2 pLast = polyline.get(polyline.size() - 1);
        // The comparison is against the unshifted last point, so a delta that moves the end away
        // from the first point's y can still trigger the collapse.
        if (Math.abs(add.y - pLast.y) <= 4) {
          Point2 pFirst = polyline.get(0);
          polyline.clear();
          polyline.ensureCapacity(2);
          polyline.add(pFirst);
          polyline.add(new Point2(addSecond.x, pFirst.y));
        } else {
          polyline.set(polyline.size() - 2, add);
          polyline.set(polyline.size() - 1, addSecond);
        }
      }
      break;
    }
    case BOTTOM_TO_TOP:
    case TOP_TO_BOTTOM: {
      if (quantal) {
        Point2 p0 = polyline.get(0);
        Point2 p3 = polyline.get(1);
        final double dir = Math.signum(p3.y - p0.y);
        polyline.set(1, p0.add(0, dir * (5.0 + 5.0 * compactness)));
        p3 = p3.add(delta);
        polyline.ensureCapacity(4);
        polyline.add(p3.add(0, -dir * (5.0 + 5.0 * compactness)));
        polyline.add(p3);
      } else {
        // Shift the last two waypoints by delta.
        Point2 add = polyline.get(polyline.size() - 2).add(delta);
        Point2 addSecond = polyline.get(polyline.size() - 1).add(delta);
        Point2 pLast = polyline.get(polyline.size() - 1);
        if (Math.abs(add.x - pLast.x) <= 4) {
          Point2 pFirst = polyline.get(0);
          polyline.clear();
          polyline.ensureCapacity(2);
          polyline.add(pFirst);
          polyline.add(new Point2(pFirst.x, addSecond.y));
        } else {
          polyline.set(polyline.size() - 2, add);
          polyline.set(polyline.size() - 1, addSecond);
        }
      }
      break;
    }
    }
  }

  private void disposeAllMaps() {
    // Remove the data providers from the layout graph
    layoutGraph.A(nodeIsGroupMap);
    layoutGraph.A(nodeIDMap);
    layoutGraph.A(nodeParentMap);
    layoutGraph.A(nodeGroupInsetsMap);
    layoutGraph.A(edgeReversalMarkMap);
  }

  private boolean isBackEdge(Edge edge) {
    boolean ret = false;
    if (backEdgeAttribute != null) {
      Boolean val = (Boolean) graph.getAttribute(edge, backEdgeAttribute);
      if (val != null) {
        ret = val;
      }
    }
    return ret;
  }

  /**
   *  Specialized incremental layerer implementation that handles cycle-breaking.
   * <p>
   * This implementation expects that certain edges are marked as being reversed for cycle-breaking
   * purposes.  It reverses them before delegating the layer assignment and reverses them back
   * afterwards.
   * </p>
   */
  private static class ReversalMarkIncrementalLayerer implements A.G.F.A.H {
    /**
     * Key to access a data provider to mark the reversed edges of the layout graph.
     */
    public static final Object REVERSAL_MARK_DPKEY = "ReversalCostLayerer#REVERSAL_MARK_DPKEY";

    private A.G.F.A.H delegateLayerer;

    public ReversalMarkIncrementalLayerer(A.G.F.A.H delegateLayerer) {
      this.delegateLayerer = delegateLayerer;
    }

    @Override
    public void assignLayers(K_2 graph, A.G.F.A.I layers, v classifier) {
      // Without the provider, no edges are flipped and the delegate sees the graph unchanged.
      A.A.K reversalMarks = graph.G(REVERSAL_MARK_DPKEY);
      // do we have reversal marks
      if (reversalMarks != null) {
        // Reversing is done in place on the graph. The second pass below flips the same marked
        // edges again, which restores the original direction, so both passes must read the same
        // marks.
        for (A.A.Z ec = graph.h(); ec.C(); ec.B()) {
          H e = ec.K();
          if (reversalMarks.getBool(e)) {
            graph.E(e);
          }
        }
      }

      // call the delegate layerer with the reversed edges
      delegateLayerer.assignLayers(graph, layers, classifier);

      // get back to the un-reversed graph
      if (reversalMarks != null) {
        for (A.A.Z ec = graph.h(); ec.C(); ec.B()) {
          H e = ec.K();
          if (reversalMarks.getBool(e)) {
            graph.E(e);
          }
        }
      }
    }
  }

  private static class SwapLayersIncrementalLayerer implements A.G.F.A.H {
    A.G.F.A.H layerer;

    public SwapLayersIncrementalLayerer(A.G.F.A.H layerer) {
      this.layerer = layerer;
    }

    @Override
    public void assignLayers(K_2 graph, A.G.F.A.I layers, v classifier) {

      // Reverse all edges, assign layers into temporary layers, then copy them in reverse order
      for (A.A.Z ec = graph.h(); ec.C(); ec.B()) {
        H e = ec.K();
        graph.E(e);
      }
      A.G.F.A.I tmpLayers = layers.A();
      layerer.assignLayers(graph, tmpLayers, classifier);
      int layerCount = tmpLayers.B();
      // Temporary layer i becomes layer layerCount − i − 1. With 3 layers, temporary layers 0, 1
      // and 2 become 2, 1 and 0.
      for (int i = layerCount - 1; i >= 0; i--) {
        r tmpLayer = tmpLayers.B(i);
        X nodes = tmpLayer.A();
        int nodeCount = nodes.size();
        r layer = layers.A(tmpLayer.D(), layerCount - i - 1);
        for (Y n : (Iterable<Y>) nodes) {
          layer.A(n);
        }
      }

      // All edges are flipped back, so callers get the graph with its original directions.
      for (A.A.Z ec = graph.h(); ec.C(); ec.B()) {
        H e = ec.K();
        graph.E(e);
      }
    }
  }

  private Comparator<H> sortInEdgesComparator = new Comparator<H>() {

    @Override
    public int compare(H o1, H o2) {
      return getInOrder(yEdgeToEdge.get(o1)) - getInOrder(yEdgeToEdge.get(o2));
    }
  };

  private Comparator<H> sortOutEdgesComparator = new Comparator<H>() {

    @Override
    public int compare(H o1, H o2) {
      return getOutOrder(yEdgeToEdge.get(o1)) - getOutOrder(yEdgeToEdge.get(o2));
    }
  };

  private Comparator<Y> sortVertexComparator = new Comparator<Y>() {

    @Override
    public int compare(Y o1, Y o2) {
      return getInOrder(yNodeToVertex.get(o1)) - getInOrder(yNodeToVertex.get(o2));
    }
  };
}
