package app.view;

/**
 * A property of a graph or of one of its elements changed from one value to another.
 */
public class PropertyEvent {
  private final RealizedGraph graph;
  private final Object source;
  private final String property;
  private final Object oldValue;
  private final Object newValue;

  /**
   * No value is checked or copied; the event holds exactly the references it was given.
   */
  public PropertyEvent(RealizedGraph graph, Object source, String property, Object oldValue,
      Object newValue) {
    this.graph = graph;
    this.source = source;
    this.property = property;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public RealizedGraph getGraph() {
    return graph;
  }

  public Object getSource() {
    return source;
  }

  public String getProperty() {
    return property;
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }
}
