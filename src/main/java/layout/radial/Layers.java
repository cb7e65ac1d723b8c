package layout.radial;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Base of the subtree placers: lays out a tree bottom up, each node's subtree from the boxes of
 * its children's subtrees.
 */
public abstract class Layers {
  /** The graph being laid out. */
  protected Graph2 graph;
  private final IdentityHashMap<Node2, SubtreeShape.LayoutBox> boxes = new IdentityHashMap<>();

  public SubtreeShape.LayoutBox placeSubtree(Graph2 graph, Node2 root) {
    this.graph = graph;
    // Boxes from an earlier call are dropped, so getSubtreeBox gives null for nodes outside this
    // subtree.
    boxes.clear();
    ArrayList<Node2> order = new ArrayList<>();
    ArrayDeque<Node2> stack = new ArrayDeque<>();
    // An explicit stack gives a preorder without recursion, so deep trees cannot overflow the call
    // stack.
    stack.push(root);
    while (!stack.isEmpty()) {
      Node2 v = stack.pop();
      order.add(v);
      for (Edge2 e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) stack.push(e.target());
    }
    // Walking the preorder backwards reaches every child before its parent, so layoutSubtree finds
    // the children's boxes through getSubtreeBox.
    for (int i = order.size() - 1; i >= 0; i--) {
      Node2 v = order.get(i);
      boxes.put(v, layoutSubtree(v, getInEdgeSide(v)));
    }
    return boxes.get(root);
  }

  /** Lays out the subtree of the node, whose children's subtrees are laid out. */
  protected abstract SubtreeShape.LayoutBox layoutSubtree(Node2 node, byte side);

  /** The side at which the incoming edge of the node's subtree attaches. */
  protected abstract byte getInEdgeSide(Node2 node);

  /** A box holding the node alone. */
  protected SubtreeShape.LayoutBox createNodeBox(Node2 node) {
    return new SubtreeShape.LayoutBox(graph, node);
  }

  /** The box of the laid out subtree of the node. */
  protected SubtreeShape.LayoutBox getSubtreeBox(Node2 node) {
    return boxes.get(node);
  }
}
