package orthogonal.cluster.tree;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Node2;

/**
 * A node of a {@link ClusterTree}: a graph node with the cluster nodes it holds, or the root,
 * which stands for no graph node.
 */
public class ClusterNode implements ClusterItem {
  private final Node2 node;
  private ClusterNode parent;
  private final DoublyLinkedList children = new DoublyLinkedList();

  ClusterNode(Node2 node) {
    this.node = node;
  }

  /** The graph node; null for the root. */
  public Node2 getNode() {
    return node;
  }

  public ClusterNode getParent() {
    return parent;
  }

  /** Moves this cluster node under the given one. */
  public void setParent(ClusterNode parent) {
    // The old parent lets go first, so a node never sits in two children lists.
    if (this.parent != null) {
      this.parent.children.remove(this);
    }
    this.parent = parent;
    // A null parent throws here, after the old link is gone.
    parent.children.add(this);
  }

  /** The cluster nodes right under this one. */
  public DoublyLinkedList getNodes() {
    return children;
  }

  public boolean isLeaf() {
    // A graph node holding no cluster node yet is a leaf; the root never is.
    return node != null && children.isEmpty();
  }

  public boolean isRoot() {
    return node == null;
  }
}
