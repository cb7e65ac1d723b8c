package layout.crossing;

import app.geom.Point3;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.layout.LabelLayoutTranslator;
import app.graph.layout.PortConstraint;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.util.DataProviders;
import app.layout.grouping.EdgeGroupKeys;
import app.layout.grouping.GraphTester;
import app.layout.grouping.InsetsBoundsCalculator;
import app.layout.grouping.NodeBoundsCalculator;
import app.util.BendPatchSequence;
import app.util.DegreeTracker;
import layout.hierarchic.incremental.NodePortDistributor;
import layout.hierarchic.incremental.SequenceStrategy;
import layout.hierarchic.incremental.crossing.PortOptimizer;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The hierarchic layout in its phases: the layerer puts the nodes into layers, long edges get a
 * node in every layer they cross, the coordinate stage orders each layer, the node placement
 * gives the nodes their coordinates (layers from top to bottom), the edge ends are spread over
 * the bottom and top sides of the nodes, and the edges are routed through the nodes of their
 * paths. Edges that the layering reversed get their direction back at the end. In a grouped
 * graph the group nodes take no part in the layers: the members of each group stand together in
 * every layer, the nodes beside a group keep their distance from its box, and at the end the group
 * node is set around its children by the group bounds calculator.
 */
public class CoreLayouter {
  /** Data key of the layer and sequence hints of the nodes. */
  public static final Object LAYER_SEQUENCE_KEY = "layout.crossing.CoreLayouter.LAYER_SEQUENCE";
  /** Data key of the port constraints of the edges. */
  public static final Object PORT_CONSTRAINT_KEY = "layout.crossing.CoreLayouter.PORT_CONSTRAINT";
  /** Data key of the edge settings ({@link layout.hierarchic.incremental.crossing.PortOptimizer}). */
  public static final Object PORT_OPTIMIZER_KEY = "layout.crossing.CoreLayouter.PORT_OPTIMIZER";
  /** Data key of the node settings ({@link Sequencer}). */
  public static final Object SEQUENCER_KEY = "layout.crossing.CoreLayouter.SEQUENCER";
  /** Data key that, while the graph holds it, keeps the {@link GroupingSupport} inactive. */
  public static final Object DATA_KEY = "layout.crossing.CoreLayouter.DATA";

  private static final String MIN_LAYER_DISTANCE = "DefaultEdgeRouter.defaultMinLayerDistance";
  /**
   * Prefix of two properties. With "enabled" appended it turns on the recursive group layering;
   * with "alignment" appended it holds a Byte for the layer alignment.
   */
  private static final String RECURSIVE_GROUP_LAYERING = "y.layout.hierarchic.incremental.HierarchicLayouter.RecursiveGroupLayerer.";

  private final HashMap<String, Object> properties = new HashMap<>();
  private final LabelLayoutTranslator labelLayouter = new LabelLayoutTranslator();
  private final LayoutStages layoutStages = new LayoutStages();
  private LayerAssignmentStrategy layerer = new StrategyChain(new LayerAssigner(new SequenceStrategy()));
  private CoordinateStage coordinateStage = new BarycenterStage();
  /**
   * Placement is an inner class, so it reads the properties of this layouter.
   */
  private PortConstraintSpec portConstraintSpec = new Placement();
  private LayoutSpec layoutSpec = new HierarchyLayout();
  private LayoutStage2 edgeRouter;
  private NodeBoundsCalculator groupBoundsCalculator = new InsetsBoundsCalculator();

  public boolean canLayout(Graph2 graph) {
    return true;
  }

  public void doLayout(Graph2 graph) {
    // An empty graph is left untouched.
    if (graph.nodeCount() == 0) return;
    // Recorded before any edge is reversed. At the end, every edge whose source differs from its
    // entry here is turned back.
    IdentityHashMap<Edge2, Node2> sources = new IdentityHashMap<>();
    List<Edge2> loops = new ArrayList<>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      sources.put(e, e.source());
      if (e.isLoop()) loops.add(e);
    }
    // Self-loops take no part in layering or routing. They come back last and are routed around
    // their node's final position.
    for (Edge2 e : loops) graph.removeEdge(e);

    // the group nodes with members stay out of the layers, innermost first; for the layering their
    // edges count as edges of their members
    GraphTester tester = new GraphTester(graph);
    List<Node2> groups = new ArrayList<>();
    for (ListNode cell = tester.getDescendants(null).lastNode(); cell != null; cell = cell.prev()) {
      Node2 v = (Node2) cell.value();
      // A group node without children stays an ordinary node in the layers.
      if (tester.isGroupNode(v) && !tester.getChildren(v).isEmpty()) groups.add(v);
    }
    DegreeTracker groupEdges = new DegreeTracker(graph);
    DegreeTracker groupNodes = new DegreeTracker(graph);
    List<Edge2> lifted = new ArrayList<>();
    for (Node2 g : groups) {
      // The edges are copied because they are hidden while the loop runs.
      for (Object o : new EdgeList(g.edges())) {
        Edge2 e = (Edge2) o;
        for (Node2 a : members(tester, groups, e.source())) {
          // Makes one edge per pair of members. A pair of a node with itself is skipped, so no
          // loop is made.
          for (Node2 b : members(tester, groups, e.target())) if (a != b) lifted.add(graph.createEdge(a, b));
        }
        groupEdges.hide(e);
      }
    }
    for (Node2 g : groups) groupNodes.hide(g);

    EdgeClassifier classifier = new EdgeClassifier();
    Layering layering = new Layering();
    // The recursive layering runs only when there are groups and the property is Boolean.TRUE. Any
    // other value uses the plain layerer.
    if (groups.isEmpty() || !Boolean.TRUE.equals(properties.get(RECURSIVE_GROUP_LAYERING + "enabled"))) layerer.assignLayers(graph, layering, classifier);
    else layering = layerGroup(graph, tester, groups, null, classifier);
    // The lifted edges served only the layering. The group nodes return to the graph without a
    // layer, so no visible edge may end at one. Their edges stay hidden until the groups are
    // placed.
    for (Edge2 e : lifted) graph.removeEdge(e);
    groupNodes.restore();
    IdentityHashMap<Node2, Integer> layerOf = layerIndex(layering);

    // every edge must lead downwards; long edges get a node in each layer they cross
    List<Edge2> sameLayer = new ArrayList<>();
    IdentityHashMap<Edge2, List<Node2>> chains = new IdentityHashMap<>();
    for (Edge2 e : graph.edgeArray()) {
      // Afterwards every edge leads from a lower to a higher layer index.
      if (layerOf.get(e.source()) > layerOf.get(e.target())) graph.reverseEdge(e);
      int from = layerOf.get(e.source());
      int to = layerOf.get(e.target());
      if (from == to) {
        sameLayer.add(e);
      } else if (to - from > 1) {
        List<Node2> chain = new ArrayList<>();
        EdgeList path = new EdgeList();
        Node2 prev = e.source();
        for (int l = from + 1; l < to; l++) {
          Node2 d = graph.createNode();
          // The zero size means a chain node adds only the minimum distances to its layer.
          graph.setSize(d, 0, 0);
          layering.layerAt(l).addNode(d);
          path.add(graph.createEdge(prev, d));
          chain.add(d);
          prev = d;
        }
        path.add(graph.createEdge(prev, e.target()));
        // Each chain node records the original edge and the head of its path.
        for (Node2 d : chain) classifier.markPathNode(d, e, path.firstNode());
        chains.put(e, chain);
      }
    }
    // Same-layer edges stay out of the graph during ordering and placement, and are routed above
    // their layer afterwards.
    for (Edge2 e : sameLayer) {
      graph.removeEdge(e);
      classifier.addSameLayerEdge(e);
    }
    // The long edge stays out of the graph until its chain is turned into bends.
    for (Edge2 e : chains.keySet()) graph.removeEdge(e);

    // the stages reach the group structure through the graph
    GroupingSupport grouping = new GroupingSupport(graph, classifier);
    // Only the coordinate stage sees this provider; it is removed right after.
    graph.setDataProvider("groupingSupport", DataProviders.constant(grouping));
    coordinateStage.sequence(graph, layering, classifier, new Context(graph, layering, classifier));
    graph.removeDataProvider("groupingSupport");
    List<Node2> spacers = new ArrayList<>();
    if (!groups.isEmpty()) {
      // the nodes in the path of an edge belong to the innermost group that holds both its ends;
      // a group gets a node without size in each layer of its span that holds none of its nodes,
      // so that the nodes of that layer stand beside it; the members of each group stand together
      // in every layer
      for (Edge2 e : chains.keySet()) {
        // Climbs from the source's parent until a group also holds the target. The result is null
        // when no group does.
        Node2 owner = grouping.parentOf(e.source());
        while (owner != null && !grouping.isAncestor(e.target(), owner)) owner = grouping.parentOf(owner);
        for (Node2 d : chains.get(e)) classifier.getInfo(d).owner = owner;
      }
      grouping.updateNodes(layering);
      // Gaps are collected before any spacer is added, so the test for one group sees no spacer of
      // another.
      List<Object[]> gaps = new ArrayList<>();
      for (Node2 g : groups) {
        NodeGeometry geometry = grouping.getNodeData(g);
        // Only the layers strictly between the first and last layer of the group's span are
        // checked.
        for (int i = geometry.firstLayer.index() + 1; i < geometry.lastLayer.index(); i++) {
          boolean empty = true;
          for (Object o : layering.layerAt(i).getNodes()) empty &= !grouping.isAncestor((Node2) o, g);
          if (empty) gaps.add(new Object[] {g, layering.layerAt(i)});
        }
      }
      for (Object[] gap : gaps) {
        Node2 d = graph.createNode();
        graph.setSize(d, 0, 0);
        ((Layer) gap[1]).addNode(d);
        classifier.markPathNode(d, null, null);
        classifier.getInfo(d).owner = (Node2) gap[0];
        spacers.add(d);
      }
      // Called again so that the grouping knows the spacers.
      grouping.updateNodes(layering);
      grouping.assignLayers(layering);
    }
    portConstraintSpec.solve(graph, classifier, layering, layoutSpec);
    if (!groups.isEmpty()) placeGroups(graph, classifier, layering, grouping, groups);
    // The grouping is created even without groups, so it is always disposed.
    grouping.dispose();
    for (Layer layer : layers(layering)) layer.getNodes().removeAll(spacers);
    // Spacers only held room during placement; they are gone before ports and routing.
    for (Node2 d : spacers) graph.removeNode(d);

    // the edges leave their nodes at the bottom and enter at the top, spread in the order of
    // the nodes at their other ends
    NodeList2[] ordered = new NodeList2[layering.layerCount()];
    for (int i = 0; i < ordered.length; i++) ordered[i] = layering.layerAt(i).getNodes();
    // Bends from earlier layouts are dropped before the ports are assigned.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) graph.getEdgePath(ec.edge()).clear();
    NodePortDistributor.assignPortIndices(graph, ordered, DataProviders.constant(null));

    for (Edge2 e : chains.keySet()) {
      List<Node2> chain = chains.get(e);
      // Read before the chain nodes are removed, since their edges go with them.
      Point3 start = graph.getSourcePoint(chain.get(0).firstInEdge());
      Point3 end = graph.getTargetPoint(chain.get(chain.size() - 1).firstOutEdge());
      List<Point3> bends = new ArrayList<>();
      for (Node2 d : chain) {
        // Each chain node's centre becomes one bend, in order from top to bottom.
        bends.add(new Point3(graph.getCenterX(d), graph.getCenterY(d)));
        graph.removeNode(d);
      }
      graph.insertEdge(e);
      graph.setBends(e, bends);
      graph.setSourcePoint(e, start);
      graph.setTargetPoint(e, end);
    }
    // Only nodes whose info type is 0 stay in the layer lists that the routers see.
    for (Layer layer : layers(layering)) layer.getNodes().removeIf(o -> classifier.getInfo((Node2) o).getType() != 0);
    for (Edge2 e : sameLayer) {
      graph.insertEdge(e);
      // Routed before the edge router and the stages, which may still change these paths.
      routeAbove(graph, e, layering, layerOf);
    }
    if (edgeRouter != null) edgeRouter.route(graph, layering, classifier);
    for (LayoutStage2 stage : layoutStages) stage.route(graph, layering, classifier);

    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // Edges reversed for the layering get their direction back. The bends are read backwards and
      // the end points swapped, so the path still runs from the source.
      if (sources.get(e) != e.source()) {
        graph.reverseEdge(e);
        EdgePath path = graph.getEdgePath(e);
        List<Point3> bends = new ArrayList<>();
        for (int i = path.size() - 1; i >= 0; i--) bends.add(path.pointAt(i));
        Point3 start = path.start();
        path.setStart(path.end());
        path.setEnd(start);
        graph.setBends(e, bends);
      }
    }
    if (!groups.isEmpty()) {
      // each group is set around its children, innermost first, while only they are shown
      BoolDataProvider ids = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
      BendPatchSequence part = new BendPatchSequence(graph, graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey));
      for (Node2 g : groups) {
        part.select(ids.get(g));
        Rectangle2D bounds = groupBoundsCalculator.calculateBounds(graph, g, tester.getChildren(g));
        // The old layout is reset before the size and location are set from the bounds.
        graph.resetNodeLayout(g);
        graph.setSize(g, bounds.getWidth(), bounds.getHeight());
        graph.setLocation(g, bounds.getX(), bounds.getY());
      }
      part.restore();
      // The edges of the groups return only after the group nodes are placed, and they get no
      // route here.
      groupEdges.restore();
    }
    tester.dispose();
    // Loops are routed last, around the final node positions.
    for (Edge2 e : loops) {
      graph.insertEdge(e);
      routeLoop(graph, e);
    }
  }

  /**
   * The layers of the nodes inside the group (of all nodes for null), layered recursively: the
   * layerer sees only the children of the group, a nested group as one node with the edges of its
   * nodes; each of its layers then takes as many layers as its tallest child needs, into which the
   * layers of each child are laid by the alignment.
   */
  private Layering layerGroup(Graph2 graph, GraphTester tester, List<Node2> groups, Node2 group, EdgeClassifier classifier) {
    NodeList2 children = tester.getChildren(group);
    Node2[] nodes = graph.getNodeArray();
    Edge2[] edges = graph.edgeArray();
    // The graph is cut down to the children of the group for the layerer. Everything is put back
    // before the recursion.
    for (Node2 v : nodes) graph.removeNode(v);
    for (Object o : children) graph.insertNode((Node2) o);
    IdentityHashMap<Edge2, Node2[]> ends = new IdentityHashMap<>();
    for (Edge2 e : edges) {
      Node2 a = tester.getRepresentative(e.source(), group);
      Node2 b = tester.getRepresentative(e.target(), group);
      // Edges with an end outside the group, or with both ends within a single child, are left
      // out.
      if (a == null || b == null || a == b) continue;
      ends.put(e, new Node2[] {e.source(), e.target()});
      graph.reconnectEdgeEnds(e, a, b);
      graph.insertEdge(e);
    }
    Layering part = new Layering();
    layerer.assignLayers(graph, part, classifier);
    for (Object o : children) graph.removeNode((Node2) o);
    // Ends are restored before the nodes come back, and edges are inserted only after all their
    // nodes.
    for (Edge2 e : ends.keySet()) graph.reconnectEdgeEnds(e, ends.get(e)[0], ends.get(e)[1]);
    for (Node2 v : nodes) graph.insertNode(v);
    for (Edge2 e : edges) graph.insertEdge(e);

    // The property must hold a Byte; a value of another type makes the cast throw
    // ClassCastException.
    LayerAlignment alignment = new LayerAlignment((Byte) properties.get(RECURSIVE_GROUP_LAYERING + "alignment"));
    Layering layering = new Layering();
    for (Layer layer : layers(part)) {
      Layering band = new Layering();
      for (Object o : layer.getNodes()) {
        Layering child = new Layering();
        // A nested group is layered on its own; any other child takes one layer of its own.
        if (groups.contains(o)) child = layerGroup(graph, tester, groups, (Node2) o, classifier);
        else child.addLayer((byte) 0, 0).addNode((Node2) o);
        alignment.align(graph, classifier, child, band);
      }
      // Each band is laid below the bands before it, without alignment.
      new LayerAlignment(LayerAlignment.ALIGN_NONE).align(graph, classifier, band, layering);
    }
    return layering;
  }

  /** The node itself, or for a group node its members that are no group nodes. */
  private static List<Node2> members(GraphTester tester, List<Node2> groups, Node2 v) {
    List<Node2> list = new ArrayList<>();
    // Group nodes with children are never members; a group node without children counts as one.
    if (!groups.contains(v)) list.add(v);
    else for (Object o : tester.getDescendants(v)) if (!groups.contains(o)) list.add((Node2) o);
    return list;
  }

  /** The insets of the group node, 15 on every side where the graph gives none. */
  private static Insets insets(Graph2 graph, Node2 group) {
    BoolDataProvider insets = graph.getDataProvider(EdgeGroupKeys.groupNodeInsetsKey);
    Object value = insets == null ? null : insets.get(group);
    return value != null ? (Insets) value : new Insets(15, 15, 15, 15);
  }

  /**
   * Keeps the groups apart from the nodes and groups beside them: across the layers the nodes of
   * each layer are moved to the right until every node and group keeps its distance from the box
   * of each group it stands beside (the box of a group holds its members and nested boxes within
   * its insets, and is at least as wide as the group node); along the layers the layers are moved
   * apart where groups begin or end, so that their boxes keep the distance of the layers.
   */
  private void placeGroups(Graph2 graph, EdgeClassifier classifier, Layering layering, GroupingSupport grouping, List<Node2> groups) {
    // x[to] >= x[from] + gap; nodes by their centres, the left border of a group by its geometry
    // and its right border by its group node
    IdentityHashMap<Object, Double> x = new IdentityHashMap<>();
    IdentityHashMap<Object, List<Object[]>> after = new IdentityHashMap<>();
    IdentityHashMap<Object, Integer> before = new IdentityHashMap<>();
    List<Object[]> constraints = new ArrayList<>();
    for (Layer layer : layers(layering)) {
      Node2 a = null;
      for (Object o : layer.getNodes()) {
        Node2 b = (Node2) o;
        x.put(b, graph.getCenterX(b));
        if (a != null) {
          List<Node2> pa = path(grouping, a);
          List<Node2> pb = path(grouping, b);
          int p = 0;
          while (p < pa.size() && p < pb.size() && pa.get(p) == pb.get(p)) p++;
          Object from = p < pa.size() ? pa.get(p) : a;
          Object to = p < pb.size() ? grouping.getNodeData(pb.get(p)) : b;
          // Half widths count only for plain nodes, which are placed by their centres. A distance
          // of 10 between nodes 30 and 40 wide gives a gap of 45 between their centres.
          double gap = layoutSpec.getMinDistance(classifier, a, b) + (from == a ? graph.getWidth(a) / 2 : 0) + (to == b ? graph.getWidth(b) / 2 : 0);
          constraints.add(new Object[] {from, to, gap});
        }
        a = b;
      }
    }
    for (Node2 g : groups) {
      NodeGeometry geometry = grouping.getNodeData(g);
      // Borders start at minus infinity so that only constraints place them.
      x.put(geometry, Double.NEGATIVE_INFINITY);
      x.put(g, Double.NEGATIVE_INFINITY);
      borders(graph, geometry, geometry, 0, 0, constraints);
      // A group's right border stays at least the parent's right inset inside the parent's right
      // border.
      if (geometry.parent.node != null) constraints.add(new Object[] {g, geometry.parent.node, (double) insets(graph, geometry.parent.node).right});
    }
    for (Object[] c : constraints) {
      after.computeIfAbsent(c[0], k -> new ArrayList<>()).add(c);
      // Counts the constraints leading into each key. A key is settled once all of them have been
      // applied.
      before.merge(c[1], 1, Integer::sum);
    }
    ArrayDeque<Object> ready = new ArrayDeque<>();
    // Keys on a cycle of constraints never become ready and keep their starting value.
    for (Object o : x.keySet()) if (!before.containsKey(o)) ready.add(o);
    while (!ready.isEmpty()) {
      Object o = ready.poll();
      for (Object[] c : after.getOrDefault(o, new ArrayList<>())) {
        // x only grows, so each key ends at the longest chain of gaps leading to it.
        x.put(c[1], Math.max(x.get(c[1]), x.get(o) + (Double) c[2]));
        if (before.merge(c[1], -1, Integer::sum) == 0) ready.add(c[1]);
      }
    }
    for (Layer layer : layers(layering)) {
      // Only the layer nodes move here; the group nodes get their place from the bounds calculator
      // at the end.
      for (Object o : layer.getNodes()) graph.setCenter((Node2) o, x.get(o), graph.getCenterY((Node2) o));
    }

    for (int i = 0; i + 1 < layering.layerCount(); i++) {
      double bottom = Double.NEGATIVE_INFINITY;
      double top = Double.POSITIVE_INFINITY;
      for (Object o : layering.layerAt(i).getNodes()) bottom = Math.max(bottom, graph.getY((Node2) o) + graph.getHeight((Node2) o));
      for (Object o : layering.layerAt(i + 1).getNodes()) top = Math.min(top, graph.getY((Node2) o));
      double upper = bottom;
      double lower = top;
      for (Node2 g : groups) {
        NodeGeometry geometry = grouping.getNodeData(g);
        if (geometry.lastLayer.index() == i) upper = Math.max(upper, box(graph, geometry).getMaxY());
        if (geometry.firstLayer.index() == i + 1) lower = Math.min(lower, box(graph, geometry).getMinY());
      }
      // Suppose a layer's bottom is 100, the next layer's top is 120, and a group box ends at 110
      // with none beginning. The shift is 10, so the following layers move down 10 and keep their
      // distance of 20 from the box.
      double shift = (upper - bottom) + (top - lower);
      // An empty layer leaves a bound infinite, and then nothing is moved.
      if (shift <= 0 || Double.isInfinite(shift)) continue;
      for (int j = i + 1; j < layering.layerCount(); j++) {
        for (Object o : layering.layerAt(j).getNodes()) graph.setLocation((Node2) o, graph.getX((Node2) o), graph.getY((Node2) o) + shift);
      }
    }
  }

  /** The group nodes around the node, the outermost first. */
  private static List<Node2> path(GroupingSupport grouping, Node2 v) {
    List<Node2> path = new ArrayList<>();
    for (Node2 g = grouping.parentOf(v); g != null; g = grouping.parentOf(g)) path.add(0, g);
    return path;
  }

  /**
   * The constraints between the borders of the group and the nodes inside the geometry, whose
   * borders lie left and right inside those of the group; a group without members counts as a node.
   */
  private static void borders(Graph2 graph, NodeGeometry group, NodeGeometry geometry, double left, double right, List<Object[]> constraints) {
    Insets insets = insets(graph, geometry.node);
    for (Object child : geometry.children()) {
      if (child instanceof NodeGeometry && ((NodeGeometry) child).firstLayer != null) {
        // A nested group with layers is walked through, and its insets add to the distance from
        // the outer borders.
        borders(graph, group, (NodeGeometry) child, left + insets.left, right + insets.right, constraints);
        continue;
      }
      Node2 v = child instanceof NodeGeometry ? ((NodeGeometry) child).node : (Node2) child;
      double w = graph.getWidth(v) / 2;
      // With a left inset of 15, a child 40 wide gets its centre at least 35 right of the left
      // border.
      constraints.add(new Object[] {group, v, left + insets.left + w});
      constraints.add(new Object[] {v, group.node, w + right + insets.right});
      // Keeps the right border at least the group node's width to the right of the left border.
      // The constraint is added once per child.
      constraints.add(new Object[] {group, group.node, graph.getWidth(group.node)});
    }
  }

  /**
   * The box of the group: its members and nested boxes within its insets, at least as large as
   * the group node, which it outgrows to the right and downwards.
   */
  private static Rectangle2D box(Graph2 graph, NodeGeometry geometry) {
    Rectangle2D box = null;
    for (Object child : geometry.children()) {
      Rectangle2D r;
      if (child instanceof NodeGeometry && ((NodeGeometry) child).firstLayer != null) {
        r = box(graph, (NodeGeometry) child);
      } else {
        Node2 v = child instanceof NodeGeometry ? ((NodeGeometry) child).node : (Node2) child;
        r = new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
      }
      if (box == null) box = r; else box.add(r);
    }
    Insets insets = insets(graph, geometry.node);
    return new Rectangle2D.Double(box.getX() - insets.left, box.getY() - insets.top,
        Math.max(box.getWidth() + insets.left + insets.right, graph.getWidth(geometry.node)),
        Math.max(box.getHeight() + insets.top + insets.bottom, graph.getHeight(geometry.node)));
  }

  /** Routes an edge between two nodes of one layer over the top of the layer. */
  private static void routeAbove(Graph2 graph, Edge2 e, Layering layering, IdentityHashMap<Node2, Integer> layerOf) {
    double top = Double.MAX_VALUE;
    for (Object o : layering.layerAt(layerOf.get(e.source())).getNodes()) top = Math.min(top, graph.getY((Node2) o));
    // The bends lie 10 above the highest top in the layer.
    double y = top - 10;
    EdgePath path = graph.getEdgePath(e);
    path.clear();
    path.setStart(new Point3(0, -graph.getHeight(e.source()) / 2));
    path.setEnd(new Point3(0, -graph.getHeight(e.target()) / 2));
    path.addPoint(graph.getCenterX(e.source()), y);
    path.addPoint(graph.getCenterX(e.target()), y);
  }

  /** Routes a self-loop around the right upper corner of its node. */
  private static void routeLoop(Graph2 graph, Edge2 e) {
    Node2 v = e.source();
    double w = graph.getWidth(v) / 2;
    double h = graph.getHeight(v) / 2;
    EdgePath path = graph.getEdgePath(e);
    path.clear();
    path.setStart(new Point3(w, 0));
    path.setEnd(new Point3(0, -h));
    // A node 40 by 20 centred at (100, 50) gets bends at (130, 50), (130, 30) and (100, 30).
    path.addPoint(graph.getCenterX(v) + w + 10, graph.getCenterY(v));
    path.addPoint(graph.getCenterX(v) + w + 10, graph.getCenterY(v) - h - 10);
    path.addPoint(graph.getCenterX(v), graph.getCenterY(v) - h - 10);
  }

  private static IdentityHashMap<Node2, Integer> layerIndex(Layering layering) {
    IdentityHashMap<Node2, Integer> index = new IdentityHashMap<>();
    for (int i = 0; i < layering.layerCount(); i++) {
      for (Object o : layering.layerAt(i).getNodes()) index.put((Node2) o, i);
    }
    return index;
  }

  private static List<Layer> layers(Layering layering) {
    List<Layer> list = new ArrayList<>();
    for (int i = 0; i < layering.layerCount(); i++) list.add(layering.layerAt(i));
    return list;
  }

  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  public LabelLayoutTranslator getLabelLayouter() {
    return labelLayouter;
  }

  public LayerAssignmentStrategy getLayerer() {
    return layerer;
  }

  public void setLayerer(LayerAssignmentStrategy layerer) {
    this.layerer = layerer;
  }

  public CoordinateStage getCoordinateStage() {
    return coordinateStage;
  }

  public void setCoordinateStage(CoordinateStage stage) {
    coordinateStage = stage;
  }

  public PortConstraintSpec getPortConstraintSpec() {
    return portConstraintSpec;
  }

  public void setPortConstraintSpec(PortConstraintSpec spec) {
    portConstraintSpec = spec;
  }

  public LayoutSpec getLayoutSpec() {
    return layoutSpec;
  }

  public LayoutStage2 getEdgeRouter() {
    return edgeRouter;
  }

  public void setEdgeRouter(LayoutStage2 router) {
    edgeRouter = router;
  }

  public LayoutStages getLayoutStages() {
    return layoutStages;
  }

  /** Sets the calculator of the bounds of each group node around its children. */
  public void setGroupBoundsCalculator(NodeBoundsCalculator calculator) {
    groupBoundsCalculator = calculator;
  }

  /** The changes that the stages make to the layered graph, on the graph, its layers and infos. */
  static class Context implements LayoutContext {
    private final Graph2 graph;
    private final Layering layering;
    private final EdgeClassifier classifier;

    Context(Graph2 graph, Layering layering, EdgeClassifier classifier) {
      this.graph = graph;
      this.layering = layering;
      this.classifier = classifier;
    }

    public void swap(Node2 a, Node2 b) {
      ListNode cellA = null;
      ListNode cellB = null;
      for (Layer layer : layers(layering)) {
        for (ListNode cell = layer.getNodes().firstNode(); cell != null; cell = cell.next()) {
          if (cell.value() == a) cellA = cell;
          if (cell.value() == b) cellB = cell;
        }
      }
      // Exchanges the values of the list cells, so each node takes the other's place, even across
      // layers.
      cellA.setValue(b);
      cellB.setValue(a);
    }

    public void setPort(Edge2 edge, boolean source, PortConstraint port) {
      if (source) classifier.getInfo(edge).sourcePort = port; else classifier.getInfo(edge).targetPort = port;
    }

    public void createEdge(Node2 source, Node2 target, Edge2 original, boolean atSource, boolean atTarget) {
      create(source, target, original, atSource, atTarget, false);
    }

    public void createReversedEdge(Node2 source, Node2 target, Edge2 original, boolean atSource, boolean atTarget) {
      create(source, target, original, atSource, atTarget, true);
    }

    private void create(Node2 source, Node2 target, Edge2 original, boolean atSource, boolean atTarget, boolean reversed) {
      NodeInfo from = classifier.getInfo(original);
      NodeInfo info = classifier.getInfo(graph.createEdge(source, target));
      info.reversed = reversed;
      // A piece that starts at the original target takes the original's target port, as a reversed
      // piece does.
      if (atSource) info.sourcePort = source == original.source() ? from.sourcePort : from.targetPort;
      if (atTarget) info.targetPort = target == original.target() ? from.targetPort : from.sourcePort;
    }

    public Node2 insertNode(Node2 group, NodeGeometry geometry, Layer layer) {
      Node2 v = graph.createNode();
      graph.setSize(v, 0, 0);
      layer.addNode(v);
      return v;
    }

    public EdgeList edgeListOf(Edge2 edge) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        EdgeInfo info = classifier.getInfo(nc.node());
        // Returns a copy of the path, or null when no node of type 8 belongs to the edge.
        if (info.getType() == 8 && info.getEdge() == edge) {
          EdgeList path = new EdgeList();
          for (ListNode cell = info.getPathHead(); cell != null; cell = cell.next()) path.add(cell.value());
          return path;
        }
      }
      return null;
    }
  }

  /**
   * A node that holds a slot of a group in a layer: a place at which edges of the group enter or
   * leave it. Its index is its position in the row of its layer.
   */
  static class SlotInfo extends EdgeInfo {
    private int index;
    private final EdgeList edges = new EdgeList();

    SlotInfo(int type) {
      super(type, null);
    }

    /** Makes the given group node the owner of the slot. */
    void setAnchor(Node2 group) {
      owner = group;
    }

    void setIndex(int index) {
      this.index = index;
    }

    int slot() {
      return index;
    }

    /** Adds an edge that passes through the slot. */
    void addEdge(Edge2 e) {
      edges.add(e);
    }
  }

  /** A node of type 15 that stands in a layer for the edges of a group that it links. */
  static class LinkInfo extends EdgeInfo {
    private final EdgeList links = new EdgeList();

    LinkInfo(Node2 group, int rank) {
      super(15, null);
      owner = group;
      this.rank = rank;
    }

    ListNode links() {
      return links.firstNode();
    }

    /** Takes the cell out of the links; its link to the next cell stays readable. */
    void removeLink(ListNode cell) {
      links.unlink(cell);
    }

    int linkCount() {
      return links.size();
    }
  }

  /** The info of an edge that remembers the side of each of its ends at a group. */
  static class SideLinkInfo extends NodeInfo {
    Object sourceSide;
    Object targetSide;

    SideLinkInfo(int type) {
      super(type);
    }

    void setSide(boolean source, Object side) {
      if (source) sourceSide = side; else targetSide = side;
    }
  }

  /** An edge info that also remembers the nodes at which the edge was bent around a group. */
  static class BendSideInfo extends SideLinkInfo {
    Object source;
    Object target;

    BendSideInfo(int type) {
      super(type);
    }

    void setSource(Object source) {
      this.source = source;
    }

    void setTarget(Object target) {
      this.target = target;
    }
  }

  /**
   * Orders the layers by barycenters: sweeps down and up, each node moves to the mean position
   * of its neighbours in the layer before; the order with the fewest crossings is kept.
   */
  static class BarycenterStage implements CoordinateStage {
    public void sequence(Graph2 graph, Layering layering, EdgeClassifier classifier, LayoutContext context) {
      int n = layering.layerCount();
      List<List<Node2>> best = snapshot(layering);
      // With no crossings, no round runs.
      int bestCrossings = crossings(layering);
      for (int round = 0; round < 8 && bestCrossings > 0; round++) {
        boolean down = round % 2 == 0;
        for (int k = 1; k < n; k++) {
          // Down rounds order layers 1 to n-1 against the layer above; up rounds order layers n-2
          // to 0 against the layer below.
          int i = down ? k : n - 1 - k;
          reorder(layering.layerAt(i).getNodes(), positions(layering.layerAt(down ? i - 1 : i + 1)), down);
        }
        int c = crossings(layering);
        if (c < bestCrossings) {
          bestCrossings = c;
          best = snapshot(layering);
        }
      }
      // The best order seen, including the starting order, is written back.
      for (int i = 0; i < n; i++) {
        NodeList2 nodes = layering.layerAt(i).getNodes();
        nodes.clear();
        nodes.addAll(best.get(i));
      }
    }

    private static void reorder(NodeList2 nodes, IdentityHashMap<Node2, Integer> other, boolean down) {
      IdentityHashMap<Object, Double> center = new IdentityHashMap<>();
      int pos = 0;
      for (Object o : nodes) {
        double sum = 0;
        int count = 0;
        for (NodeCursor nc = down ? ((Node2) o).predecessors() : ((Node2) o).successors(); nc.ok(); nc.next()) {
          Integer p = other.get(nc.node());
          if (p != null) {
            sum += p;
            count++;
          }
        }
        // A node without neighbours in the other layer keeps its own index as its centre.
        center.put(o, count == 0 ? pos : sum / count);
        pos++;
      }
      nodes.sort((a, b) -> Double.compare(center.get(a), center.get(b)));
    }

    private static IdentityHashMap<Node2, Integer> positions(Layer layer) {
      IdentityHashMap<Node2, Integer> pos = new IdentityHashMap<>();
      for (Object o : layer.getNodes()) pos.put((Node2) o, pos.size());
      return pos;
    }

    private static List<List<Node2>> snapshot(Layering layering) {
      List<List<Node2>> copy = new ArrayList<>();
      for (int i = 0; i < layering.layerCount(); i++) {
        List<Node2> nodes = new ArrayList<>();
        for (Object o : layering.layerAt(i).getNodes()) nodes.add((Node2) o);
        copy.add(nodes);
      }
      return copy;
    }

    /** The number of crossings between the edges of neighbouring layers. */
    static int crossings(Layering layering) {
      int total = 0;
      for (int i = 0; i + 1 < layering.layerCount(); i++) {
        IdentityHashMap<Node2, Integer> upper = positions(layering.layerAt(i));
        IdentityHashMap<Node2, Integer> lower = positions(layering.layerAt(i + 1));
        List<int[]> edges = new ArrayList<>();
        for (Node2 v : upper.keySet()) {
          for (NodeCursor nc = v.successors(); nc.ok(); nc.next()) {
            Integer p = lower.get(nc.node());
            if (p != null) edges.add(new int[] {upper.get(v), p});
          }
        }
        for (int a = 0; a < edges.size(); a++) {
          for (int b = a + 1; b < edges.size(); b++) {
            int[] e = edges.get(a);
            int[] f = edges.get(b);
            // Two edges cross when their ends lie in opposite order, and a shared end gives a
            // product of 0, so no crossing. For example, (0, 1) and (1, 0) give -1.
            if ((e[0] - f[0]) * (e[1] - f[1]) < 0) total++;
          }
        }
      }
      return total;
    }
  }

  /**
   * Places the layers from top to bottom at the minimum layer distance, or farther where the edge
   * settings ask for longer edges, and, within a layer, the
   * nodes in their order at the distances of the layout spec; several sweeps move every node
   * towards the mean of its neighbours in the layer before.
   */
  class Placement implements PortConstraintSpec {
    public void solve(Graph2 graph, EdgeClassifier classifier, Layering layering, LayoutSpec spec) {
      Object gap = properties.get(MIN_LAYER_DISTANCE);
      // Defaults to 20 when the property is missing or not a Number.
      double layerDistance = gap instanceof Number ? ((Number) gap).doubleValue() : 20;
      BoolDataProvider sequencers = graph.getDataProvider(SEQUENCER_KEY);
      BoolDataProvider edgeSettings = graph.getDataProvider(PORT_OPTIMIZER_KEY);
      int n = layering.layerCount();
      double y = 0;
      for (int i = 0; i < n; i++) {
        if (i > 0 && edgeSettings != null) {
          // the gap above this layer is at least the least length of the edges that reach it
          double least = layerDistance;
          for (Object o : layering.layerAt(i).getNodes()) {
            for (EdgeCursor ec = ((Node2) o).inEdges(); ec.ok(); ec.next()) {
              Object setting = edgeSettings.get(ec.edge());
              if (setting instanceof PortOptimizer) least = Math.max(least, ((PortOptimizer) setting).getMinimumLength());
            }
          }
          // Only the excess is added here; the layer distance itself is added at the end of the
          // loop. A distance of 20 and a least length of 35 add 15.
          y += least - layerDistance;
        }
        double height = 0;
        for (Object o : layering.layerAt(i).getNodes()) height = Math.max(height, graph.getHeight((Node2) o));
        for (Object o : layering.layerAt(i).getNodes()) {
          Node2 v = (Node2) o;
          Object s = sequencers == null ? null : sequencers.get(v);
          // 0 puts the node at the top of its layer and 1 at the bottom. With a layer height of 40
          // and a node 20 high, 0.5 gives an offset of 10.
          double align = s instanceof Sequencer ? ((Sequencer) s).getSpacing() : 0.5;
          graph.setLocation(v, 0, y + (height - graph.getHeight(v)) * align);
        }
        y += height + layerDistance;
      }
      IdentityHashMap<Node2, Double> x = new IdentityHashMap<>();
      for (int i = 0; i < n; i++) {
        List<Node2> nodes = nodes(layering.layerAt(i));
        double[] want = new double[nodes.size()];
        for (int k = 0; k < want.length; k++) want[k] = 0;
        // The first pass packs every layer around 0, so each node has an x before the sweeps read
        // it.
        place(graph, classifier, spec, nodes, want, x);
      }
      for (int round = 0; round < 6; round++) {
        boolean down = round % 2 == 0;
        for (int k = 1; k < n; k++) {
          List<Node2> nodes = nodes(layering.layerAt(down ? k : n - 1 - k));
          double[] want = new double[nodes.size()];
          for (int j = 0; j < want.length; j++) {
            Node2 v = nodes.get(j);
            double sum = 0;
            int count = 0;
            for (NodeCursor nc = down ? v.predecessors() : v.successors(); nc.ok(); nc.next()) {
              sum += x.get(nc.node());
              count++;
            }
            // A node without neighbours in the layer before stays where it is.
            want[j] = count == 0 ? x.get(v) : sum / count;
          }
          place(graph, classifier, spec, nodes, want, x);
        }
      }
      double min = Double.MAX_VALUE;
      for (Node2 v : x.keySet()) min = Math.min(min, x.get(v) - graph.getWidth(v) / 2);
      // Shifts all nodes so that the leftmost left border lies at 0.
      for (Node2 v : x.keySet()) graph.setLocation(v, x.get(v) - min - graph.getWidth(v) / 2, graph.getY(v));
    }

    /**
     * Gives the nodes of a layer the centres nearest to the wanted ones that keep their order and
     * distances: the mean of pushing all to the right and pushing all to the left.
     */
    private void place(Graph2 graph, EdgeClassifier classifier, LayoutSpec spec, List<Node2> nodes,
        double[] want, IdentityHashMap<Node2, Double> x) {
      int m = nodes.size();
      double[] sep = new double[m];
      for (int j = 1; j < m; j++) {
        Node2 a = nodes.get(j - 1);
        Node2 b = nodes.get(j);
        // The least distance between the centres of neighbouring nodes.
        sep[j] = graph.getWidth(a) / 2 + spec.getMinDistance(classifier, a, b) + graph.getWidth(b) / 2;
      }
      double[] right = want.clone();
      for (int j = 1; j < m; j++) right[j] = Math.max(right[j], right[j - 1] + sep[j]);
      double[] left = want.clone();
      for (int j = m - 2; j >= 0; j--) left[j] = Math.min(left[j], left[j + 1] - sep[j + 1]);
      // Wanted centres of 0 and 0 with a separation of 50 give right 0 and 50, left -50 and 0, and
      // final centres -25 and 25.
      for (int j = 0; j < m; j++) x.put(nodes.get(j), (right[j] + left[j]) / 2);
    }

    private List<Node2> nodes(Layer layer) {
      List<Node2> list = new ArrayList<>();
      for (Object o : layer.getNodes()) list.add((Node2) o);
      return list;
    }
  }
}
