package com.lorrerel.ui;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree node that wraps a model object and knows its path from the root.
 */
public interface SmartTreeNode<X> extends TreeNode {
  X getObject();

  /**
   * The path from the tree's root to this node, in the form a JTree takes.
   */
  TreePath getTreePath();
}
