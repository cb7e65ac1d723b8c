package layout.hierarchic;

/**
 * Data keys read by the hierarchic layout.
 */
public final class LayoutKeys {
  /** Data key of the provider that marks the edges whose routes the layout computes. */
  public static final Object EDGE_ROUTING_KEY = "layout.hierarchic.LayoutKeys.EDGE_ROUTING";

  /**
   * Holds only constants.
   */
  private LayoutKeys() {
  }
}
