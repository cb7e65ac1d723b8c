package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.grouping.GraphTester;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The group tree of the layered graph, itself the geometry of the top level. It knows the
 * geometry of each group node and the geometry that each node belongs to, and orders the rows of
 * the layers so that the nodes of one group stand together: within a group its members and nested
 * groups follow their order keys, a nested group counting with the mean position of its nodes in
 * all layers.
 */
class NodeStore extends NodeGeometry {
  /** All geometries, this store first. */
  final ArrayList<NodeGeometry> nodes = new ArrayList<>();
  /** The geometry of each group node. */
  final IdentityHashMap<Node2, NodeGeometry> nodeMap = new IdentityHashMap<>();
  /**
   * Maps each node to the geometry it belongs to; a group node maps to its parent geometry, not to
   * its own.
   */
  private final IdentityHashMap<Object, NodeGeometry> membership = new IdentityHashMap<>();
  private final Graph2 graph;
  private final HashMap<Integer, float[]> rowOrders = new HashMap<>();
  private final HashMap<Integer, BoolDataProvider> rowMaps = new HashMap<>();

  NodeStore(GroupingSupport support, Graph2 graph, EdgeClassifier data) {
    super(null, data);
    this.graph = graph;
    // The store is always at index 0, so isValid's size above 1 means at least one group exists.
    nodes.add(this);
    // With no groups, no node is registered: geometryOf gives null for every node, and ordered
    // then treats it as a top-level node.
    if (!GraphTester.isGrouped(graph)) return;
    GraphTester tester = new GraphTester(graph);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!tester.isGroupNode(nc.node())) continue;
      NodeGeometry geometry = new NodeGeometry(nc.node(), data);
      nodeMap.put(nc.node(), geometry);
      nodes.add(geometry);
    }
    // A second pass, so that every group geometry exists before any parent is looked up.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      Node2 parent = tester.getParent(v);
      // A parent that is not a known group node, or no parent, puts the node at the top level.
      NodeGeometry into = parent == null || nodeMap.get(parent) == null ? this : nodeMap.get(parent);
      NodeGeometry own = nodeMap.get(v);
      if (own == null) {
        register(v, into);
      } else {
        // A group node is not added to children as a node; its own geometry stands for it among
        // the parent's children.
        membership.put(v, into);
        own.parent = into;
        into.children().add(own);
      }
    }
    tester.dispose();
  }

  /** Whether the graph has any group. */
  boolean isValid() {
    return nodes.size() > 1;
  }

  /** The geometry that the node belongs to, null for a node the store does not know. */
  NodeGeometry geometryOf(Node2 node) {
    return membership.get(node);
  }

  /** Makes the node a member of the geometry, leaving the geometry it belonged to. */
  void register(Object node, NodeGeometry geometry) {
    NodeGeometry old = membership.put(node, geometry);
    // The node is appended at the end of the new children list, so every move changes the join
    // order.
    if (old != null) old.children().remove(node);
    geometry.children().add(node);
  }

  /** Makes every node whose info names an owning group a member of that group. */
  void refresh(EdgeClassifier data) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 owner = data.getInfo(nc.node()).owner();
      // Only nodes whose group differs are moved, so that unchanged nodes keep their place in the
      // join order.
      if (owner != null && nodeMap.get(owner) != null && geometryOf(nc.node()) != nodeMap.get(owner)) {
        register(nc.node(), nodeMap.get(owner));
      }
    }
  }

  /** Takes the memberships from the infos again and then the layer spans from the layers. */
  void rebuild(Layering layers, EdgeClassifier data) {
    refresh(data);
    applyMap(layers, null);
  }

  /**
   * Sets the first and last layer of every geometry to the layers that hold its nodes and the
   * nodes of its nested groups, and its key to the mean position of those nodes in their layers;
   * nodes that the map marks do not count.
   */
  void applyMap(Layering layers, IntNodeMap skip) {
    IdentityHashMap<NodeGeometry, Integer> count = new IdentityHashMap<>();
    for (NodeGeometry geometry : nodes) {
      geometry.firstLayer = null;
      geometry.lastLayer = null;
      // A geometry with no counted node keeps null layers and key 0.
      geometry.key = 0;
    }
    for (int i = 0; i < layers.layerCount(); i++) {
      Layer layer = layers.layerAt(i);
      int position = 0;
      for (ListNode cell = layer.getNodes().firstNode(); cell != null; cell = cell.next(), position++) {
        Node2 v = (Node2) cell.value();
        // A skipped node still takes up a position, so the positions stay those of the whole row.
        if (skip != null && skip.getBool(v)) continue;
        for (NodeGeometry g = geometryOf(v); g != null; g = g.parent) {
          if (g.firstLayer == null) g.firstLayer = layer;
          g.lastLayer = layer;
          // Running mean, with each ancestor counting the node as well: positions 2 and then 6
          // give key 2, then 2 + (6 - 2) / 2 = 4.
          g.key += (position - g.key) / count.merge(g, 1, Integer::sum);
        }
      }
    }
  }

  /** Keeps the order keys of the nodes of the row, indexed by node index. */
  void setRowOrder(int row, float[] order) {
    // Cloned, so later writes to the caller's array leave the kept order unchanged.
    rowOrders.put(row, order.clone());
  }

  /** Keeps the map of the row: the nodes it marks are ordered on their own, outside their group. */
  void setRowMap(int row, BoolDataProvider map) {
    rowMaps.put(row, map);
  }

  /** Orders the cells of the row that starts at head by the kept order keys, groups together. */
  void orderRow(int row, ListNode head) {
    List<Node2> cells = new ArrayList<>();
    for (ListNode cell = head; cell != null; cell = cell.next()) cells.add((Node2) cell.value());
    // With no kept order, the row positions serve as keys, so members keep their current order
    // within their group.
    List<Node2> sorted = ordered(cells, rowOrders.get(row), rowMaps.get(row));
    int i = 0;
    for (ListNode cell = head; cell != null; cell = cell.next()) cell.setValue(sorted.get(i++));
  }

  void clearRow(int row) {
    rowOrders.remove(row);
    rowMaps.remove(row);
  }

  /** Forgets the kept rows at the end of the ordering. */
  void finish() {
    rowOrders.clear();
    rowMaps.clear();
  }

  /** Brings the nodes of each group in every layer together, keeping their order otherwise. */
  void mergeRoutes(Layering layers, LayoutContext context) {
    for (int i = 0; i < layers.layerCount(); i++) {
      List<Node2> row = new ArrayList<>();
      for (ListNode cell = layers.layerAt(i).getNodes().firstNode(); cell != null; cell = cell.next()) {
        row.add((Node2) cell.value());
      }
      // Members keep their row order. Groups are ordered by the keys from the last applyMap, so
      // these keys must be current.
      List<Node2> target = ordered(row, null, null);
      // adjacent exchanges until the row has the order of the target
      for (int k = 0; k < target.size(); k++) {
        // Moves the target node left by adjacent swaps. The local list mirrors each swap so its
        // indexes match the layer: [a, b, c] with c first in the target takes swaps (b, c), then
        // (a, c).
        for (int j = row.indexOf(target.get(k)); j > k; j--) {
          context.swap(row.get(j - 1), row.get(j));
          row.add(j - 1, row.remove(j));
        }
      }
    }
  }

  /** Grows the bounds of the groups of the nodes of the layer, and of their enclosing groups, around the nodes. */
  void placeLayer(Layer layer, Graph2 graph) {
    for (ListNode cell = layer.getNodes().firstNode(); cell != null; cell = cell.next()) {
      Node2 v = (Node2) cell.value();
      // The same box is used for every enclosing group of the node.
      Rectangle2D box = new Rectangle2D.Double(graph.getX(v), graph.getY(v), graph.getWidth(v), graph.getHeight(v));
      // Stops below the store, so the top level never gets bounds.
      for (NodeGeometry g = geometryOf(v); g != null && g != this; g = g.parent) {
        // Cloned because the box is shared along the chain; without a copy, a group and its parent
        // would hold one rectangle, and growing one would grow both.
        if (g.bounds == null) g.bounds = (Rectangle2D) box.clone(); else g.bounds.add(box);
      }
    }
  }

  /**
   * Widens the room above (fromStart) the groups of the bars that begin at the layer, or below
   * the groups that end at it, by the offset.
   */
  void shiftRow(BarLayout bars, Layer layer, boolean fromStart, double offset) {
    for (NodeGeometry g : nodes) {
      // Only the groups that the bars know are widened; the store never is.
      if (g == this || !bars.hasKey(g)) continue;
      if (fromStart && g.firstLayer == layer) g.beginSpan += offset;
      if (!fromStart && g.lastLayer == layer) g.endSpan += offset;
    }
  }

  /**
   * The nodes of a row in their order: the members of a group stand together, and within each
   * group its members and nested groups are sorted by key (the row position where no keys are
   * given), a nested group by its own key, so that groups keep one order in every row.
   */
  private List<Node2> ordered(List<Node2> row, float[] keys, BoolDataProvider loose) {
    IdentityHashMap<Object, List<Node2>> members = new IdentityHashMap<>();
    IdentityHashMap<Object, Double> key = new IdentityHashMap<>();
    IdentityHashMap<Object, Integer> count = new IdentityHashMap<>();
    for (int i = 0; i < row.size(); i++) {
      Node2 v = row.get(i);
      // Kept keys are indexed by node index; without them the row position is the key.
      double k = keys == null ? i : keys[v.index()];
      key.put(v, k);
      // Marked nodes are sorted at the top level, among the store's own members and groups.
      NodeGeometry g = loose != null && loose.getBool(v) ? this : geometryOf(v);
      if (g == null) g = this;
      members.computeIfAbsent(g, x -> new ArrayList<>()).add(v);
      // Counts the geometry and all its ancestors, so append enters exactly the groups that have a
      // node in this row.
      for (NodeGeometry item = g; item != null; item = item.parent) count.merge(item, 1, Integer::sum);
    }
    List<Node2> result = new ArrayList<>();
    append(this, members, key, count, result);
    return result;
  }

  private void append(NodeGeometry g, IdentityHashMap<Object, List<Node2>> members,
      IdentityHashMap<Object, Double> key, IdentityHashMap<Object, Integer> count, List<Node2> result) {
    List<Object> items = new ArrayList<>();
    if (members.containsKey(g)) items.addAll(members.get(g));
    for (Object child : g.children()) {
      // Nested groups with no node in this row are left out.
      if (child instanceof NodeGeometry && count.containsKey(child)) items.add(child);
    }
    // Compares a node by its row key and a nested group by its mean position from applyMap.
    Comparator<Object> byKey = Comparator.comparingDouble(o -> o instanceof NodeGeometry ? ((NodeGeometry) o).key : key.get(o));
    // List.sort is stable: on equal keys, members stay before nested groups, and groups stay in
    // join order.
    items.sort(byKey);
    for (Object item : items) {
      if (item instanceof Node2) result.add((Node2) item); else append((NodeGeometry) item, members, key, count, result);
    }
  }
}
