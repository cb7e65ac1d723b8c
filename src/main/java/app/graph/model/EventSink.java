package app.graph.model;

/**
 * Receives the events a graph fires when it changes.
 */
public interface EventSink {
  /**
   * Graph2 calls it once per event for each registered sink, in the order they were added.
   */
  void dispatchEvent(GraphEvent event);
}
