package app.view;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.util.DefaultMap;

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

  /** A provider that tells, as the view shows it now, whether a node is selected. */
  public static BoolDataProvider createNodeSelection(final RealizedGraph graph) {
    // The map reads the graph at each call, so later selection changes show without a new
    // provider.
    return new DefaultMap() {
      public boolean getBool(Object node) {
        return graph.isNodeSelected((Node2) node);
      }
    };
  }

  /** A provider that tells, as the view shows it now, whether an edge is selected. */
  public static BoolDataProvider createEdgeSelection(final RealizedGraph graph) {
    // Like the node provider, it reads the selection live on each call.
    return new DefaultMap() {
      public boolean getBool(Object edge) {
        return graph.isEdgeSelected((Edge2) edge);
      }
    };
  }
}
