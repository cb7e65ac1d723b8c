package app.layout.grouping;

import app.graph.layout.Graph2;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * The grouping hierarchy of a graph, read from its data providers under {@link EdgeGroupKeys}:
 * the id of each node, the id of its parent and whether it is a group node. The root of the
 * hierarchy is null; its children are the nodes without a parent.
 */
public class GraphTester {
  /**
   * Keyed by node identity. A node read at construction with no parent maps to null, and so does
   * any node not read at all.
   */
  private final IdentityHashMap<Node2, Node2> parents = new IdentityHashMap<>();
  /**
   * The null key holds the children of the root.
   */
  private final HashMap<Node2, NodeList2> children = new HashMap<>();
  private final BoolDataProvider groups;
  /** The edges as the graph had them here: a node hidden later keeps its crossing edges. */
  private final Edge2[] edges;

  public GraphTester(Graph2 graph) {
    BoolDataProvider ids = graph.getDataProvider(EdgeGroupKeys.nodeIdKey);
    BoolDataProvider parentIds = graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey);
    groups = graph.getDataProvider(EdgeGroupKeys.groupKey);
    edges = graph.edgeArray();
    HashMap<Object, Node2> byId = new HashMap<>();
    if (ids != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object id = ids.get(nc.node());
        // Nodes without an id can never be parents. When two nodes share an id, the later one in
        // cursor order wins.
        if (id != null) byId.put(id, nc.node());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      Object parentId = parentIds == null ? null : parentIds.get(v);
      // A parent id that matches no node makes the node a child of the root.
      Node2 parent = parentId == null ? null : byId.get(parentId);
      // A node that names itself as parent goes under the root, so walks up the parents do not
      // stop at it forever.
      if (parent == v) parent = null;
      parents.put(v, parent);
      children.computeIfAbsent(parent, k -> new NodeList2()).add(v);
    }
  }

  /** Whether the graph has the data providers that describe a grouping hierarchy. */
  public static boolean isGrouped(Graph2 graph) {
    return graph.getDataProvider(EdgeGroupKeys.nodeIdKey) != null
        && graph.getDataProvider(EdgeGroupKeys.parentNodeIdKey) != null
        && graph.getDataProvider(EdgeGroupKeys.groupKey) != null;
  }

  /** Whether the graph has a provider of source or target edge groups. */
  public static boolean hasEdgeGroups(Graph2 graph) {
    return graph.getDataProvider(EdgeGroupKeys.SOURCE_GROUP_KEY) != null
        || graph.getDataProvider(EdgeGroupKeys.TARGET_GROUP_KEY) != null;
  }

  /** The root of the hierarchy, null. */
  public Node2 getRoot() {
    return null;
  }

  public Node2 getParent(Node2 node) {
    return parents.get(node);
  }

  public boolean isGroupNode(Node2 node) {
    return groups != null && groups.getBool(node);
  }

  /** Whether the edge connects two nodes with the same parent, so it crosses no group border. */
  public boolean isRegular(Edge2 edge) {
    return parents.get(edge.source()) == parents.get(edge.target());
  }

  /** The direct children of the node, or of the root for null. */
  public NodeList2 getChildren(Node2 node) {
    NodeList2 list = children.get(node);
    // Returns a copy, so callers may change the list without changing the hierarchy.
    return list == null ? new NodeList2() : new NodeList2(list.cursor());
  }

  /** All nodes inside the node, each after its parent. */
  public NodeList2 getDescendants(Node2 node) {
    NodeList2 result = new NodeList2();
    // Depth first: each child comes before its own descendants and after the descendants of the
    // siblings before it.
    for (Object child : getChildren(node)) {
      result.add(child);
      result.addAll(getDescendants((Node2) child));
    }
    return result;
  }

  /** The node itself or its ancestor whose parent is the given one; null if it lies outside it. */
  public Node2 getRepresentative(Node2 node, Node2 ancestor) {
    // Walks upward from the node. With a null ancestor it returns the node's top-level ancestor.
    for (Node2 v = node; ; v = parents.get(v)) {
      Node2 parent = parents.get(v);
      if (parent == ancestor) return v;
      if (parent == null) return null;
    }
  }

  /** The edges from nodes inside the group to nodes outside of it. */
  public EdgeList getEdgesGoingOut(Node2 group) {
    return crossing(group, true);
  }

  /** The edges from nodes outside the group to nodes inside of it. */
  public EdgeList getEdgesGoingIn(Node2 group) {
    return crossing(group, false);
  }

  private EdgeList crossing(Node2 group, boolean out) {
    EdgeList result = new EdgeList();
    for (Edge2 e : edges) {
      Node2 inside = out ? e.source() : e.target();
      Node2 other = e.opposite(inside);
      // The inside end must lie strictly below the group and the other end outside it. Edges that
      // end at the group node itself are left out.
      if (getRepresentative(inside, group) != null && other != group && getRepresentative(other, group) == null) result.add(e);
    }
    return result;
  }

  /** Lets go of the hierarchy. */
  public void dispose() {
    // The group provider and the edge snapshot are kept.
    parents.clear();
    children.clear();
  }
}
