package com.lannetia.app.classes;

import com.lorrerel.ui.SmartTreeNode;

/**
 * A node of the domain and class tree: the document at the root, its visible domains, and their
 * entity classes.
 */
public interface FLTreeNode<X> extends SmartTreeNode<X> {
	/**
	 * The text the tree shows for the node.
	 */
	String getName();

	/** Built-in domains and classes come with the program and cannot be changed. */
	boolean isBuiltIn();
}
