package layout.crossing;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Node2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A group in the layered graph: its group node, its children (member nodes and the geometries of
 * nested groups), the first and last layer it spans, its bounds, and the room kept above its
 * first layer (begin) and below its last layer (end) for its border, and its order key. The slot
 * nodes of the group are kept in one list per layer.
 */
class NodeGeometry {
  final Node2 node;
  NodeGeometry parent;
  Layer firstLayer;
  Layer lastLayer;
  Rectangle2D bounds;
  double beginOffset;
  double endOffset;
  double beginSpan;
  double endSpan;
  /** The mean position of its nodes in their layers. */
  double key;
  int layoutIndex = -1;
  private final EdgeClassifier data;
  private final List<Object> children = new ArrayList<>();
  /**
   * Keyed by layer index; a list is made on first request, so portList never returns null.
   */
  private final HashMap<Integer, DoublyLinkedList> ports = new HashMap<>();

  NodeGeometry(Node2 node, EdgeClassifier data) {
    this.node = node;
    this.data = data;
  }

  /** The member nodes and nested geometries, in the order they joined. */
  List<Object> children() {
    return children;
  }

  /** Adds a slot node of the group; it joins the slot list of its layer. */
  void addNode(Node2 v) {
    // The node joins children only once, but each call appends it again to the slot list of its
    // layer.
    if (!children.contains(v)) children.add(v);
    // The layer comes from the node's info, so the node must have one in the classifier.
    portList(data.getInfo(v).rank()).add(v);
  }

  /** The slot nodes of the group in the layer of the given index. */
  DoublyLinkedList portList(int rank) {
    return ports.computeIfAbsent(rank, r -> new DoublyLinkedList());
  }
}
