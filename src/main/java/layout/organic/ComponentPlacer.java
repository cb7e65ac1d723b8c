package layout.organic;

import app.graph.algo.GraphDecomposer;
import app.geom.Dimension2;
import app.geom.Point3;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import layout.radial.RadialTreeLayouter;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.util.DegreeTracker;

import java.awt.Rectangle;

/**
 * Lays out each component of a graph with a radial tree layouter and then rotates every component
 * towards its neighbours in other components and moves it back to its former place.
 *
 * @see #layoutComponents()
 */
class ComponentPlacer {

  //==========================================================================
  //fields
  //==========================================================================

  /**
   * The graph to lay out.
   */
  Graph2 graph;
  /**
   * Rectangles stored for the first node of each cluster.
   */
  IntNodeMap boundsMap;
  /**
   * The edges of each component.
   */
  EdgeList[] components;
  /**
   * The nodes of each component.
   */
  NodeList2[] clusters;
  /**
   * Tracks the nodes of the clusters.
   */
  DegreeTracker tracker;
  boolean modified = false;

  //==========================================================================
  //implementation of constructor and methods
  //==========================================================================

  /**
   * Creates a new instance for the given graph.
   *
   * @param graph the graph to lay out.
   */
  ComponentPlacer(final Graph2 graph) {
    this.graph = graph;
  }

  /**
   * Lays out the components one by one with a radial tree layouter. For the first node of each
   * cluster its size is swapped with the stored rectangle's size; this is undone by
   * {@link #pullTowardsNeighbors()}.
   */
  void layoutComponents() {
    boundsMap = graph.createNodeMap();
    tracker = new DegreeTracker(graph);
    // Clusters and components are matched by index, so components[i] belongs to clusters[i].
    clusters = GraphDecomposer.splitIntoChains(graph);
    components = GraphDecomposer.collectEdgeSets(graph, clusters);
    final RadialTreeLayouter filler = new RadialTreeLayouter();
    filler.setRootAngle((clusters.length == 1 && clusters[0].size() == graph.nodeCount()) ? 360 : 360);
    for (int i = 0; i < components.length; i++) {
      EdgeList edges = components[i];
      ensureEdgePoints(edges.cursor());
      // the other clusters are hidden while this one is laid out
      for (int j = 0; j < clusters.length; j++) {
        if (j != i) {
          tracker.hide(clusters[j]);
        }
      }
      filler.doLayout(graph);
      tracker.restore();
      // The first node of each cluster serves as the reference whose size and location are
      // restored later.
      final Node2 ref = clusters[i].first();
      Dimension2 obj = new Dimension2(graph.getWidth(ref), graph.getHeight(ref));
      final Rectangle shape = GraphLayoutUtils.getNodesBounds(graph, clusters[i].cursor()).getBounds();
      // The node takes the new rectangle's size, while the rectangle keeps the node's former size
      // for pullTowardsNeighbors.
      graph.setSize(ref, shape.width, shape.height);
      shape.setSize((int) obj.width(), (int) obj.height());
      boundsMap.set(ref, shape);
    }
    tracker.restore();
    // hide all nodes of each cluster except the first one
    for (int i = 0; i < clusters.length; ++i) {
      NodeCursor nodes = clusters[i].cursor();
      // Empty clusters are skipped; otherwise the first node is stepped over and every later node
      // is hidden.
      if (nodes.ok()) {
        nodes.current();
        nodes.next();
        while (nodes.ok()) {
          tracker.hide(nodes.node());
          nodes.next();
        }
      }
    }
  }

  /**
   * Restores the first node of each cluster, rotates each component towards the mean direction of
   * its edges into other components and translates it by the offset between the laid out and the
   * stored position. Releases the data structures afterwards.
   */
  void pullTowardsNeighbors() {
    // This must be called after layoutComponents, which fills boundsMap, clusters and the tracker.
    tracker.restore();
    // component number (starting at 1) for each node index
    int[] s = new int[graph.nodeCount()];
    for (int i = 0; i < clusters.length; ++i) {
      NodeCursor msg = clusters[i].cursor();
      for (; msg.ok(); msg.next()) {
        final Node2 node = msg.node();
        s[node.index()] = (i + 1);
      }
    }
    for (int i = 0; i < clusters.length; ++i) {
      NodeList2 list = clusters[i];
      final Node2 start = list.first();
      final Point3 c0 = graph.getCenter(start);
      final Rectangle cBnd = (Rectangle) boundsMap.get(start);
      final Dimension2 contentBnd = new Dimension2(graph.getWidth(start), graph.getHeight(start));
      // This is the top-left corner of the laid-out reference node, derived from its center and
      // current size.
      final double a = c0.getX() - contentBnd.width() / 2d,
          b = c0.getY() - contentBnd.height() / 2d;
      final double c = cBnd.x,
          d = cBnd.y;
      // The offset moves the component so the reference node's laid-out corner lands on the stored
      // rectangle's corner.
      final double dx = a - c,
          dy = b - d;
      graph.setSize(start, cBnd.width, cBnd.height);
      // The reference node is put at the origin, because rotateNodes turns the component about the
      // origin.
      graph.setLocation(start, 0, 0);

      final int round = s[start.index()];
      double x = 0d,
          y = 0d;
      // sum of unit vectors from the neighbours in other components
      for (EdgeCursor es = start.edges(); es.ok(); es.next()) {
        Node2 oppo = es.edge().opposite(start);
        if (s[oppo.index()] != round) {
          // Each vector points from the neighbour towards the reference node.
          final double ox = c0.getX() - graph.getX(oppo),
              oy = c0.getY() - graph.getY(oppo);
          final double norm = Math.sqrt(ox * ox + oy * oy);
          final double cx = ox / norm,
              cy = oy / norm;
          x += cx;
          y += cy;
        }
      }
      if (x != 0d && y != 0d) {
        final double norm = Math.sqrt(x * x + y * y);
        // A sum of (1,1) gives cos = sin ≈ 0.7071, which is a 45° turn.
        final double cos = x / norm,
            sin = y / norm;
        NodeCursor ns = list.cursor();
        rotateNodes(ns, cos, sin);
      }
      // The translation happens after the rotation and also moves the reference node off the
      // origin.
      for (NodeCursor ns = list.cursor(); ns.ok(); ns.next()) {
        final Node2 node = ns.node();
        GraphLayoutUtils.translateNode(graph, node, dx, dy);
      }
    }
    graph.disposeNodeMap(boundsMap);
    // The structures are released, so this method cannot run again without a new layoutComponents
    // call.
    components = null;
    clusters = null;
    tracker = null;
  }

  /**
   * Rotates the nodes around the origin.
   *
   * @param start cursor over the nodes to rotate.
   * @param cos   the cosine of the rotation angle.
   * @param sin   the sine of the rotation angle.
   */
  void rotateNodes(final NodeCursor start, final double cos, final double sin) {
    // The cursor is rewound first, so a cursor that was already used can be passed in.
    for (start.reset(); start.ok(); start.next()) {
      final Node2 node = start.node();
      final double x = graph.getX(node),
          y = graph.getY(node);
      // This is the standard rotation: with cos 0 and sin 1, the point (1,0) goes to (0,1).
      graph.setLocation(start.node(), x * cos - sin * y, x * sin + cos * y);
    }
  }

  /**
   * Ensures that each edge and its end nodes have layouts in the graph.
   */
  void ensureEdgePoints(final EdgeCursor edges) {
    for (edges.reset(); edges.ok(); edges.next()) {
      Edge2 edge = edges.edge();
      // The graph creates missing layouts on first access and leaves existing ones untouched.
      graph.getNodeLayout(edge.source());
      graph.getNodeLayout(edge.target());
      graph.getEdgePath(edge);
    }
  }

}
