package com.lorrerel.ui;

public interface SmartTreeNode<X> extends javax.swing.tree.TreeNode {
}
