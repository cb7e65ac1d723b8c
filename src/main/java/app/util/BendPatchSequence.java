package app.util;

import app.graph.model.BoolDataProvider;
import app.graph.model.Graph2;
import app.graph.model.Node2;

/**
 * Shows one part of a graph at a time: select(id) leaves only the nodes the
 * partition maps to id (and the edges among them) in the graph, restore() puts
 * everything back.
 */
public class BendPatchSequence {
  private final Graph2 graph;
  private final BoolDataProvider partition;
  private final DegreeTracker hidden;

  public BendPatchSequence(Graph2 graph, BoolDataProvider partition) {
    this.graph = graph;
    this.partition = partition;
    hidden = new DegreeTracker(graph);
  }

  /** Restricts the graph to the nodes of the given part. */
  public void select(Object id) {
    // Brings back what the last select hid, so each part is chosen from the whole graph.
    hidden.restore();
    // The node array is taken before any node is hidden, so the hiding does not disturb the loop.
    for (Node2 v : graph.getNodeArray()) {
      // Objects.equals lets a null id select the nodes with a null part.
      if (!java.util.Objects.equals(id, partition.get(v))) hidden.hide(v);
    }
  }

  /** Puts all nodes and edges back. */
  public void restore() {
    hidden.restore();
  }
}
