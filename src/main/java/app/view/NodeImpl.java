package app.view;

import app.graph.model.Graph2;
import app.graph.model.Node2;

/** Node of a {@link RealizedGraph} that carries its figure. */
class NodeImpl extends Node2 {

  Figure realizer;

  /** Creates a new node in the graph and attaches the figure to it. */
  NodeImpl(RealizedGraph g, Figure realizer) {
    super(g);
    this.realizer = realizer;
    // Links the figure back to this node.
    realizer.setNode(this);
  }

  public Node2 copyInto(Graph2 g) {
    if (g instanceof RealizedGraph) {
      // Only a RealizedGraph gets a copy of the figure. Any other graph gets a plain node from
      // Node2.
      return new NodeImpl((RealizedGraph) g, realizer.copy());
    }
    return super.copyInto(g);
  }
}
