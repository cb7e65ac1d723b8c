/*
 * Makes one domain a node of the tree. Its child list is the domain's own class list, and makeNode
 * wraps each class in an FLClassNode. Adding and removing children change that class list through
 * undoable operations recorded in the given CompoundEdit, so the tree and the domain stay in step.
 */
package com.lannetia.app.classes;

import com.lannetia.logicgraph.entityclass.Domain;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.RArrayList;
import com.lorrerel.ui.UndoableTreeNode;

import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.undo.CompoundEdit;

/**
 * A domain in the domain and class tree; its children are the domain's entity classes.
 */
public class FLDomainNode extends UndoableTreeNode<FLClassNode, Domain, EntityClass> implements FLTreeNode<Domain> {
	private final FLRootNode mParent;
	private final Domain mDomain;

	public FLDomainNode(FLRootNode parent, Domain domain) {
		mParent = parent;
		mDomain = domain;
	}

	public Domain getDomain() {
		return mDomain;
	}

	@Override
	protected List<EntityClass> getChildList() {
		return mDomain.classes();
	}

	@Override
	protected FLClassNode makeNode(EntityClass entityClass) {
		return new FLClassNode(this, entityClass);
	}

	/**
	 * The class list is cast to RArrayList to use its undoable add at the given index; a domain
	 * whose list is of any other kind would fail here with a ClassCastException.
	 */
	@Override
	public void addChildNode(FLClassNode childNode, int atIndex, CompoundEdit compoundEdit) {
		((RArrayList<EntityClass>) mDomain.classes()).add(atIndex, childNode.getEntityClass(), compoundEdit);
	}

	@Override
	public void remove(FLClassNode node, CompoundEdit compoundEdit) {
		mDomain.remove(node.getEntityClass(), compoundEdit);
	}

	@Override
	public Domain getObject() {
		return mDomain;
	}

	@Override
	public String getName() {
		return mDomain.getName();
	}

	@Override
	public boolean isBuiltIn() {
		return mDomain.isBuiltIn();
	}

	@Override
	public TreeNode getParent() {
		return mParent;
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * A domain is never a leaf, so a domain with no classes still shows as a folder that can take
	 * drops.
	 */
	@Override
	public boolean isLeaf() {
		return false;
	}
}
