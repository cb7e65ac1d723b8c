/*
 * Serves as the tree's root and stands for the document; its children are the domain manager's
 * visible domains. Adding and removing children insert into or remove from the domain manager.
 * Hiding and showing move a domain out of or back into the visible list without removing it from
 * the document. Each returns one ended CompoundEdit that holds both the tree-model change and the
 * manager's change.
 */
package com.lannetia.app.classes;

import com.lannetia.app.FLDocument;
import com.lannetia.logicgraph.entityclass.Domain;
import com.lorrerel.ui.UndoableTreeNode;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * The root of the domain and class tree: the document, whose children are its visible domains.
 */
public class FLRootNode extends UndoableTreeNode<FLDomainNode, FLDocument, Domain> implements FLTreeNode<FLDocument> {
	private final FLDocument mDocument;

	public FLRootNode(FLDocument document) {
		mDocument = document;
	}

	@Override
	protected List<Domain> getChildList() {
		return mDocument.getDomainManager().visibleDomains();
	}

	@Override
	protected FLDomainNode makeNode(Domain domain) {
		return new FLDomainNode(this, domain);
	}

	@Override
	public void addChildNode(FLDomainNode childNode, int atIndex, CompoundEdit compoundEdit) {
		mDocument.getDomainManager().insert(atIndex, childNode.getDomain(), compoundEdit);
	}

	@Override
	public void remove(FLDomainNode node, CompoundEdit compoundEdit) {
		mDocument.getDomainManager().remove(node.getDomain(), compoundEdit);
	}

	/** Hides the domain: it leaves the tree but stays in the document. */
	public UndoableEdit hideChildNode(FLDomainNode node, DefaultTreeModel treeModel) {
		// The index is read while the domain is still visible, before hide changes the manager's
		// lists.
		CompoundEdit result = makeRemoveEdit(getIndex(node), treeModel);
		mDocument.getDomainManager().hide(node.getDomain(), result);
		// The edit is ended before it is returned, so the caller can register it as a single undo
		// step.
		result.end();
		return result;
	}

	/** Shows a hidden domain again at the given place among the visible ones. */
	public UndoableEdit showChildNode(Domain domain, int atIndex, DefaultTreeModel treeModel) {
		// atIndex counts among the visible domains only.
		CompoundEdit result = makeInsertEdit(atIndex, treeModel);
		mDocument.getDomainManager().show(domain, atIndex, result);
		result.end();
		return result;
	}

	@Override
	public FLDocument getObject() {
		return mDocument;
	}

	@Override
	public String getName() {
		// The root shows the document's title as its name.
		return mDocument.getTitle();
	}

	@Override
	public boolean isBuiltIn() {
		return false;
	}

	@Override
	public TreeNode getParent() {
		// A null parent marks this node as the root.
		return null;
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}
}
