package orthogonal.cluster.tree;

/** An item of a {@link ClusterTree}: the root, a cluster or a leaf. */
public interface ClusterItem {
  /**
   * For a cluster node, isLeaf and isRoot are never both true.
   */
  boolean isLeaf();

  boolean isRoot();
}
