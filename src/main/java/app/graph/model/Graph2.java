package app.graph.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A directed graph. Nodes and edges are numbered from 0 in the order they were
 * added; removing one renumbers the ones after it, so the numbers always run
 * from 0 to nodeCount()-1 and edgeCount()-1. Removed nodes and edges may be put back.
 */
public class Graph2 {
  private final ArrayList<Node2> nodeList = new ArrayList<>();
  private final ArrayList<Edge2> edgeList = new ArrayList<>();
  /**
   * One provider per key. Setting a key again replaces the provider.
   */
  private final HashMap<Object, BoolDataProvider> providers = new HashMap<>();
  private final ArrayList<EventSink> sinks = new ArrayList<>();
  private final ArrayList<IntNodeMap> nodeMaps = new ArrayList<>();
  private final ArrayList<EdgeMap> edgeMaps = new ArrayList<>();

  public Graph2() {
  }

  /** Creates a copy of the part of g made of the given nodes and the edges between them. */
  public Graph2(Graph2 g, BendCursor nodes) {
    // Maps each original node to its copy. Edges to nodes outside the cursor find no copy and are
    // left out.
    HashMap<Node2, Node2> copies = new HashMap<>();
    // The cursor is rewound first, so where it stands does not matter.
    for (nodes.reset(); nodes.ok(); nodes.next()) {
      Node2 v = (Node2) nodes.current();
      copies.put(v, v.copyInto(this));
    }
    // Edges are copied in index order, so the copies keep their relative order.
    for (Edge2 e : g.edgeList) {
      Node2 s = copies.get(e.source);
      Node2 t = copies.get(e.target);
      if (s != null && t != null) e.copyInto(this, s, t);
    }
  }

  /** A copy of this graph. */
  public Graph2 copy() {
    return new Graph2(this, nodes());
  }

  /** A new empty graph of the same kind. */
  public Graph2 newInstance() {
    return new Graph2();
  }

  public int nodeCount() {
    return nodeList.size();
  }

  public int edgeCount() {
    return edgeList.size();
  }

  public boolean isEmpty() {
    return nodeList.isEmpty();
  }

  public NodeCursor nodes() {
    // A snapshot, so nodes may be removed while the cursor walks.
    return new ArrayCursor(nodeList.toArray());
  }

  public EdgeCursor edges() {
    return new ArrayCursor(edgeList.toArray());
  }

  /** The nodes in index order. */
  public Node2[] getNodeArray() {
    return nodeList.toArray(new Node2[0]);
  }

  /** The edges in index order. */
  public Edge2[] edgeArray() {
    return edgeList.toArray(new Edge2[0]);
  }

  /** The first node, or null if the graph is empty. */
  public Node2 anyNode() {
    return nodeList.isEmpty() ? null : nodeList.get(0);
  }

  /** The first edge, or null if there is none. */
  public Edge2 firstEdge() {
    return edgeList.isEmpty() ? null : edgeList.get(0);
  }

  public boolean contains(Node2 v) {
    return v.graph == this;
  }

  public boolean contains(Edge2 e) {
    return e.graph == this;
  }

  public Node2 createNode() {
    Node2 v = new Node2(this);
    fire(0, v);
    return v;
  }

  public Edge2 createEdge(Node2 source, Node2 target) {
    // Null neighbours append the edge at the end of both lists.
    Edge2 e = new Edge2(this, source, null, target, null, Edge2.AFTER, Edge2.AFTER);
    fire(1, e);
    return e;
  }

  /** Removes the node and all its edges. */
  public void removeNode(Node2 v) {
    while (v.firstOut != null) removeEdge(v.firstOut);
    while (v.firstIn != null) removeEdge(v.firstIn);
    // Edges go first, each firing its own removal event before the node's.
    nodeList.remove(v.index);
    // Later nodes move down one. Removing index 1 of 4 gives the old 2 and 3 the indices 1 and 2.
    for (int i = v.index; i < nodeList.size(); i++) nodeList.get(i).index = i;
    v.graph = null;
    v.onDetach();
    fire(3, v);
  }

  /** Removes the edge; it keeps its end nodes, so it may be put back by insertEdge. */
  public void removeEdge(Edge2 e) {
    unlink(e);
    // index is an int, so ArrayList.remove removes by position, not by object.
    edgeList.remove(e.index);
    for (int i = e.index; i < edgeList.size(); i++) edgeList.get(i).index = i;
    e.graph = null;
    e.onDetach();
    fire(5, e);
  }

  /** Puts a removed node back into this graph, without its edges. */
  public void insertNode(Node2 v) {
    addNode(v);
    fire(6, v);
  }

  void addNode(Node2 v) {
    v.graph = this;
    v.index = nodeList.size();
    // A reinserted node starts with no edges. Its old edges come back only through insertEdge.
    v.firstOut = v.lastOut = v.firstIn = v.lastIn = null;
    v.outDegree = v.inDegree = 0;
    nodeList.add(v);
  }

  /** Puts a removed edge back between its end nodes, which must be in this graph. */
  public void insertEdge(Edge2 e) {
    insertEdge(e, null, Edge2.AFTER, null, Edge2.AFTER);
    fire(7, e);
  }

  void insertEdge(Edge2 e, Edge2 sourcePred, int sourceMode, Edge2 targetPred, int targetMode) {
    e.graph = this;
    // The edge gets the last index. link comes after, as it reads the ends.
    e.index = edgeList.size();
    edgeList.add(e);
    link(e, sourcePred, sourceMode, targetPred, targetMode);
  }

  /** Moves the ends of an edge to other nodes, placed next to the given neighbour edges. */
  public void reconnectEdge(Edge2 e, Node2 source, Edge2 sourcePred, int sourceMode,
      Node2 target, Edge2 targetPred, int targetMode) {
    // No event is fired and no links change for a removed edge.
    if (e.graph == null) {
      // a removed edge takes its new ends with it when it is put back
      e.source = source;
      e.target = target;
      return;
    }
    // Fired before the change, so receivers still see the old ends.
    fire(8, e);
    // Unlinking needs the old ends, so it must come before they are replaced.
    unlink(e);
    e.source = source;
    e.target = target;
    link(e, sourcePred, sourceMode, targetPred, targetMode);
  }

  /** Moves the ends of an edge to other nodes, at the end of their edge lists. */
  public void reconnectEdgeEnds(Edge2 e, Node2 source, Node2 target) {
    reconnectEdge(e, source, null, Edge2.AFTER, target, null, Edge2.AFTER);
  }

  /** Turns the edge around, so that its source becomes its target. */
  public void reverseEdge(Edge2 e) {
    reconnectEdgeEnds(e, e.target, e.source);
  }

  /**
   * Moves the given nodes of this graph into the target graph, together with the
   * edges among them; edges from them to other nodes are dropped.
   */
  public void moveNodesTo(NodeList2 nodes, Graph2 target) {
    // Inner edges are found first, since removeNode removes every edge of the nodes.
    ArrayList<Edge2> inner = new ArrayList<>();
    for (NodeCursor c = nodes.cursor(); c.ok(); c.next()) {
      for (Edge2 e = c.node().firstOut; e != null; e = e.nextOut) {
        if (nodes.contains(e.target)) inner.add(e);
      }
    }
    for (NodeCursor c = nodes.cursor(); c.ok(); c.next()) {
      removeNode(c.node());
      target.insertNode(c.node());
    }
    // Put back only after all nodes are in the target, as both ends must be there.
    for (Edge2 e : inner) target.insertEdge(e);
    fire(11, nodes);
  }

  /** Registers a receiver of this graph's change events. */
  public void addEventSink(EventSink sink) {
    sinks.add(sink);
  }

  /** Unregisters a receiver of this graph's change events. */
  public void removeEventSink(EventSink sink) {
    sinks.remove(sink);
  }

  /** Whether anyone receives this graph's change events. */
  public boolean isFiring() {
    return !sinks.isEmpty();
  }

  /** Hands the event to every registered receiver. */
  public void fireEvent(GraphEvent event) {
    // A copy, so a receiver may add or remove receivers while the event is handed out.
    for (EventSink sink : new ArrayList<>(sinks)) sink.dispatchEvent(event);
  }

  /** Marks the start of a group of changes that are undone together. */
  public void beginUpdate() {
    fire(12, null);
  }

  /** Marks the end of a group of changes begun by beginUpdate. */
  public void endUpdate() {
    fire(13, null);
  }

  /**
   * Types fired here: 0 node created, 1 edge created, 3 node removed, 5 edge removed, 6 node and 7
   * edge put back, 8 edge about to be reconnected, 11 nodes moved out, 12 and 13 update begin and
   * end.
   */
  private void fire(int type, Object o) {
    if (isFiring()) fireEvent(new GraphEvent(this, (byte) type, o));
  }

  private void unlink(Edge2 e) {
    Node2 s = e.source, t = e.target;
    // A null neighbour means the edge was at an end, so the node's first or last pointer moves.
    if (e.prevOut != null) e.prevOut.nextOut = e.nextOut;
    else s.firstOut = e.nextOut;
    if (e.nextOut != null) e.nextOut.prevOut = e.prevOut;
    else s.lastOut = e.prevOut;
    s.outDegree--;
    if (e.prevIn != null) e.prevIn.nextIn = e.nextIn;
    else t.firstIn = e.nextIn;
    if (e.nextIn != null) e.nextIn.prevIn = e.prevIn;
    else t.lastIn = e.prevIn;
    t.inDegree--;
    // Cleared so a put-back edge starts without stale links.
    e.nextOut = e.prevOut = e.nextIn = e.prevIn = null;
  }

  private void link(Edge2 e, Edge2 sourcePred, int sourceMode, Edge2 targetPred, int targetMode) {
    Node2 s = e.source, t = e.target;
    // The edge goes in front of before: pred.nextOut for AFTER, pred for BEFORE, and none to
    // append. In a, b, c, AFTER b gives a, b, e, c.
    Edge2 before = sourcePred == null ? null : sourceMode == Edge2.AFTER ? sourcePred.nextOut : sourcePred;
    e.nextOut = before;
    e.prevOut = before == null ? s.lastOut : before.prevOut;
    if (e.prevOut != null) e.prevOut.nextOut = e;
    else s.firstOut = e;
    if (before != null) before.prevOut = e;
    else s.lastOut = e;
    s.outDegree++;
    before = targetPred == null ? null : targetMode == Edge2.AFTER ? targetPred.nextIn : targetPred;
    e.nextIn = before;
    e.prevIn = before == null ? t.lastIn : before.prevIn;
    if (e.prevIn != null) e.prevIn.nextIn = e;
    else t.firstIn = e;
    if (before != null) before.prevIn = e;
    else t.lastIn = e;
    t.inDegree++;
  }

  /** A new map from the nodes of this graph to values. */
  public IntNodeMap createNodeMap() {
    IntNodeMap m = new HashDataMap();
    nodeMaps.add(m);
    return m;
  }

  /** A new map from the edges of this graph to values. */
  public EdgeMap createEdgeMap() {
    EdgeMap m = new HashDataMap();
    edgeMaps.add(m);
    return m;
  }

  /** Gives back a map made by createNodeMap when it is no longer needed. */
  public void disposeNodeMap(IntNodeMap map) {
    // Compares by identity, not equals.
    nodeMaps.removeIf(m -> m == map);
  }

  /** Counts a map made elsewhere among the edge maps of this graph, until it is given back. */
  public void addEdgeMap(EdgeMap map) {
    edgeMaps.add(map);
  }

  /** Gives back a map made by createEdgeMap when it is no longer needed. */
  public void disposeEdgeMap(EdgeMap map) {
    edgeMaps.removeIf(m -> m == map);
  }

  /** The node maps made by createNodeMap and not yet given back. */
  public IntNodeMap[] nodeMaps() {
    return nodeMaps.toArray(new IntNodeMap[0]);
  }

  /** The edge maps made by createEdgeMap and not yet given back. */
  public EdgeMap[] edgeMaps() {
    return edgeMaps.toArray(new EdgeMap[0]);
  }

  /** The data provider registered under the given key, or null. */
  public BoolDataProvider getDataProvider(Object key) {
    return providers.get(key);
  }

  public void setDataProvider(Object key, BoolDataProvider provider) {
    providers.put(key, provider);
  }

  public void removeDataProvider(Object key) {
    providers.remove(key);
  }

  /** Puts the node first in the order of the nodes; the indices of the nodes before it move up. */
  public void moveToFirst(Node2 v) {
    int old = v.index;
    nodeList.remove(old);
    nodeList.add(0, v);
    // Only positions 0 to old change. Moving index 2 of a, b, c, d gives c, a, b, d, and d keeps
    // 3.
    for (int i = 0; i <= old; i++) nodeList.get(i).index = i;
  }

  /** Sorts the in-edges of every node by inOrder and the out-edges by outOrder; null keeps them. */
  public void sortEdges(java.util.Comparator inOrder, java.util.Comparator outOrder) {
    for (Node2 v : nodeList) {
      if (inOrder != null) v.sortInEdges(inOrder);
      if (outOrder != null) v.sortOutEdges(outOrder);
    }
  }
}
