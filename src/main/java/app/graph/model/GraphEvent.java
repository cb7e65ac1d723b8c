package app.graph.model;

/**
 * A change of a graph. The type tells what happened to the object:
 * 0 node created, 1 edge created, 3 node removed, 5 edge removed,
 * 6 node put back, 7 edge put back, 8 edge about to change its ends,
 * 11 nodes (a NodeList2) moved to another graph, 12 and 13 begin and end
 * a group of changes that belong together.
 */
public class GraphEvent {
  /**
   * The fields are final, so an event never changes after it is made; the object may be null.
   */
  private final Graph2 graph;
  private final byte type;
  private final Object object;

  public GraphEvent(Graph2 graph, byte type, Object object) {
    this.graph = graph;
    this.type = type;
    this.object = object;
  }

  /** The graph that changed. */
  public Graph2 getGraph() {
    return graph;
  }

  /**
   * The code of the change, one of those listed on the class.
   */
  public byte getType() {
    return type;
  }

  /** The node, edge or node list the change is about, or null. */
  public Object getObject() {
    return object;
  }
}
