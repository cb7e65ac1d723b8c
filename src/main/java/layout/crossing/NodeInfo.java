package layout.crossing;

import app.graph.layout.PortConstraint;
import app.graph.model.Edge2;

/**
 * What the hierarchic layout knows of an edge: its type (0 for an edge of the input graph), the
 * edge that replaces it in the layered graph, the port constraints of its ends and whether the
 * layering reversed it.
 */
public class NodeInfo {
  private final byte type;
  Edge2 replacement;
  PortConstraint sourcePort;
  PortConstraint targetPort;
  boolean reversed;

  NodeInfo(int type) {
    // Only the low 8 bits are kept: a type above 127 wraps to a negative byte, for example 200
    // becomes -56.
    this.type = (byte) type;
  }

  public byte getType() {
    return type;
  }

  public Edge2 getReplacement() {
    return replacement;
  }

  public PortConstraint getSourcePort() {
    return sourcePort;
  }

  public PortConstraint getTargetPort() {
    return targetPort;
  }

  public boolean isReversed() {
    return reversed;
  }
}
