package app.graph.layout;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;

/**
 * The side of its node at which an edge end attaches, and whether the end must stay where it is.
 * The side is one of the bits of {@link PortConstraint}: north 1, south 2, east 4, west 8; 0 means
 * any side.
 */
public class Port {
  private final byte side;
  private final boolean fixed;

  /**
   * Private, and only fromOrientation calls it, so isFixed is false for every port made here.
   */
  private Port(byte side, boolean fixed) {
    this.side = side;
    this.fixed = fixed;
  }

  /** A port at the given side that may move along it. */
  public static Port fromOrientation(byte side) {
    return new Port(side, false);
  }

  /** The port of the source end of the edge from the provider under {@link LayoutKeys#SOURCE_PORT_KEY}, or null. */
  public static Port sourcePort(app.graph.model.Graph2 graph, Edge2 edge) {
    return lookup(graph, edge, LayoutKeys.SOURCE_PORT_KEY);
  }

  /** The port of the target end of the edge from the provider under {@link LayoutKeys#TARGET_PORT_KEY}, or null. */
  public static Port targetPort(app.graph.model.Graph2 graph, Edge2 edge) {
    return lookup(graph, edge, LayoutKeys.TARGET_PORT_KEY);
  }

  private static Port lookup(app.graph.model.Graph2 graph, Edge2 edge, Object key) {
    BoolDataProvider provider = graph.getDataProvider(key);
    // No provider gives null; a provider's value is cast, so it must be a Port or null.
    return provider == null ? null : (Port) provider.get(edge);
  }

  /** The side, as a direction: 0 for any side. */
  public int getSide() {
    return side;
  }

  /** Whether the edge end must keep its present point. */
  public boolean isFixed() {
    return fixed;
  }

  /** Whether the end may attach at any side. */
  public boolean isUnconstrained() {
    return side == 0;
  }

  public boolean isNorth() {
    // Bits are tested one by one, so a side with two bits answers true to both; side 0 answers
    // false to all.
    return (side & PortConstraint.NORTH) != 0;
  }

  public boolean isSouth() {
    return (side & PortConstraint.SOUTH) != 0;
  }

  public boolean isEast() {
    return (side & PortConstraint.EAST) != 0;
  }

  public boolean isWest() {
    return (side & PortConstraint.WEST) != 0;
  }
}
