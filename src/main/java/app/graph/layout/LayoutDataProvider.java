package app.graph.layout;

/**
 * The switch of a component stage that keeps each group node together with its contents.
 */
public interface LayoutDataProvider {
  /**
   * true switches the grouping on, false off.
   */
  void setGroupingEnabled(boolean enabled);
}
