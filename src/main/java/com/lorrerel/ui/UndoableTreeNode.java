/*
 * Presents a list of model objects, supplied by subclasses through getChildList, as Swing TreeNode
 * children. A child node is created for each object through makeNode on first access and then
 * cached. Child lookup, enumeration and iteration all read the live list, so the node reflects
 * list changes immediately. Adding and removing go through CompoundEdits: the subclass records its
 * changes into the edit, the edit is then ended, and on undo or redo it notifies a
 * DefaultTreeModel of the insertion or removal at its stored index.
 */
package com.lorrerel.ui;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public abstract class UndoableTreeNode<_ChildNode extends TreeNode, X, T> implements SmartTreeNode<X>, Iterable<_ChildNode> {
    /**
     * Cache of created child nodes, keyed by model object. Keys are held weakly and compared with
     * equals, so equal objects share one node. An entry may vanish once its key is no longer
     * reachable elsewhere, and a later lookup then builds a fresh node.
     */
    private Map<T, _ChildNode> mNodeMap = new WeakHashMap<>();

    protected abstract List<T> getChildList();

    /**
     * Returns the cached node for so, or creates one with makeNode and stores it on a miss.
     */
    private _ChildNode extractNode(T so) {
        TreeNode result = mNodeMap.get(so);
        if (result == null) {
            result = makeNode(so);
            mNodeMap.put(so, (_ChildNode) result);
        }
        return (_ChildNode) result;
    }

    public TreeNode getChildAt(int childIndex) {
        return extractNode(getChildList().get(childIndex));
    }

    public int getChildCount() {
        return getChildList().size();
    }

    public Enumeration<_ChildNode> children() {
        return new TransformingEnumeration<T, _ChildNode>(Collections.enumeration(getChildList())) {
            @Override
            protected _ChildNode transform(T t) {
                return UndoableTreeNode.this.extractNode(t);
            }
        };
    }

    public Iterator<_ChildNode> iterator() {
        return new TransformingIterator<T, _ChildNode>(getChildList().iterator()) {
            @Override
            protected _ChildNode transform(T t) {
                return UndoableTreeNode.this.extractNode(t);
            }
        };
    }

    /**
     * tn must be a SmartTreeNode or the cast throws. Its object is searched for in the child list
     * with equals, giving the first match, or -1 when it is absent.
     */
    public int getIndex(TreeNode tn) {
        SmartTreeNode<?> stn = (SmartTreeNode<?>) tn;
        Object o = stn.getObject();
        int result = getChildList().indexOf(o);
        return result;
    }

    protected CompoundEdit makeInsertEdit(int atIndex, DefaultTreeModel treeModel) {
        return new TreeInsertEdit(atIndex, treeModel);
    }

    protected CompoundEdit makeRemoveEdit(int atIndex, DefaultTreeModel treeModel) {
        return new TreeRemoveEdit(atIndex, treeModel);
    }

    protected abstract _ChildNode makeNode(T t);

    public abstract void addChildNode(_ChildNode childNode, int atIndex, CompoundEdit compoundEdit);

    public abstract void remove(_ChildNode node, CompoundEdit compoundEdit);

    /**
     * Creates the insert edit first, lets the subclass perform the insertion and record its
     * sub-edits into that edit, then ends the edit so it can be undone and accepts no more
     * sub-edits. This method itself sends no tree-model event.
     */
    public UndoableEdit addChildNode(T t, int atIndex, DefaultTreeModel treeModel) {
        CompoundEdit result = makeInsertEdit(atIndex, treeModel);
        _ChildNode childNode = extractNode(t);
        addChildNode(childNode, atIndex, result);
        result.end();
        return result;
    }

    /**
     * The index is taken before removal because getIndex can no longer find the child afterwards.
     * The edit keeps it for its undo and redo notifications.
     */
    public UndoableEdit removeChildNode(_ChildNode childNode, DefaultTreeModel treeModel) {
        CompoundEdit result = makeRemoveEdit(getIndex(childNode), treeModel);
        remove(childNode, result);
        result.end();
        return result;
    }

    public TreePath getTreePath() {
        return new TreePath(getPath());
    }

    public TreeNode[] getPath() {
        return getPathToRoot(this, 0);
    }

    // Walks up to the root, then fills the array on the way back, root first.
    protected TreeNode[] getPathToRoot(TreeNode aNode, int depth) {
        // For a node with parent P under root R, the recursion reaches null at depth 3 and
        // allocates three slots. It then fills R at 3-3=0, P at 3-2=1 and the node at 3-1=2. A
        // null starting node yields null.
        TreeNode[] result = null;

        if (aNode == null) {
            if (depth == 0) {
                result = null;
            } else {
                result = new TreeNode[depth];
            }
        } else {
            depth++;
            result = getPathToRoot(aNode.getParent(), depth);
            result[result.length - depth] = aNode;
        }
        return result;
    }

    /**
     * Undo removes the inserted child and redo inserts it again at the same index, each followed
     * by the matching DefaultTreeModel event for this node.
     */
    protected class TreeInsertEdit extends CompoundEdit {
        private int mIndex;
        private DefaultTreeModel mModel;

        public TreeInsertEdit(int atIndex, DefaultTreeModel model) {
            mIndex = atIndex;
            mModel = model;
        }

        public void undo() throws CannotUndoException {
            // The node is fetched before undoing, while its object is still at mIndex;
            // nodesWereRemoved needs it and it cannot be looked up afterwards.
            TreeNode node = extractNode(getChildList().get(mIndex));
            super.undo();
            mModel.nodesWereRemoved(UndoableTreeNode.this, new int[]{mIndex}, new TreeNode[]{node});
        }

        public void redo() throws CannotRedoException {
            // After redo the child is back at mIndex, so only its index is reported.
            super.redo();
            mModel.nodesWereInserted(UndoableTreeNode.this, new int[]{mIndex});
        }
    }

    /**
     * Inverse of TreeInsertEdit: undo restores the child and reports an insertion, and redo
     * removes it again and reports the removal.
     */
    protected class TreeRemoveEdit extends CompoundEdit {
        int mIndex;
        DefaultTreeModel mTreeModel;

        public TreeRemoveEdit(int atIndex, DefaultTreeModel treeModel) {
            mIndex = atIndex;
            mTreeModel = treeModel;
        }

        public void undo() throws CannotUndoException {
            super.undo();
            mTreeModel.nodesWereInserted(UndoableTreeNode.this, new int[]{mIndex});
        }

        public void redo() throws CannotRedoException {
            // Captured before redo removes the object from the list, for the same reason as in
            // TreeInsertEdit.undo.
            TreeNode[] nodes = new TreeNode[]{extractNode(getChildList().get(mIndex))};
            super.redo();
            mTreeModel.nodesWereRemoved(UndoableTreeNode.this, new int[]{mIndex},
                    nodes);
        }
    }

    /**
     * Wraps a child-list iterator and maps each element to its node only when it is read. remove
     * deletes from the underlying list directly, without an undoable edit or a tree-model event.
     */
    private abstract class TransformingIterator<TX, TXChild> implements Iterator<TXChild> {
        Iterator<TX> mMaster;

        TransformingIterator(Iterator<TX> master) {
            mMaster = master;
        }

        public boolean hasNext() {
            return mMaster.hasNext();
        }

        public TXChild next() {
            TXChild r;
            TX t = mMaster.next();
            r = transform(t);
            return r;
        }

        protected abstract TXChild transform(TX t);

        public void remove() {
            mMaster.remove();
        }
    }

    /**
     * Enumeration counterpart used by children(); it maps elements to nodes only as they are read.
     */
    private abstract class TransformingEnumeration<TT, TChild> implements Enumeration<TChild>{
        private Enumeration<TT> mMaster;

        TransformingEnumeration(Enumeration<TT> master) {
            mMaster = master;
        }

        public boolean hasMoreElements() {
            return mMaster.hasMoreElements();
        }

        public TChild nextElement() {
            TChild r;
            TT t = mMaster.nextElement();
            r = transform(t);
            return r;
        }

        protected abstract TChild transform(TT t);
    }
}
