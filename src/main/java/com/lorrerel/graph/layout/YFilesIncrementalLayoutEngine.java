/*
 * Runs a hierarchic layout over the model graph and writes the result back into it.
 * createLayoutGraph mirrors every vertex, group membership and edge into a fresh layout graph,
 * attaches the data providers the layouter reads, and records the model-to-layout mapping in map.
 * doLayout then sets orientation and wraps the layerer chain for bias and back edges.
 * copyLayoutToDestination copies node frames and edge polylines back through the same map and
 * disposes the node and edge maps. Both entry points set layoutMode first, because
 * createLayoutGraph reads it to decide whether existing frames and bends are kept while only
 * flagged items get incremental hints.
 */
package com.lorrerel.graph.layout;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.LabelLayoutTranslator;
import app.graph.layout.NodeLayout;
import app.graph.model.BoolDataProvider;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import app.layout.grouping.EdgeGroupKeys;
import layout.crossing.EdgeClassifier;
import layout.crossing.Layer;
import layout.crossing.LayerAssignmentStrategy;
import layout.crossing.Layering;
import layout.crossing.LayoutOptimizer;
import layout.crossing.PortConstraintSpec;
import layout.hierarchic.incremental.HierarchicLayoutConfig;
import layout.hierarchic.incremental.IncrementalHintsFactory;
import layout.hierarchic.incremental.crossing.PortOptimizer;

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
  private Graph2 layoutGraph;
  /**
   * Keyed by model EID and holding both Node2 values (vertices) and Edge2 values (edges), so
   * readers cast according to which model object they looked up.
   */
  private HashMap<EID, Object> map;
  private IntNodeMap nodeIsGroupMap;
  private IntNodeMap nodeIDMap; // Maps layoutNode to id for comparing for equality
  private IntNodeMap nodeParentMap;
  private IntNodeMap nodeGroupInsetsMap;
  private IntNodeMap nodeLabelMap;
  private EdgeMap edgeReversalMarkMap;
  private IntNodeMap incrementalHintMap;
  private String backEdgeAttribute;
  private Graph graph;
  private HierarchicLayoutConfig layouter;
  private IncrementalHintsFactory hintsFactory;
  /**
   * Set to 1 by executeLayout and to 0 by executeLayoutIncremental; 0 enables the incremental hint
   * map and the reuse of stored frames and bends.
   */
  private byte layoutMode;
  /**
   * Reverse lookups from layout items back to model items, filled while building the layout graph
   * and read by the comparators at the end of the class.
   */
  HashMap<Edge2, Edge> yEdgeToEdge;
  HashMap<Node2, Vertex> yNodeToVertex;

  private static final boolean POST_PROCESS = false;
  /**
   * Used as the margin by which a candidate frame is grown before overlap testing in
   * intersectsSomeVertex.
   */
  private static final double EDGE_FIRST_SEG_LENGTH = 10;
  /**
   * Length of the straight stub placed just before the target point when a two-point out-edge is
   * expanded.
   */
  private static final double EDGE_LAST_SEG_LENGTH = 15;

  @Override
  public Rect2 executeLayout() {
    // Must be assigned before createLayoutGraph, which branches on it.
    layoutMode = 1;
    createLayoutGraph();
    doLayout();
    copyLayoutToDestination();
    // The returned rectangle is the bounds of the laid-out layout graph, not of the model.
    return new Rect2(layoutGraph.getBounds());
  }

  @Override
  public Rect2 executeLayoutIncremental() {
    layoutMode = 0;
    createLayoutGraph();
    doLayout();
    copyLayoutToDestination();
    return new Rect2(layoutGraph.getBounds());
  }

  private void createLayoutGraph() {
    layouter = new HierarchicLayoutConfig();
    layoutGraph = new DefaultLayoutGraph();
    PortOptimizer portOptimizer = layouter.getPortOptimizer();
    // Maps the compactness factor onto 0.25 plus three quarters of it; a factor of 0 gives 0.25,
    // so the minimum length is 5 + 35 * 0.25 = 13.75, the minimum segment length 6.25 and the
    // minimum layer distance 11.25, while a factor of 1 gives 40, 10 and 30.
    final double compactness = 0.25 + 0.75 * getCompactnessFactor();
    portOptimizer.setMinimumLength(5.0 + 35.0 * compactness);
    portOptimizer.setMinimumSegmentLength(5.0 + 5.0 * compactness);
    layouter.setMinLayerDistance(5.0 + 25.0 * compactness);
    PortConstraintSpec portConstraintSpec = layouter.getPortConstraintSpec();
    // Symmetric placement can only be switched on when the configured port constraint spec is a
    // LayoutOptimizer; other specs are left as they are.
    if (portConstraintSpec instanceof LayoutOptimizer) {
      ((LayoutOptimizer) portConstraintSpec).setSymmetric(true);
    }
    layouter.setRecursiveGroupLayeringEnabled(false);

    // Set up the extra data providers that are identified with special keys. These tell the layout
    // what kind of graph it is laying out.
    nodeIsGroupMap = layoutGraph.createNodeMap(); // Define which nodes are groups
    nodeIDMap = layoutGraph.createNodeMap(); // Map all the layout nodes to IDs for comparing.
    nodeParentMap = layoutGraph.createNodeMap(); // Map all the layout nodes to their parent group
    nodeGroupInsetsMap = layoutGraph.createNodeMap(); // Specify the group insets

    nodeLabelMap = layoutGraph.createNodeMap(); // Specify the node labels (if we use 'em)
    edgeReversalMarkMap = layoutGraph.createEdgeMap(); // Specify reversed edges (cycle breaking)

    layoutGraph.setDataProvider(EdgeGroupKeys.groupKey, nodeIsGroupMap);
    layoutGraph.setDataProvider(EdgeGroupKeys.nodeIdKey, nodeIDMap);
    layoutGraph.setDataProvider(EdgeGroupKeys.parentNodeIdKey, nodeParentMap);
    layoutGraph.setDataProvider(EdgeGroupKeys.groupNodeInsetsKey, nodeGroupInsetsMap);
    // These marks are read by ReversalMarkIncrementalLayerer during layer assignment, so they must
    // be registered under the same key it looks up.
    layoutGraph.setDataProvider(ReversalMarkIncrementalLayerer.REVERSAL_MARK_DPKEY, edgeReversalMarkMap);

    LabelLayoutTranslator labelLayoutTranslator = new LabelLayoutTranslator();
    labelLayoutTranslator.setTranslateNodeLabels(true);
    labelLayoutTranslator.setTranslateEdgeLabels(true);
    layouter.setLabelLayouter(labelLayoutTranslator);
    layouter.setLabelLayouterEnabled(true);

    // Only the incremental mode creates the hint map; in full mode no layer-sequence provider is
    // set, so all nodes and edges are placed from scratch.
    if (layoutMode == 0) {
      hintsFactory = new IncrementalHintsFactory();
      // The incremental layout contains hints attached in a data provider.
      incrementalHintMap = layoutGraph.createNodeMap();
      layoutGraph.setDataProvider(HierarchicLayoutConfig.layerSequenceKey, incrementalHintMap);
    }

    map = new HashMap<>();
    graph = getGraph();
    backEdgeAttribute = getBackEdgeAtribute();
    yEdgeToEdge = new HashMap<>();
    yNodeToVertex = new HashMap<>();
    // First add the nodes
    for (Vertex vertex : graph.vertices()) {
      Node2 layoutNode = layoutGraph.createNode();
      Delta2 size = getSize(vertex);
      layoutGraph.setSize(layoutNode, size.dx, size.dy);
      EID eid = vertex.eid();
      map.put(eid, layoutNode);
      yNodeToVertex.put(layoutNode, vertex);
      if (layoutMode == 0) {
        // Hint nodes that still need a layout, keep the location of the others
        Rect2 frame = getFrame(vertex);
        // A vertex gets a layering hint when it is flagged incremental or has no stored frame;
        // otherwise its layout node is pinned to the top-left corner of that frame.
        if (getIncremental(vertex) || frame == null) {
          incrementalHintMap.set(layoutNode, hintsFactory.createLayerIncrementallyHint(layoutNode));
        } else {
          layoutGraph.setLocation(layoutNode, frame.xMin(), frame.yMin());
        }
      }
      // Each layout node serves as its own ID for the node ID provider.
      nodeIDMap.set(layoutNode, layoutNode);
    }

    // Then add the groups
    for (Vertex vertex : graph.groups()) {
      // Group vertices are also returned by vertices(), so their layout node already exists and
      // only needs the group flag, insets and child links.
      Node2 layoutNode = (Node2) map.get(vertex.eid());
      nodeIsGroupMap.setBool(layoutNode, true);
      // Insets must be specified for groups.
      nodeGroupInsetsMap.set(layoutNode, getInsets(vertex).asInsets());
      // A GroupRequiredException is only printed, so the failing group keeps its flag and insets
      // and the loop continues with the next group.
      try {
        for (Vertex childVertex : graph.children(vertex)) {
          Node2 childLayoutNode = (Node2) map.get(childVertex.eid());
          nodeParentMap.set(childLayoutNode, layoutNode);
        }
      } catch (GroupRequiredException e) {
        e.printStackTrace();
      }
    }

    // Finally add the edges
    for (Edge edge : graph.edges()) {
      Vertex s = graph.source(edge);
      Vertex t = graph.target(edge);
      Node2 sLayoutNode = (Node2) map.get(s.eid());
      Node2 tLayoutNode = (Node2) map.get(t.eid());
      Edge2 layoutEdge = layoutGraph.createEdge(sLayoutNode, tLayoutNode);
      map.put(edge.eid(), layoutEdge);
      yEdgeToEdge.put(layoutEdge, edge);
      if (layoutMode == 0) {
        // Hint edges that still need a layout, keep the bends of the others
        Point2List polyline = getPolyline(edge);
        // An edge gets a sequence hint when it is flagged incremental or has no stored polyline;
        // otherwise every point of its stored polyline is passed to the layout graph as a bend.
        if (getIncremental(edge) || polyline == null) {
          incrementalHintMap.set(layoutEdge, hintsFactory.createSequenceIncrementallyHint(layoutEdge));
        } else {
          DoublyLinkedList bends = new DoublyLinkedList();
          for (Point2 point : polyline) {
            Point3 p = new Point3(point.x, point.y);
            bends.add(p);
          }
          layoutGraph.setBends(layoutEdge, bends);
        }
      }
      // Marks are written for every edge in both modes; isBackEdge yields false when no attribute
      // name is configured or the attribute is absent.
      edgeReversalMarkMap.setBool(layoutEdge, isBackEdge(edge));
    }
  }

  private void doLayout() {

    switch (getOrientation()) {
    case LEFT_TO_RIGHT:
      layouter.setLayoutOrientation((byte) 1);
      break;
    case RIGHT_TO_LEFT:
      layouter.setLayoutOrientation((byte) 3);
      break;
    case BOTTOM_TO_TOP:
      layouter.setLayoutOrientation((byte) 2);
      break;
    case TOP_TO_BOTTOM:
      layouter.setLayoutOrientation((byte) 0);
      break;
    }
    // The layout mode byte is passed on unchanged as the recursive mode.
    layouter.setRecursiveMode(layoutMode);
    layouter.setLayeringStrategy((byte) 0);
    LayerAssignmentStrategy language = layouter.getLayerer();

    // Bias END wraps the current layerer in SwapLayersIncrementalLayerer, START keeps it, and any
    // other value aborts the layout with an exception.
    if (getBias() == LayoutEngine.Bias.END) {
      language = new SwapLayersIncrementalLayerer(language);
    } else if (getBias() != LayoutEngine.Bias.START) {
      throw new IllegalArgumentException("Unknown bias:" + getBias());
    }

    // The reversal layerer is outermost, so marked back edges are reversed before any swapping
    // layerer reverses all edges, and are restored after it has restored them.
    ReversalMarkIncrementalLayerer reversalLayerer = new ReversalMarkIncrementalLayerer(language);
    layouter.setLayerer(reversalLayerer);
    layouter.doLayout(layoutGraph);
  }

  private void copyLayoutToDestination() {
    // Each vertex frame is taken from the layout node's box, so size changes made by the layouter,
    // for example to groups, reach the model.
    for (Vertex vertex : graph.vertices()) {
      Node2 layoutNode = (Node2) map.get(vertex.eid());
      NodeLayout box = layoutGraph.getNodeLayout(layoutNode);
      Rect2 frame = new Rect2(box.getX(), box.getY(), box.getWidth(), box.getHeight());
      setFrame(vertex, frame);
    }
    for (Edge edge : graph.edges()) {
      Edge2 layoutEdge = (Edge2) map.get(edge.eid());
      Point3 sP = layoutGraph.getSourcePoint(layoutEdge);
      Point2 sourcePoint = new Point2(sP.x, sP.y);
      Point3 tP = layoutGraph.getTargetPoint(layoutEdge);
      Point2 targetPoint = new Point2(tP.x, tP.y);
      EdgePath bends = layoutGraph.getEdgePath(layoutEdge);
      int bendCount = bends.size();
      // The polyline is built as source point, kept bends and target point, so it always has at
      // least two points.
      Point2List polyline = new Point2List(2 + bendCount);
      polyline.add(sourcePoint);
      double sameTolerance = 5.0;
      if (bendCount > 0) {
        Point2 p1 = sourcePoint;
        for (int i = 0; i < bendCount; i++) {
          Point3 p2 = bends.pointAt(i);
          Point2 bend = new Point2(p2.x, p2.y);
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

    // The node and edge maps are only needed while the layouter runs, so they are disposed once
    // all results have been copied.
    disposeAllMaps();
  }

  /**
   * Reports whether a frame, grown by EDGE_FIRST_SEG_LENGTH on every side, overlaps the frame of
   * any other vertex; a group that contains the tested vertex is ignored, and a failed containment
   * check counts as an overlap.
   */
  private boolean intersectsSomeVertex(Vertex beingTestedVertex, Rect2 frame) {
    frame = frame.inset(-EDGE_FIRST_SEG_LENGTH);
    for (Vertex vertex : graph.vertices()) {
      if (vertex != beingTestedVertex && getFrame(vertex).intersects(frame)) {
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

  /**
   * Moves a vertex frame by delta only when the moved frame overlaps no other vertex, and returns
   * the delta actually applied; on overlap it returns zero and the frame stays where it was.
   */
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

  /**
   * Reshapes an edge's polyline for a source vertex moved by delta, working along the horizontal
   * axis for the left/right orientations and the vertical axis for the others.
   */
  private void prettyAdjustOutEdge(Point2List polyline, Delta2 delta) {
    boolean quantal = polyline.size() == 2;
    final double compactness = 0.25 + 0.75 * getCompactnessFactor();
    switch (getOrientation()) {
    case LEFT_TO_RIGHT:
    case RIGHT_TO_LEFT: {
      // A two-point edge becomes four points: the moved start, a stub of 5 + 5 * compactness
      // toward the target, a point EDGE_LAST_SEG_LENGTH before the target, and the target; with
      // compactness 1, start (0,0), target (100,40) and delta (0,10), the result is (0,10),
      // (10,10), (85,40), (100,40).
      if (quantal) {
        Point2 p0 = polyline.get(0);
        Point2 p3 = polyline.get(1);
        final double dir = Math.signum(p3.x - p0.x);
        p0 = p0.add(delta);
        polyline.set(0, p0);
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
        // When the shifted start lies within 4 of the end point across the layout axis, the whole
        // route collapses to a two-point straight segment that ends at the original last point.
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

  /**
   * Mirror of prettyAdjustOutEdge for a target vertex moved by delta: the end of the route is
   * shifted instead of the start.
   */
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
        // The original target slot is overwritten by the start stub, then a stub before the moved
        // target and the moved target itself are appended, giving four points.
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
        // Within 4 across the axis, the route collapses to the first point plus one point aligned
        // with it, using the shifted end's coordinate along the axis.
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
    layoutGraph.disposeNodeMap(nodeIsGroupMap);
    layoutGraph.disposeNodeMap(nodeIDMap);
    layoutGraph.disposeNodeMap(nodeParentMap);
    layoutGraph.disposeNodeMap(nodeGroupInsetsMap);
    layoutGraph.disposeEdgeMap(edgeReversalMarkMap);
  }

  /**
   * Reads the configured back-edge attribute as a Boolean; a missing name or value gives false,
   * and a non-Boolean value would fail the cast.
   */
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
  private static class ReversalMarkIncrementalLayerer implements LayerAssignmentStrategy {
    /**
     * Key to access a data provider to mark the reversed edges of the layout graph.
     */
    public static final Object REVERSAL_MARK_DPKEY = "ReversalCostLayerer#REVERSAL_MARK_DPKEY";

    private LayerAssignmentStrategy delegateLayerer;

    public ReversalMarkIncrementalLayerer(LayerAssignmentStrategy delegateLayerer) {
      this.delegateLayerer = delegateLayerer;
    }

    @Override
    public void assignLayers(Graph2 graph, Layering layers, EdgeClassifier classifier) {
      // Without a registered provider, layering is delegated with edge directions unchanged.
      BoolDataProvider reversalMarks = graph.getDataProvider(REVERSAL_MARK_DPKEY);
      // do we have reversal marks
      if (reversalMarks != null) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge2 e = ec.edge();
          if (reversalMarks.getBool(e)) {
            // Marked edges are temporarily flipped so the delegate layers them as if they pointed
            // the other way, which breaks cycles in the chosen places.
            graph.reverseEdge(e);
          }
        }
      }

      // call the delegate layerer with the reversed edges
      delegateLayerer.assignLayers(graph, layers, classifier);

      // get back to the un-reversed graph
      if (reversalMarks != null) {
        // The second pass relies on the marks not changing during delegation, so exactly the same
        // edges are flipped back.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge2 e = ec.edge();
          if (reversalMarks.getBool(e)) {
            graph.reverseEdge(e);
          }
        }
      }
    }
  }

  /**
   * Inverts the layering produced by another layerer, so that nodes end up placed toward the end
   * rather than the start of the layout.
   */
  private static class SwapLayersIncrementalLayerer implements LayerAssignmentStrategy {
    LayerAssignmentStrategy layerer;

    public SwapLayersIncrementalLayerer(LayerAssignmentStrategy layerer) {
      this.layerer = layerer;
    }

    @Override
    public void assignLayers(Graph2 graph, Layering layers, EdgeClassifier classifier) {

      // Reverse all edges, assign layers into temporary layers, then copy them in reverse order
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        graph.reverseEdge(e);
      }
      Layering tmpLayers = new Layering();
      layerer.assignLayers(graph, tmpLayers, classifier);
      int layerCount = tmpLayers.layerCount();
      for (int i = layerCount - 1; i >= 0; i--) {
        Layer tmpLayer = tmpLayers.layerAt(i);
        NodeList2 nodes = tmpLayer.getNodes();
        int nodeCount = nodes.size();
        // Temporary layer i is stored at position layerCount - i - 1; with three layers, temporary
        // layer 2 becomes layer 0 and layer 0 becomes layer 2, while each layer keeps its type and
        // nodes.
        Layer layer = layers.addLayer(tmpLayer.getType(), layerCount - i - 1);
        for (Node2 n : (Iterable<Node2>) nodes) {
          layer.addNode(n);
        }
      }

      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        graph.reverseEdge(e);
      }
    }
  }

  private Comparator<Edge2> sortInEdgesComparator = new Comparator<Edge2>() {

    @Override
    public int compare(Edge2 o1, Edge2 o2) {
      // Orders layout edges by the in-order of their model edges, found through yEdgeToEdge.
      return getInOrder(yEdgeToEdge.get(o1)) - getInOrder(yEdgeToEdge.get(o2));
    }
  };

  private Comparator<Edge2> sortOutEdgesComparator = new Comparator<Edge2>() {

    @Override
    public int compare(Edge2 o1, Edge2 o2) {
      // Orders layout edges by the out-order of their model edges.
      return getOutOrder(yEdgeToEdge.get(o1)) - getOutOrder(yEdgeToEdge.get(o2));
    }
  };

  private Comparator<Node2> sortVertexComparator = new Comparator<Node2>() {

    @Override
    public int compare(Node2 o1, Node2 o2) {
      // Orders layout nodes by the in-order of their model vertices, found through yNodeToVertex.
      return getInOrder(yNodeToVertex.get(o1)) - getInOrder(yNodeToVertex.get(o2));
    }
  };
}
