package layout.radial;

import app.graph.layout.Graph2;
import app.graph.model.Node2;

import java.util.Comparator;

/**
 * Places the subtrees of a tree whose edges lead from parents to children.
 */
public interface SubtreePlacer {
  /** Places the subtree below the root, children first, and gives the box of the whole subtree. */
  SubtreeShape.LayoutBox placeSubtree(Graph2 graph, Node2 root);

  /** The order for the out-edges of a node, so its children are placed in that order. */
  Comparator getComparator();
}
