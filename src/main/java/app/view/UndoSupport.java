/*
 * Records graph changes as undoable edits on a bounded stack and offers Swing undo and redo
 * actions whose enabled state follows that stack. Graph events come in through dispatchEvent,
 * which turns each handled event type into a small edit object. Realizer changes come in through
 * onNodesChanged and onEdgesChanged, which keep copies of the realizers. addEdit pushes an edit at
 * once, or queues it in pendingEdits while a batch is open; endCompound later folds the queue into
 * one entry. While undo or redo runs, undoingDepth stays raised, so graph changes caused by the
 * replay are not recorded as new edits.
 */
package app.view;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import app.graph.model.BendCursor;
import app.graph.model.BoundedStack;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Edit;
import app.graph.model.EventSink;
import app.graph.model.Graph2;
import app.graph.model.GraphEvent;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

public class UndoSupport implements EventSink,
		RealizedGraph.GraphListener {
	/**
	 * When true, realizer changes are recorded as one edit per node or edge instead of one
	 * HashEdit covering the whole cursor.
	 */
	private boolean separateEdits;

	public UndoSupport() {
		separateEdits = false;
		pendingEdits = new DoublyLinkedList();
		undoStack = new EditStack();
		undoAction = new UndoAction(this);
		redoAction = new RedoAction(this);
		listeners = new ArrayList();
	}

	public boolean isKeepSelection() {
		return keepSelection;
	}

	public void setKeepSelection(boolean flag) {
		keepSelection = flag;
	}

	public void setSeparateEdits(boolean flag) {
		separateEdits = flag;
	}

	public boolean isSeparateEdits() {
		return separateEdits;
	}

	public boolean canUndo() {
		return undoStack.canUndo();
	}

	public boolean canRedo() {
		return undoStack.canRedo();
	}

	/**
	 * Drops the edit when the limit is below 1, or while undo or redo is replaying an edit.
	 * Outside a batch it is pushed, listeners are told and the actions are refreshed. Inside a
	 * batch it only waits in pendingEdits until the outermost end event.
	 */
	public void addEdit(Edit edit) {
		if (getLimit() < 1) {
			return;
		}
		if (undoingDepth != 0) 
			return;
		if (postEventDepth == 0) {
			undoStack.add(edit);
			fireEdit(edit);
			updateActions();
		} else {
			pendingEdits.add(edit);
		}
	}

	public void setLimit(int i) {
		undoStack.setLimit(i);
		updateActions();
	}

	/**
	 * Sets the bound to zero and then back to its earlier value, so the stack applies both limits
	 * in turn. The actions are refreshed afterwards because canUndo and canRedo may have changed.
	 */
	public void reapplyLimit() {
		int i = undoStack.getLimit();
		undoStack.setLimit(0);
		undoStack.setLimit(i);
		updateActions();
	}

	public int getLimit() {
		return undoStack.getLimit();
	}

	/**
	 * Closes any open batch first, so queued edits become a stack entry before one is popped. The
	 * raised undoingDepth makes addEdit ignore the graph events the replay sends.
	 */
	public void undo() {
		closeCompound();
		undoingDepth++;
		undoStack.undo();
		undoingDepth--;
		updateActions();
	}

	public void redo() {
		closeCompound();
		undoingDepth++;
		undoStack.redo();
		undoingDepth--;
		updateActions();
	}

	/**
	 * Forcing the depth to zero means an unmatched start event cannot keep later edits queued.
	 * Passing null means no opening and closing edits are wrapped around the queue.
	 */
	protected void closeCompound() {
		postEventDepth = 0;
		endCompound(null);
		updateActions();
	}

	public Object peekUndo() {
		return undoStack.peek();
	}

	public boolean containsEdit(Object obj) {
		return undoStack.contains(obj);
	}

	public boolean isUndoing() {
		return undoingDepth > 0;
	}

	/**
	 * Each handled type builds one edit class; other types are ignored. The event object is cast
	 * to Node2, Edge2 or NodeList2 according to the type, so an object of another kind throws
	 * ClassCastException.
	 */
	public void dispatchEvent(GraphEvent event) {
		if (getLimit() < 1) {
			return;
		}
		switch (event.getType()) {
		default:
			break;

		case 6:
			addEdit(new ColumnInsertEdit(event.getGraph(),
					(Node2) event.getObject()));
			break;

		case 1:
			addEdit(new RowInsertEdit(event.getGraph(),
					(Edge2) event.getObject()));
			break;

		case 5:
			addEdit(new RowRemoveEdit(event.getGraph(),
					(Edge2) event.getObject()));
			break;

		case 3:
			addEdit(new ColumnRemoveEdit(event.getGraph(),
					(Node2) event.getObject()));
			break;

		case 8:
			addEdit(new CellEdit(event.getGraph(),
					(Edge2) event.getObject()));
			break;

		case 0:
			addEdit(new ColumnSetEdit(event.getGraph(),
					(Node2) event.getObject()));
			break;

		case 7:
			addEdit(new ValueEdit(event.getGraph(),
					(Edge2) event.getObject()));
			break;

		case 11:
			addEdit(new ListEdit(event.getGraph(),
					(NodeList2) event.getObject()));
			break;

		// start of a batch: edits are collected until the matching end event
		case 12:
			postEventDepth++;
			break;

		// end of a batch: the outermost end combines the collected edits
		case 13:
			// Trace start, start, end, end: the depth goes 1, 2, 1, 0, and only the last end folds
			// the queue. One end too many leaves the depth at -1 and throws.
			postEventDepth--;
			if (postEventDepth == 0) {
				endCompound(event.getGraph());
				break;
			}
			if (postEventDepth < 0) {
				throw new IllegalStateException("Too many POST_EVENTs!");
			}
			break;
		}
	}

	public Action getUndoAction() {
		return undoAction;
	}

	public Action getRedoAction() {
		return redoAction;
	}

	public void addListener(EditListener edit) {
		listeners.add(edit);
	}

	public void removeListener(EditListener edit) {
		listeners.remove(edit);
	}

	/**
	 * Called only for edits that reach the stack, never for edits still waiting in pendingEdits.
	 */
	protected void fireEdit(Edit edit) {
		for (int i = 0; i < listeners.size(); i++) {
			((EditListener) listeners.get(i)).editPerformed(edit);
		}

	}

	private void updateActions() {
		undoAction.setEnabled(canUndo());
		redoAction.setEnabled(canRedo());
	}

	/**
	 * One queued edit is pushed as it is. With several, a non-null graph adds an OpeningEdit and a
	 * ClosingEdit, so three queued edits become a compound of five. The compound keeps the list
	 * itself, so a fresh list replaces it. An empty queue pushes nothing.
	 */
	private void endCompound(Graph2 graph) {
		Edit edit = null;
		if (pendingEdits.size() == 1) {
			edit = (Edit) pendingEdits.removeFirst();
		} else if (pendingEdits.size() > 1) {
			if (graph != null) {
				pendingEdits.addFirst(new OpeningEdit(graph));
				pendingEdits.addLast(new ClosingEdit(graph));
			}
			edit = new CompoundEdit2(pendingEdits);
			pendingEdits = new DoublyLinkedList();
		} else if (pendingEdits.size() == 0) {
			return;
		}
		undoStack.add(edit);
		fireEdit(edit);
		updateActions();
	}

	/**
	 * Does nothing while no host is set.
	 */
	private void refreshHost() {
		if (host != null)
			host.getGraph().updateAllViews();
	}

	public void setHost(MouseTool controller) {
		host = controller;
	}

	public MouseTool getHost() {
		return host;
	}

	/**
	 * Without separateEdits, the HashEdit constructor walks the cursor and leaves it at its end.
	 * With separateEdits, each node keeps its current realizer as "before" and gets a copy
	 * installed. Later changes then act on the copy while the saved realizer stays as it was.
	 */
	public void onNodesChanged(RealizedGraph pg, NodeCursor nc) {
		if (getLimit() == 0)
			return;
		if (!separateEdits) {
			// One edit snapshots copies of every realizer under the cursor; the edit's flag is
			// taken from keepSelection.
			addEdit(new HashEdit(pg, nc, null, keepSelection));
			return;
		}
		if (!nc.ok())
			return;
		Node2 first = nc.node();
		do {
			if (!nc.ok())
				break;
			Node2 node = nc.node();
			Figure figure = pg.getNodeRealizer(nc.node());
			Figure figure1 = figure.copy();
			pg.setNodeRealizer(node, figure1);
			addEdit(new ColumnEdit(figure, figure1, keepSelection));
			nc.next();
		} while (true);
		// move the cursor back to the element it started on
		for (nc.reset(); nc.ok() && nc.current() != first; nc.next());
	}

	/**
	 * Same steps as onNodesChanged, applied to edge realizers, and the cursor is rewound to the
	 * edge it started on.
	 */
	public void onEdgesChanged(RealizedGraph pg, EdgeCursor ec) {
		if (getLimit() == 0)
			return;
		if (!separateEdits) {
			addEdit(new HashEdit(pg, null, ec, keepSelection));
			return;
		}
		if (!ec.ok())
			return;
		Edge2 first = ec.edge();
		do {
			if (!ec.ok())
				break;
			Edge2 edge = ec.edge();
			ShapeBase shapebase = pg.getEdgeRealizer(ec.edge());
			ShapeBase shapebase1 = shapebase.copy();
			pg.setEdgeRealizer(edge, shapebase1);
			addEdit(new RowEdit(shapebase, shapebase1, keepSelection));
			ec.next();
		} while (true);
		// move the cursor back to the element it started on
		for (ec.reset(); ec.ok() && ec.current() != first; ec.next());
	}

	private Action undoAction;
	private Action redoAction;
	private List listeners;
	private EditStack undoStack;
	private DoublyLinkedList pendingEdits;
	/**
	 * Nesting depth of open batches; above zero, addEdit queues instead of pushing.
	 */
	private int postEventDepth;
	/**
	 * Counts running undo or redo calls; addEdit ignores edits while it is non-zero.
	 */
	private int undoingDepth;
	private boolean keepSelection = true;
	private MouseTool host;

	/**
	 * Thin wrapper over BoundedStack with a starting limit of 40. undo and redo pop an edit and
	 * apply it, and do nothing when the pop returns null.
	 */
	static class EditStack {

		public void setLimit(int i) {
			stack.setLimit(i);
		}

		public int getLimit() {
			return stack.getLimit();
		}

		public void add(Edit edit) {
			stack.add(edit);
		}

		public boolean canUndo() {
			return stack.canUndo();
		}

		public boolean canRedo() {
			return stack.canRedo();
		}

		public void undo() {
			Edit edit = (Edit) stack.popUndo();
			if (edit != null) {
				edit.undo();
			}
		}

		public void redo() {
			Edit edit = (Edit) stack.popRedo();
			if (edit != null) {
				edit.redo();
			}
		}

		public Object peek() {
			return stack.peek();
		}

		public boolean contains(Object obj) {
			return stack.contains(obj);
		}

		BoundedStack stack;

		public EditStack() {
			stack = new BoundedStack();
			stack.setLimit(40);
		}
	}

	/**
	 * Swaps an edge between two realizer objects. The edge is read from the realizer that is
	 * installed now, after for undo and before for redo. With keepSelection, the selection state
	 * of the outgoing realizer is copied to the incoming one, so undo leaves what is selected
	 * unchanged.
	 */
	private static class RowEdit extends BaseEdit {

		public void undo() {
			Edge2 edge = after.getEdge();
			RealizedGraph pg = (RealizedGraph) edge.getGraph();
			if (keepSelection)
				before.setSelected(after.isSelected());
			pg.setEdgeRealizer(edge, before);
		}

		public void redo() {
			Edge2 edge = before.getEdge();
			RealizedGraph pg = (RealizedGraph) edge.getGraph();
			if (keepSelection)
				after.setSelected(before.isSelected());
			pg.setEdgeRealizer(edge, after);
		}

		ShapeBase before;
		ShapeBase after;
		private boolean keepSelection;

		RowEdit(ShapeBase shapebase, ShapeBase shapebase1, boolean flag) {
			keepSelection = flag;
			before = shapebase;
			after = shapebase1;
		}
	}

	/**
	 * Node counterpart of RowEdit: same swap and selection handling, applied to node realizers.
	 */
	private static class ColumnEdit extends BaseEdit {

		public void undo() {
			Node2 node = after.getNode();
			RealizedGraph pg = (RealizedGraph) node.getGraph();
			if (keepSelection)
				before.setSelected(after.isSelected());
			pg.setNodeRealizer(node, before);
		}

		public void redo() {
			Node2 node = before.getNode();
			RealizedGraph pg = (RealizedGraph) node.getGraph();
			if (keepSelection)
				after.setSelected(before.isSelected());
			pg.setNodeRealizer(node, after);
		}

		Figure before;
		Figure after;
		private boolean keepSelection;

		ColumnEdit(Figure figure, Figure figure1, boolean flag) {
			keepSelection = flag;
			before = figure;
			after = figure1;
		}
	}

	/**
	 * Starts disabled. updateActions enables it once the stack can redo, and each redo refreshes
	 * the host's views.
	 */
	private static final class RedoAction extends AbstractAction {

		public void actionPerformed(ActionEvent actionevent) {
			owner.redo();
			owner.refreshHost();
		}

		private final UndoSupport owner;

		RedoAction(UndoSupport undoSupport) {
			super("Redo");
			owner = undoSupport;
			setEnabled(false);
		}
	}

	/**
	 * Mirror of RedoAction for undo.
	 */
	private static final class UndoAction extends AbstractAction {

		public void actionPerformed(ActionEvent actionevent) {
			owner.undo();
			owner.refreshHost();
		}

		private final UndoSupport owner;

		UndoAction(UndoSupport undoSupport) {
			super("Undo");
			owner = undoSupport;
			setEnabled(false);
		}
	}

	/**
	 * Undo puts the removed node back and redo removes it again; ColumnInsertEdit below does the
	 * reverse.
	 */
	private static class ColumnRemoveEdit extends BaseEdit {

		public void undo() {
			target.insertNode(key);
		}

		public void redo() {
			target.removeNode(key);
		}

		Graph2 target;
		Node2 key;

		ColumnRemoveEdit(Graph2 graph, Node2 node) {
			key = node;
			target = graph;
		}
	}

	private static class ColumnInsertEdit extends BaseEdit {

		public void undo() {
			target.removeNode(key);
		}

		public void redo() {
			target.insertNode(key);
		}

		Graph2 target;
		Node2 key;

		ColumnInsertEdit(Graph2 graph, Node2 node) {
			key = node;
			target = graph;
		}
	}

	private static class ColumnSetEdit extends BaseEdit {
		public void undo() {
			target.removeNode(key);
		}

		public void redo() {
			target.insertNode(key);
		}

		Graph2 target;
		Node2 key;

		ColumnSetEdit(Graph2 graph, Node2 node) {
			key = node;
			target = graph;
		}
	}

	/**
	 * originals holds copies of the realizers made at construction, keyed by node or edge. Each
	 * undo saves the currently installed realizer into snapshot and installs the original. redo
	 * reads snapshot, so it follows an undo, and it reinstalls what that undo replaced. The
	 * selection is carried over as in RowEdit.
	 */
	private static class HashEdit extends BaseEdit {

		public void undo() {
			if (snapshot == null)
				snapshot = new Hashtable(originals.size());
			Enumeration enumeration = originals.keys();
			do {
				if (!enumeration.hasMoreElements())
					break;
				Object obj = enumeration.nextElement();
				if (obj instanceof Node2) {
					Figure figure = target.getNodeRealizer((Node2) obj);
					snapshot.put(obj, figure);
					Figure figure1 = (Figure) originals.get(obj);
					if (keepSelection)
						figure1.setSelected(figure.isSelected());
					target.setNodeRealizer((Node2) obj, figure1);
				} else if (obj instanceof Edge2) {
					ShapeBase shapebase = target
							.getEdgeRealizer((Edge2) obj);
					snapshot.put(obj, shapebase);
					ShapeBase shapebase1 = (ShapeBase) originals.get(obj);
					if (keepSelection)
						shapebase1.setSelected(shapebase.isSelected());
					target.setEdgeRealizer((Edge2) obj, shapebase1);
				}
			} while (true);
		}

		public void redo() {
			Enumeration enumeration = snapshot.keys();
			do {
				if (!enumeration.hasMoreElements())
					break;
				Object obj = enumeration.nextElement();
				if (obj instanceof Node2) {
					Figure pn = target.getNodeRealizer((Node2) obj);
					Figure pn1 = (Figure) snapshot.get(obj);
					if (keepSelection)
						pn1.setSelected(pn.isSelected());
					target.setNodeRealizer((Node2) obj, pn1);
				} else if (obj instanceof Edge2) {
					ShapeBase shapebase = target
							.getEdgeRealizer((Edge2) obj);
					ShapeBase shapebase1 = (ShapeBase) snapshot
							.get(obj);
					if (keepSelection)
						shapebase1.setSelected(shapebase.isSelected());
					target.setEdgeRealizer((Edge2) obj, shapebase1);
				}
			} while (true);
		}

		Hashtable originals;
		Hashtable snapshot;
		RealizedGraph target;
		private boolean keepSelection;

		HashEdit(RealizedGraph pg, NodeCursor nc, EdgeCursor ec, boolean flag) {
			int i = 0;
			int j = 0;
			keepSelection = flag;
			target = pg;
			if (nc != null)
				i = nc.size();
			if (ec != null)
				j = ec.size();
			// Capacity is twice the element count; for example, 3 nodes and 2 edges give 10.
			originals = new Hashtable(2 * (i + j));
			// These loops advance the cursors to their end and do not rewind them.
			if (nc != null)
				for (; nc.ok(); nc.next())
					originals.put(nc.current(), 
							pg.getNodeRealizer(nc
									.node()).copy());

			if (ec != null)
				for (; ec.ok(); ec.next())
					originals.put(ec.current(), 
							pg.getEdgeRealizer(ec
									.edge()).copy());

		}
	}

	/**
	 * Undo removes the edge and redo inserts it again.
	 */
	private static class ValueEdit extends BaseEdit {

		public void undo() {
			target.removeEdge(handle);
		}

		public void redo() {
			target.insertEdge(handle);
		}

		Graph2 target;
		Edge2 handle;

		ValueEdit(Graph2 graph, Edge2 edge) {
			handle = edge;
			target = graph;
		}
	}

	private static class RowRemoveEdit extends BaseEdit {

		public void undo() {
			target.insertEdge(handle);
		}

		public void redo() {
			target.removeEdge(handle);
		}

		Graph2 target;
		Edge2 handle;

		RowRemoveEdit(Graph2 graph, Edge2 edge) {
			handle = edge;
			target = graph;
		}
	}

	private static class RowInsertEdit extends BaseEdit {

		public void undo() {
			target.removeEdge(handle);
		}

		public void redo() {
			target.insertEdge(handle);
		}

		Graph2 target;
		Edge2 handle;

		RowInsertEdit(Graph2 graph, Edge2 edge) {
			handle = edge;
			target = graph;
		}
	}

	/**
	 * Reversing an edge is its own inverse, so undo and redo make the same call.
	 */
	private static class ReferenceEdit extends BaseEdit {

		public void undo() {
			target.reverseEdge(handle);
		}

		public void redo() {
			target.reverseEdge(handle);
		}

		Graph2 target;
		Edge2 handle;

		ReferenceEdit(Graph2 graph, Edge2 edge) {
			handle = edge;
			target = graph;
		}
	}

	/**
	 * Holds the ends to switch back to. Each call reconnects the edge to them and saves the ends
	 * it replaced, so one swap serves both directions. Example: recorded as a->b and later changed
	 * to c->d, undo restores a->b and saves c, d; redo then restores c->d.
	 */
	private static class CellEdit extends BaseEdit {

		public void undo() {
			Node2 node = handle.source();
			Node2 node1 = handle.target();
			target.reconnectEdgeEnds(handle, before, after);
			before = node;
			after = node1;
		}

		public void redo() {
			undo();
		}

		Graph2 target;
		Edge2 handle;
		Node2 before;
		Node2 after;

		CellEdit(Graph2 graph, Edge2 edge) {
			target = graph;
			handle = edge;
			before = edge.source();
			after = edge.target();
		}
	}

	/**
	 * Each call moves the nodes into target and saves the graph they came from, taken from the
	 * last node, so the next call moves them back. An empty list is left alone.
	 */
	private static class ListEdit extends BaseEdit {

		public void undo() {
			if (nodes.size() > 0) {
				Node2 node = nodes.last();

				Graph2 graph = node.getGraph();

				graph.moveNodesTo(nodes, target);
				target = graph;
			}
		}

		public void redo() {
			undo();
		}

		NodeList2 nodes;
		Graph2 target;

		ListEdit(Graph2 graph, NodeList2 nodelist2) {
			target = graph;
			nodes = nodelist2;
		}
	}

	/**
	 * Shared base whose release holds nothing to free.
	 */
	static abstract class BaseEdit implements Edit {

		public void release() {
		}
	}

	private static class CompoundEdit2 extends BaseEdit {

		// undoes the contained edits from last to first
		public void undo() {
			BendCursor bendcursor = edits.cursor();
			bendcursor.toLast();
			while (bendcursor.ok()) {
				((Edit) bendcursor.current()).undo();
				bendcursor.prev();
			}

		}

		/**
		 * Replays the contained edits in their recorded order, the reverse of undo.
		 */
		public void redo() {
			BendCursor bendcursor = edits.cursor();
			while (bendcursor.ok()) {
				((Edit) bendcursor.current()).redo();
				bendcursor.next();
			}

		}

		DoublyLinkedList edits;

		CompoundEdit2(DoublyLinkedList doublylinkedlist) {
			edits = doublylinkedlist;
		}
	}

	/**
	 * In a compound, undo runs this edit last, so it ends the update; redo runs it first, so it
	 * begins one.
	 */
	private static class OpeningEdit extends BaseEdit {

		public void undo() {
			target.endUpdate();
		}

		public void redo() {
			target.beginUpdate();
		}

		private Graph2 target;

		OpeningEdit(Graph2 graph) {
			target = graph;
		}
	}

	/**
	 * Mirror of OpeningEdit: undo runs it first and begins the update, redo runs it last and ends
	 * it.
	 */
	private static class ClosingEdit extends BaseEdit {

		public void undo() {
			target.beginUpdate();
		}

		public void redo() {
			target.endUpdate();
		}

		private Graph2 target;

		ClosingEdit(Graph2 graph) {
			target = graph;
		}
	}

	/**
	 * Receives each edit pushed onto the stack, whether single or compound.
	 */
	static public interface EditListener {

		public abstract void editPerformed(Edit edit);
	}
}
