package orthogonal.cluster.tree;

import app.graph.model.BendCursor;

/** Visits the items of a cluster tree depth first, each before the items under it. */
public class ClusterTraversal {
  private ClusterTraversal() {
  }

  public static void traverse(ClusterVisitor visitor, ClusterTree tree) {
    visit(visitor, tree.root());
  }

  private static void visit(ClusterVisitor visitor, ClusterNode n) {
    visitor.visit(n);
    // The root is visited too, though it stands for no graph node; the recursion is as deep as the
    // tree.
    for (BendCursor c = n.getNodes().cursor(); c.ok(); c.next()) {
      visit(visitor, (ClusterNode) c.current());
    }
  }
}
