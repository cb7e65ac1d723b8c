package app.graph.layout;

/**
 * Data keys of the providers that give the {@link Port} of each end of an edge.
 */
public final class LayoutKeys {
  /** Data key of the provider giving the port of the source end of each edge. */
  public static final Object SOURCE_PORT_KEY = "app.graph.layout.LayoutKeys.SOURCE_PORT";
  /** Data key of the provider giving the port of the target end of each edge. */
  public static final Object TARGET_PORT_KEY = "app.graph.layout.LayoutKeys.TARGET_PORT";

  /**
   * Port lookup casts the values under these keys, so providers must hold Ports or null.
   */
  private LayoutKeys() {
  }
}
