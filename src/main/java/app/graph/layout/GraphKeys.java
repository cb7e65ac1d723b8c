package app.graph.layout;

/**
 * Data keys of a layout graph.
 */
public final class GraphKeys {
  /** Data key of the provider that gives the {@link LabelLayout}s of each edge as an array. */
  public static final Object EDGE_LABEL_LAYOUT_KEY = "app.graph.layout.GraphKeys.EDGE_LABEL_LAYOUT";

  /** Data key of the map that holds the data of each edge; an edge that replaces another takes its data. */
  public static final Object EDGE_DATA = "app.graph.layout.GraphKeys.EDGE_DATA";

  /**
   * Private, so the class only serves as a holder of keys.
   */
  private GraphKeys() {
  }
}
