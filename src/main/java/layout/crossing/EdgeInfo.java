package layout.crossing;

import app.graph.layout.PortConstraint;
import app.graph.model.Edge2;
import app.graph.model.EdgeList;
import app.graph.model.ListNode;
import app.graph.model.Node2;

/**
 * What the hierarchic layout knows of a node: its type (0 for a node of the input graph, 8 for a
 * node inserted in the path of a long edge, 12 and 13 for the begin and end of a group in a
 * layer, 15 for a node standing in for the edges of a group), the edge it stands in, the group
 * node that owns it and the index of its layer.
 */
public class EdgeInfo {
  /**
   * A shared constraint with no side bits set.
   */
  private static final PortConstraint ANY = PortConstraint.ofSides(0);
  private final byte type;
  private final Edge2 edge;
  Node2 owner;
  /**
   * -1 until the node is given a layer.
   */
  int rank = -1;
  int position;
  ListNode pathHead;
  private Sequencer sequencer;
  private SortKey sortKey;
  private Node2 partner;
  private boolean flagged;
  private EdgeList sameLayerEdges;
  LabelKeys labelKeys;

  EdgeInfo(int type, Edge2 edge) {
    // Kept as a byte; the types listed above all fit.
    this.type = (byte) type;
    this.edge = edge;
  }

  public byte getType() {
    return type;
  }

  public Edge2 getEdge() {
    return edge;
  }

  /** The group node that the node belongs to, null at the top level. */
  public Node2 owner() {
    return owner;
  }

  /** The index of the layer of the node. */
  public int rank() {
    return rank;
  }

  /** The position of the node in its layer when it was last recorded. */
  public int position() {
    return position;
  }

  /** For a node in the path of an edge, the first cell of the list of the edges of the path. */
  public ListNode getPathHead() {
    return pathHead;
  }

  /** The number of edges between this node and another node of its layer. */
  public int sameLayerEdgeCount() {
    // The list is made on the first same-layer edge, so most nodes never hold one; null reads as
    // zero edges.
    return sameLayerEdges == null ? 0 : sameLayerEdges.size();
  }

  /** The first cell of the list of the edges between this node and another of its layer, or null. */
  public ListNode firstSameLayerEdge() {
    return sameLayerEdges == null ? null : sameLayerEdges.firstNode();
  }

  void addSameLayerEdge(Edge2 e) {
    // Later edges are added to the end, after those already recorded.
    if (sameLayerEdges == null) sameLayerEdges = new EdgeList();
    sameLayerEdges.add(e);
  }

  /** The port constraint of the node; any side unless set. */
  public PortConstraint getPort() {
    return ANY;
  }

  public Sequencer getSequencer() {
    return sequencer;
  }

  public SortKey getSortKey() {
    return sortKey;
  }

  public Node2 getPartner() {
    return partner;
  }

  public boolean isFlagged() {
    return flagged;
  }

  /** The base spacings of the edge ends at the sides of the node, or null for the default. */
  public LabelKeys labelKeys() {
    return labelKeys;
  }
}
