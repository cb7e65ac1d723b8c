package app.graph.layout;

/**
 * The default layout graph.
 */
public class DefaultLayoutGraph extends Graph2 {
  public app.graph.model.Graph2 newInstance() {
    // A new empty layout graph of this same class.
    return new DefaultLayoutGraph();
  }
}
