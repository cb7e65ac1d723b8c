package app.layout.engine.core;

import app.graph.model.Node2;

/**
 * A node as a force sees it in one round: the node and its state.
 */
public class NodeContext {
  final Node2 node;
  /**
   * This is the engine's own state, so a force that changes it moves the node.
   */
  final LayoutState.NodeState state;

  NodeContext(Node2 node, LayoutState.NodeState state) {
    this.node = node;
    this.state = state;
  }

  public Node2 getNode() {
    return node;
  }
}
