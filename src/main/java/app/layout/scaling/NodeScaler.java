package app.layout.scaling;

import app.graph.layout.Graph2;
import app.graph.model.NodeCursor;

/**
 * Scales the distances of the node centres from the origin by a factor; the node sizes stay.
 */
public class NodeScaler {
  private double factor = 1.0;
  // labels keep their model parameters, so they move with their nodes either way
  private boolean keepLabels = true;

  public void setFactor(double factor) {
    this.factor = factor;
  }

  /** Whether the labels stay where they are relative to their nodes. */
  public void setKeepLabels(boolean keepLabels) {
    this.keepLabels = keepLabels;
  }

  public void apply(Graph2 graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // The scaling is about the origin, not the graph's centre: with factor 2, a node at (10, -4)
      // goes to (20, -8).
      graph.setCenter(nc.node(), graph.getCenterX(nc.node()) * factor, graph.getCenterY(nc.node()) * factor);
    }
  }
}
