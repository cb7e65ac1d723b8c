package orthogonal.cluster.tree;

/** Visits the items of a {@link ClusterTree}, see {@link ClusterTraversal}. */
public interface ClusterVisitor {
  /**
   * Called once for each item, a parent before its children, the root included.
   */
  void visit(ClusterItem item);
}
