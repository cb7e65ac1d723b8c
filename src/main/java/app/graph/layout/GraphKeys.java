package app.graph.layout;

/**
 * Data keys of a layout graph.
 */
public final class GraphKeys {
  /** Data key of the provider that gives the {@link LabelLayout}s of each edge as an array. */
  public static final Object EDGE_LABEL_LAYOUT_KEY = "app.graph.layout.GraphKeys.EDGE_LABEL_LAYOUT";

  private GraphKeys() {
  }
}
