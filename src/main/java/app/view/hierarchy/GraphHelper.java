package app.view.hierarchy;

import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.view.RealizedGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Manages a hierarchy of graphs: group nodes hold child nodes of the same graph, folder nodes
 * hold an inner graph of their own. An inter-edge is an edge whose real end lies deeper in the
 * hierarchy than the node it is drawn to. Every graph of the hierarchy knows its manager.
 */
public class GraphHelper {
  /** Is shown the nodes of a hierarchy one at a time. */
  public interface Visitor {
    void visit(Node2 node);
  }

  /** Makes the inner graphs of folder nodes. */
  public interface GraphFactory {
    Graph2 createGraph(Graph2 parent);
  }

  private final RealizedGraph root;
  /**
   * Nodes marked as group nodes. A node lands here through createGroupNode or convertToGroupNode,
   * or by being named as another node's parent.
   */
  private final Set groupNodes = new HashSet();
  /**
   * Maps a node to the group node that holds it. Nodes at the top of their graph have no entry.
   */
  private final Map parents = new HashMap();
  /**
   * Maps a folder node to its inner graph. anchorNodes holds the reverse, and the two are always
   * changed together.
   */
  private final Map innerGraphs = new HashMap();
  private final Map anchorNodes = new HashMap();
  /**
   * Maps an edge to a two-element array: index 0 is the real source, index 1 the real target.
   */
  private final Map realEnds = new HashMap();
  /**
   * By default an inner graph is a new instance of the graph that holds the folder node. Replace
   * the factory before creating folder nodes to change what is made.
   */
  private GraphFactory graphFactory = new GraphFactory() {
    public Graph2 createGraph(Graph2 parent) {
      return parent.newInstance();
    }
  };

  public GraphHelper(RealizedGraph root) {
    this.root = root;
    // Registering with the root is what lets forGraph find this manager.
    root.setHierarchyManager(this);
  }

  /** The manager of the hierarchy the graph belongs to, or null. */
  public static GraphHelper forGraph(Graph2 graph) {
    return graph instanceof RealizedGraph ? ((RealizedGraph) graph).getHierarchyManager() : null;
  }

  public GraphFactory getGraphFactory() {
    return graphFactory;
  }

  public void setGraphFactory(GraphFactory graphFactory) {
    this.graphFactory = graphFactory;
  }

  /** Detaches the manager from the graphs of its hierarchy and forgets the hierarchy. */
  public void dispose() {
    // Only the graphs are detached; their nodes and edges stay in them. Later queries see an empty
    // hierarchy, so every node counts as normal.
    root.setHierarchyManager(null);
    for (Iterator it = innerGraphs.values().iterator(); it.hasNext();) {
      Object g = it.next();
      if (g instanceof RealizedGraph) {
        ((RealizedGraph) g).setHierarchyManager(null);
      }
    }
    groupNodes.clear();
    parents.clear();
    innerGraphs.clear();
    anchorNodes.clear();
    realEnds.clear();
  }

  public RealizedGraph getRootGraph() {
    return root;
  }

  // ---- nodes

  public boolean isGroupNode(Node2 n) {
    return groupNodes.contains(n);
  }

  public boolean isFolderNode(Node2 n) {
    return innerGraphs.containsKey(n);
  }

  public boolean isNormalNode(Node2 n) {
    return !isGroupNode(n) && !isFolderNode(n);
  }

  /** Adds a new group node to the graph. */
  public Node2 createGroupNode(RealizedGraph graph) {
    // The graph may be any graph of the hierarchy. The new node starts at the top of it, in no
    // group.
    Node2 n = graph.addNode();
    groupNodes.add(n);
    return n;
  }

  /** Adds a new folder node with an empty inner graph to the graph. */
  public Node2 createFolderNode(RealizedGraph graph) {
    Node2 n = graph.addNode();
    convertToFolderNode(n);
    return n;
  }

  /** Gives the node an empty inner graph. */
  public void convertToFolderNode(Node2 n) {
    convertToFolderNode(n, null);
  }

  /** Gives the node the inner graph, or for null a new one from the graph factory. */
  public void convertToFolderNode(Node2 n, Graph2 inner) {
    // A node that becomes a folder stops counting as a group node.
    groupNodes.remove(n);
    // A node that is already a folder keeps its inner graph, and the graph passed in is then
    // ignored.
    if (!innerGraphs.containsKey(n)) {
      if (inner == null) {
        // The new inner graph is made from the graph that holds the node, not from the root.
        inner = graphFactory.createGraph(n.getGraph());
      }
      // An inner graph that is not a RealizedGraph gets no manager, so forGraph returns null for
      // it.
      if (inner instanceof RealizedGraph) {
        ((RealizedGraph) inner).setHierarchyManager(this);
      }
      innerGraphs.put(n, inner);
      anchorNodes.put(inner, n);
    }
  }

  /** Makes the node neither a group nor a folder node; a folder node loses its inner graph. */
  public void convertToNormalNode(Node2 n) {
    groupNodes.remove(n);
    // The inner graph and its nodes are dropped from the hierarchy, not moved back into the node's
    // graph.
    Object inner = innerGraphs.remove(n);
    if (inner != null) {
      anchorNodes.remove(inner);
    }
  }

  public void convertToGroupNode(Node2 n) {
    groupNodes.add(n);
  }

  /** The inner graph of a folder node, or null. */
  public Graph2 getInnerGraph(Node2 n) {
    return (Graph2) innerGraphs.get(n);
  }

  /** The folder node whose inner graph the graph is, or null for the root. */
  public Node2 getAnchorNode(Graph2 g) {
    return (Node2) anchorNodes.get(g);
  }

  /** The graph that holds the folder node of the graph, or null for the root. */
  public Graph2 getParentGraph(Graph2 g) {
    Node2 anchor = getAnchorNode(g);
    return anchor == null ? null : anchor.getGraph();
  }

  /** The nearest graph that holds both graphs or is one of them, or null. */
  public Graph2 getNearestCommonAncestor(Graph2 a, Graph2 b) {
    // For each ancestor of a, every ancestor of b is walked, so the cost grows with the product of
    // the two depths. Example: if a is the inner graph of a folder in the root and b is the root,
    // the root is returned. Graphs of separate hierarchies give null.
    for (Graph2 g = a; g != null; g = getParentGraph(g)) {
      for (Graph2 h = b; h != null; h = getParentGraph(h)) {
        if (g == h) {
          return g;
        }
      }
    }
    return null;
  }

  /**
   * The nodes whose parent is the given node: the top nodes of the inner graph of a folder node,
   * the nodes in a group node, or for null the top nodes of the root graph.
   */
  public NodeCursor getChildren(Node2 n) {
    // A group node's children live in its own graph; a folder node's children live in its inner
    // graph.
    Graph2 g = n == null ? root : isFolderNode(n) ? getInnerGraph(n) : n.getGraph();
    NodeList2 result = new NodeList2();
    // Every node of that graph is checked, so each call costs time in proportion to the graph's
    // size.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Top nodes of an inner graph have no group entry, so they report the folder node as their
      // parent through its anchor.
      if (getParentNode(nc.node()) == n) {
        result.add(nc.node());
      }
    }
    return result.cursor();
  }

  /**
   * Shows the visitor the nodes below the given node of one graph, each before the nodes in it
   * when it is a group node; for null, the nodes of the root graph.
   */
  public void visit(Node2 parent, Visitor v) {
    // Group nodes are entered. Folder nodes are shown, but their inner graphs are not. Each level
    // rescans its whole graph, so deep nesting in a large graph is slow.
    for (NodeCursor nc = getChildren(parent); nc.ok(); nc.next()) {
      v.visit(nc.node());
      if (isGroupNode(nc.node())) {
        visit(nc.node(), v);
      }
    }
  }

  /** The group node that holds the node, or the folder node of its graph, or null. */
  public Node2 getParentNode(Node2 n) {
    Node2 p = (Node2) parents.get(n);
    // A group entry wins. Only nodes outside any group fall back to the folder node of their
    // graph.
    return p != null ? p : getAnchorNode(n.getGraph());
  }

  /** Puts the node into the group node, or back to the top of its graph for null. */
  public void setParentNode(Node2 n, Node2 group) {
    if (group == null) {
      parents.remove(n);
    } else {
      // Naming a node as a parent is enough to make it a group node.
      groupNodes.add(group);
      parents.put(n, group);
    }
  }

  /**
   * Puts the nodes into the group node, or into the inner graph of the folder node, or for
   * null back to the top of their graphs.
   */
  public void moveNodesTo(NodeList2 nodes, Node2 target) {
    // A folder target moves the nodes between graphs. A group target or null only changes group
    // entries within their graphs.
    if (target != null && isFolderNode(target)) {
      insertNodes(getInnerGraph(target), nodes);
    } else {
      for (NodeCursor nc = nodes.cursor(); nc.ok(); nc.next()) {
        // Skipping the target keeps a group from becoming its own parent when it is in the list.
        if (nc.node() != target) {
          setParentNode(nc.node(), target);
        }
      }
    }
  }

  /** Moves the nodes, out of their groups, into the graph. */
  public void insertNodes(Graph2 graph, NodeList2 nodes) {
    NodeList2 move = new NodeList2();
    for (NodeCursor nc = nodes.cursor(); nc.ok(); nc.next()) {
      // Group entries are cleared for every node, including those already in the target graph,
      // which then end up at its top.
      parents.remove(nc.node());
      if (nc.node().getGraph() != graph) {
        move.add(nc.node());
      }
    }
    // All nodes to move are taken from the graph of the first one, so the list must not mix source
    // graphs.
    if (move.size() > 0) {
      move.first().getGraph().moveNodesTo(move, graph);
    }
  }

  /** Moves the nodes out of the inner graph of the folder node into the graph that holds it. */
  public void removeNodes(NodeList2 nodes, Node2 anchor) {
    // The nodes land at the top of the graph that holds the folder node.
    insertNodes(anchor.getGraph(), nodes);
  }

  /** The folder nodes of the graph, with those of the inner graphs if recursive. */
  public NodeList2 getFolderNodes(Graph2 g, boolean recursive) {
    NodeList2 result = new NodeList2();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (isFolderNode(nc.node())) {
        result.add(nc.node());
        if (recursive) {
          // Depth first: each folder is followed by the folders nested in its inner graph, before
          // its next sibling.
          for (NodeCursor ic = getFolderNodes(getInnerGraph(nc.node()), true).cursor(); ic.ok(); ic.next()) {
            result.add(ic.node());
          }
        }
      }
    }
    return result;
  }

  /** The path from the root graph through the group and folder nodes that hold the node. */
  public Object[] getTreePath(Object node) {
    ArrayList path = new ArrayList();
    // The node itself is left out. Example: node n in group g, inside the inner graph of folder f
    // in the root, gives [root, f, g].
    for (Node2 p = getParentNode((Node2) node); p != null; p = getParentNode(p)) {
      path.add(0, p);
    }
    // The first element is the root graph, not a node.
    path.add(0, root);
    return path.toArray();
  }

  // ---- edges

  public boolean isInterEdge(Edge2 e) {
    return realEnds.containsKey(e);
  }

  /** Makes the edge stand for an edge between the given real ends. */
  public void convertToInterEdge(Edge2 e, Node2 realSource, Node2 realTarget) {
    // A null end is stored and returned as null, rather than being replaced by the drawn end.
    realEnds.put(e, new Node2[] {realSource, realTarget});
  }

  public void convertToNormalEdge(Edge2 e) {
    realEnds.remove(e);
  }

  public Node2 getRealSource(Edge2 e) {
    Node2[] ends = (Node2[]) realEnds.get(e);
    // Normal edges report their drawn ends.
    return ends != null ? ends[0] : e.source();
  }

  public Node2 getRealTarget(Edge2 e) {
    Node2[] ends = (Node2[]) realEnds.get(e);
    return ends != null ? ends[1] : e.target();
  }
}
