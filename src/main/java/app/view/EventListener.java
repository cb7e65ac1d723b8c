package app.view;

/**
 * Hears property changes of a graph and its elements.
 */
public interface EventListener {
  /**
   * Takes each property change of the graph or its elements.
   */
  void onPropertyChanged(PropertyEvent e);
}
