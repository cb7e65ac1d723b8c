/*
 * Wraps one EntityClass as a leaf tree node under its FLDomainNode. The name and built-in flag are
 * read from the class on each call, so a renamed class shows its new name without a new node. The
 * tree path is built by asking the parent for its path and appending this node.
 */
package com.lannetia.app.classes;

import com.lannetia.logicgraph.entityclass.EntityClass;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * An entity class in the domain and class tree; a leaf under its domain.
 */
public class FLClassNode implements FLTreeNode<EntityClass> {
	private final FLDomainNode mParent;
	private final EntityClass mEntityClass;

	public FLClassNode(FLDomainNode parent, EntityClass entityClass) {
		mParent = parent;
		mEntityClass = entityClass;
	}

	public EntityClass getEntityClass() {
		return mEntityClass;
	}

	@Override
	public EntityClass getObject() {
		return mEntityClass;
	}

	@Override
	public String getName() {
		return mEntityClass.getName();
	}

	@Override
	public boolean isBuiltIn() {
		return mEntityClass.isBuiltIn();
	}

	@Override
	public TreePath getTreePath() {
		// The path is built recursively up to the root, so the parent must not be null.
		return mParent.getTreePath().pathByAddingChild(this);
	}

	@Override
	public TreeNode getParent() {
		return mParent;
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		// Any index throws, because the node never has children; getIndex returns -1 for every
		// node to match.
		throw new IndexOutOfBoundsException("A class has no children");
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public int getIndex(TreeNode node) {
		return -1;
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.emptyEnumeration();
	}
}
