package orthogonal.cluster.tree;

import java.util.HashSet;

/** Helpers on cluster trees. */
public class ClusterUtils {
  private ClusterUtils() {
  }

  /** The lowest cluster node that holds both, each counting as holding itself. */
  public static ClusterItem commonAncestor(ClusterNode a, ClusterNode b) {
    HashSet<ClusterNode> above = new HashSet<>();
    for (ClusterNode n = a; n != null; n = n.getParent()) {
      above.add(n);
    }
    // The first node on b's path upward that also lies on a's path is the lowest one holding both.
    for (ClusterNode n = b; n != null; n = n.getParent()) {
      if (above.contains(n)) {
        return n;
      }
    }
    // Reached only when the two share no node, as when they lie in different trees.
    return null;
  }
}
