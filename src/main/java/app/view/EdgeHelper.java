package app.view;

import app.graph.model.Node2;

/**
 * Selection helpers for the nodes of a graph.
 */
public final class EdgeHelper {
  private EdgeHelper() {
  }

  public static void select(RealizedGraph graph, Node2 node) {
    graph.setNodeSelected(node, true);
  }

  public static void unselect(RealizedGraph graph, Node2 node) {
    graph.setNodeSelected(node, false);
  }
}
