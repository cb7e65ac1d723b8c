package layout.crossing;

import app.graph.model.Node2;
import app.graph.model.NodeList2;

/**
 * One layer of a layering: its nodes in their order from the first to the last.
 */
public class Layer {
  private final byte type;
  private final NodeList2 nodes = new NodeList2();
  private final Layering layering;

  Layer(byte type, Layering layering) {
    this.type = type;
    this.layering = layering;
  }

  /** The index of the layer in its layering. */
  public int index() {
    // Found by a linear search of the layering, so it stays right after layers are inserted before
    // this one, with no stored index to update.
    return layering.indexOf(this);
  }

  public byte getType() {
    return type;
  }

  /** Appends the node at the end of the layer. */
  public void addNode(Node2 node) {
    // Appends to the same list that getNodes returns.
    nodes.add(node);
  }

  /** Replaces the nodes of the layer by the given ones, in their order. */
  public void setNodes(java.util.Collection nodes) {
    this.nodes.clear();
    this.nodes.addAll(nodes);
  }

  /** The nodes of the layer in order; reordering this list reorders the layer. */
  public NodeList2 getNodes() {
    return nodes;
  }
}
