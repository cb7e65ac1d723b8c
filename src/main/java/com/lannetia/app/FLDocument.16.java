package com.lannetia.app;
import com.lorrerel.RKey;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GraphUtils;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.undo.SmartNamedCompoundEdit;
import com.lannetia.app.scripting.ScriptingManager;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.logicgraph.InvalidJunctorException;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import org.jetbrains.annotations.Nullable;

// This file shows one part of the FLDocument class. This part handles edge direction swaps,
// hoisting, selection transfer, coalesced undo, display locking, closing, and element matching.
// Members this part uses that are declared elsewhere in the class:
//   private LogicGraph.AttributeFilter duplicateFilter
//   public FLDocumentController myDocumentController()
//   public UUID getInstanceUUID()
//   public DecisionGraph graph()
//   public CanvasComponent getCanvasComponent()
//   public FLDocument getDocument()
//   public boolean isDisplayLocked()
//   public void prepareForLayout()
//   public void setNeedsLayout(boolean z, Set<EID> selectionAfterLayout)
//   public void setNeedsLayout(boolean z)
//   public void updateAll()
//   public void addUndoableEdit(UndoableEdit edit)
//   public void addUndoableEdit(Object o, UndoableEdit edit)
//   public boolean isEdge(RKey key)
//   public boolean isBackEdge(RKey key)
//   public boolean isGroup(RKey key)
//   public boolean isEntity(RKey key)
//   public boolean isJunctor(RKey key)
//   public Set<EID> selection()
//   public boolean hasSelection()
//   public void clearSelection()
//   public void selectAll()
//   private void setIncrementalAddedRemoved(Set<EID> incrementalAdded, Set<EID> incrementalRemoved)
//   public boolean vertexDescendsFromGroup(EID eid, EID eid1) throws GroupRequiredException
//   public boolean isCollapsed(EID eid)
//   public DocumentEdit makeDocumentEdit(String s)
//   public String noteForElement(EID eid, boolean z)
//   public void setNoteForElement(String s, EID eid)
//   public boolean canElementHaveTitle(EID eid)
//   public String titleForElement(EID eid)
//   public void setTitleForElement(String s, EID eid)
//   public boolean canElementHaveEditableAnnotation(RKey key)
//   public boolean canElementPartHaveEditableAnnotation(RKey key)
//   public EntityClass getEntityClass(EID eid)
//   public Set<EID> createCopysetFromSelection(boolean z)
//   public class DocumentEdit extends SmartNamedCompoundEdit
public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	private DecisionGraph graph;
	private DomainManager domainManager;
	private Set<EID> selection;
	private Set<EID> selectionAfterLayout;
	boolean needsLayout;
	boolean layoutShouldAnimate;
	Vector<UndoableEdit> pendingUndoableEdits;
	private boolean hoistingInProgress;
	private ResourceBundle bndl = FLRes.r.getBundle();
	private EntityClass defaultEntityClass;
	private boolean displayLocked;
	private boolean deferredUpdate;
	private boolean deferredOperate;
	private boolean hasDeferredOperate;
	private boolean inScriptedOperate;

	private class HoistEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private EID oldEID;
		private EID newEID;

		public HoistEdit(EID oldEID, EID newEID) {
			this.oldEID = oldEID;
			this.newEID = newEID;
		}

		public String getPresentationName() {
			return bndl.getString(newEID != null ? "fl.command.hoist.group" : "fl.command.unhoist");
		}

		public void undo() throws CannotUndoException {
			super.undo();
			changeHoistKey(oldEID);
			// The flag is set before requesting layout, so the layout that follows is treated as a
			// hoist change.
			hoistingInProgress = true;
			setNeedsLayout(true);
		}

		public void redo() throws CannotRedoException {
			super.redo();
			changeHoistKey(newEID);
			hoistingInProgress = true;
			setNeedsLayout(true);
		}
	}

	private class ElementsChangedPostOp implements Runnable {
		Set<EID> addedIDs, removedIDs;
		boolean willUndo = false;

		ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs) {
			this.addedIDs = addedIDs;
			this.removedIDs = removedIDs;
		}

		public void run() {
			// The first run reports added and removed as given. Each later run swaps them, so
			// alternate runs describe undo and redo. The notification payload is that pair, added
			// first.
			Set[] flipFlop = new Set[] {
							willUndo ? removedIDs : addedIDs,
							willUndo ? addedIDs : removedIDs };
			setIncrementalAddedRemoved(flipFlop[0], flipFlop[1]);
			willUndo = !willUndo;
			NotificationCenter.defaultCenter().postNotification(
							new Notification("ELEMENTS_CHANGED", FLDocument.this, flipFlop));
		}
	}

	private void swapEdges(Edge edge1, Edge edge2) {
		DocumentEdit de = makeDocumentEdit(bndl.getString("fl.swap.elements"));
		graph.swapEdges(edge1, edge2, de);
		performOperate(de);
		de.end();
		addUndoableEdit(de);
		setNeedsLayout(true);
	}

	public void swapSelectedForwardAndBackEdges() {
		if (selection.size() != 2) {
			return;
		}
		Set<EID> affectedEIDs = new HashSet<EID>(selection);
		Iterator<EID> sIter = affectedEIDs.iterator();
		EID eid1 = sIter.next();
		EID eid2 = sIter.next();
		if (!isEdge(eid1) || !isEdge(eid2)) {
			return;
		}
		boolean isBack1 = isBackEdge(eid1);
		boolean isBack2 = isBackEdge(eid2);
		// Exactly one of the two edges must be a back edge; two forward or two back edges have
		// nothing to swap.
		if (!(isBack1 ^ isBack2)) {
			myDocumentController().setWarning("fl.warning.edges.same.kind");
			return;
		}
		Edge edge1 = graph.edgeForEID(eid1);
		Edge edge2 = graph.edgeForEID(eid2);
		// Temporarily flip both edges to validate the swap, then restore them
		graph.setBackEdge(edge1, !isBack1, null);
		graph.setBackEdge(edge2, !isBack2, null);
		boolean wouldCreateCycle = false;
		boolean wouldCreateParallel = false;
		boolean invalidJunctor = false;
		try {
			graph.validAlteredEdge(isBack1 ? edge1 : edge2);
		} catch (WouldCreateCycleException e) {
			wouldCreateCycle = true;
		} catch (WouldCreateParallelEdgeException e1) {
			wouldCreateParallel = true;
		} catch (InvalidJunctorException e2) {
			invalidJunctor = true;
		}
		graph.setBackEdge(edge1, isBack1, null);
		graph.setBackEdge(edge2, isBack2, null);
		if (wouldCreateCycle) {
			myDocumentController().setWarning("fl.warning.cycles");
			return;
		}
		if (wouldCreateParallel) {
			myDocumentController().setWarning("fl.warning.parallel.edges");
			return;
		}
		if (invalidJunctor) {
			myDocumentController().setWarning("fl.warning.bad.junctor");
			return;
		}
		DocumentEdit de = makeDocumentEdit(bndl.getString("fl.swap.edges"));
		// The set is reused. From here it holds edge1 plus whatever changeEdge adds, and that
		// becomes the selection after layout.
		affectedEIDs.clear();
		graph.setBackEdge(edge1, !isBack1, de);
		if (isBack1) {
			graph.setForwardOperator(edge1, null, de);
			graph.setReverseOperator(edge1, null, de);
			graph.setConfidence(edge1, null, de);
		} else {
			graph.setForwardOperator(edge1, graph.operatorFamily().forwardEdgeOperator(), de);
			graph.setReverseOperator(edge1, graph.operatorFamily().reverseEdgeOperator(), de);
		}
		affectedEIDs.add(edge1.eid());
		graph.changeEdge(edge1, !isBack1, affectedEIDs, de);
		graph.changeEdge(edge2, !isBack2, affectedEIDs, de);
		performOperate(de);
		de.end();
		addUndoableEdit(de);
		setNeedsLayout(true, affectedEIDs);
	}

	private boolean wouldCreateForwardCycleOrParallel(Edge forwardEdge) {
		// Scripted operations examine the filtered view of the graph.
		boolean filtered = isScriptedOperate();
		Vertex theSource = graph.source(forwardEdge, filtered);
		Vertex theTarget = graph.target(forwardEdge, filtered);
		// Parallel check: another forward edge already runs from the same source to the same
		// target.
		for (Edge edge : graph.outEdges(theSource, filtered)) {
			if (edge != forwardEdge && !graph.isBackEdge(edge) && graph.target(edge, filtered)
							.equals(theTarget)) {
				return true;
			}
		}
		// Breadth-first search along forward edges from the target back to the source
		Set<Vertex> visited = new HashSet<Vertex>();
		Deque<Vertex> queue = new ArrayDeque<Vertex>();
		queue.add(theTarget);
		visited.add(theTarget);
		while (!queue.isEmpty()) {
			Vertex next = queue.poll();
			for (Edge edge : graph.outEdges(next, filtered)) {
				if (!graph.isBackEdge(edge)) {
					Vertex target = graph.target(edge, filtered);
					if (target.equals(theSource)) {
						return true;
					}
					if (visited.add(target)) {
						queue.add(target);
					}
				}
			}
		}
		return false;
	}

	public boolean setEdgeIsBackEdge(EID eid, boolean asBackEdge) {
		if (!isEdge(eid)) {
			return false;
		}
		boolean origVal = isBackEdge(eid);
		// Asking for the current state succeeds without recording an edit.
		if (origVal == asBackEdge) {
			return true;
		}
		Edge edge = graph.edgeForEID(eid);
		// Only a change to forward can be refused; making an edge a back edge is never checked.
		if (!asBackEdge && wouldCreateForwardCycleOrParallel(edge)) {
			return false;
		}
		DocumentEdit de = makeDocumentEdit("Set Back Edge");
		graph.setBackEdge(edge, asBackEdge, de);
		if (origVal) {
			graph.setForwardOperator(edge, null, de);
			graph.setReverseOperator(edge, null, de);
			graph.setConfidence(edge, null, de);
		} else {
			graph.setForwardOperator(edge, graph.operatorFamily().forwardEdgeOperator(), de);
			graph.setReverseOperator(edge, graph.operatorFamily().reverseEdgeOperator(), de);
		}
		Set<EID> affectedIDs = new HashSet<EID>();
		affectedIDs.add(eid);
		graph.changeEdge(edge, asBackEdge, affectedIDs, de);
		performOperate(de);
		de.end();
		addUndoableEdit(de);
		setNeedsLayout(true, affectedIDs);
		return true;
	}

	public boolean inGestureTableMode() {
		FLDocumentWindow window = myDocumentController().myWindow();
		// Requires the controller to have a window.
		assert window != null;
		return window.inGestureTableMode();
	}

	public boolean canElementInlineEdit(RKey key) {
		// Entities and groups can always be edited inline through their title, even without an
		// editable annotation.
		if (canElementHaveEditableAnnotation(key)) {
			return true;
		}
		EID eid = GraphUtils.eidForKey(key);
		return eid != null && (isEntity(eid) || isGroup(eid));
	}

	public boolean canElementPartInlineEdit(RKey key) {
		if (canElementPartHaveEditableAnnotation(key)) {
			return true;
		}
		EID eid = GraphUtils.eidForKey(key);
		return eid != null && (isEntity(eid) || isGroup(eid));
	}

	public String debugStringForKey(RKey key) {
		if (key == null) {
			return "null";
		}
		String extra = "";
		if (key instanceof AID) {
			// An AID is described through its element's EID and tagged with " [AID]".
			key = GraphUtils.eidForKey(key);
			extra = " [AID]";
		}
		if (isEntity((EID) key)) {
			return "entity" + extra;
		}
		if (isJunctor((EID) key)) {
			return "junctor" + extra;
		}
		if (isEdge((EID) key)) {
			return "edge" + extra;
		}
		return "group" + extra;
	}

	public @Nullable String inlineEditForElement(RKey key) {
		// The assertion message uses debugStringForKey, which calls anything that is not an
		// entity, junctor or edge a group.
		assert canElementInlineEdit(key) : "inlineEditForElement cannot edit " + debugStringForKey(key);
		EID eid = GraphUtils.eidForKey(key);
		// An editable annotation takes precedence over the title. With no vertex for the key, the
		// result is null.
		if (canElementHaveEditableAnnotation(key)) {
			return noteForElement(eid, true);
		}
		String title = null;
		Vertex vertex = graph.vertexForEID(eid);
		if (vertex != null) {
			title = graph.getTitle(vertex);
		}
		return title;
	}

	public @Nullable boolean isInlineEditStyledForElement(RKey key) {
		return canElementHaveEditableAnnotation(key);
	}

	public void setInlineEditForElement(String str, RKey key) {
		EID eid = GraphUtils.eidForKey(key);
		if (canElementHaveEditableAnnotation(key)) {
			setNoteForElement(str, eid);
		} else {
			setTitleForElement(str, eid);
		}
	}

	private EID hoistKey;

	public EID getHoistKey() {
		return hoistKey;
	}

	private void changeHoistKey(EID hoistKey) {
		this.hoistKey = hoistKey;
		myDocumentController().myWindow().setGraphHoisted(this.hoistKey);
	}

	private void setHoistKey(EID eid) {
		// A non-group key is ignored, so no edit is recorded.
		if (isGroup(eid)) {
			DocumentEdit de = new DocumentEdit(bndl.getString("fl.command.hoist.group"));
			de.addEdit(new HoistEdit(hoistKey, eid));
			// The collapsed group is expanded inside the same edit, so undoing the hoist collapses
			// it again. A GroupRequiredException is ignored and the hoist still goes ahead.
			if (isCollapsed(eid)) {
				try {
					graph.setGroupCollapsed(graph.groupForEID(eid), false, false, de);
				} catch (GroupRequiredException e) {
				}
			}
			// The notification is sent only after the edit is registered and layout is requested,
			// so listeners see the new hoist state.
			de.setNotification("HOIST_CHANGED");
			de.end();
			addUndoableEdit(de);
			changeHoistKey(eid);
			hoistingInProgress = true;
			setNeedsLayout(true, new HashSet<EID>());
			de.doNotification();
		}
	}

	public void setHoistKeyFromSelection() {
		for (EID eid : selection()) {
			if (isGroup(eid)) {
				setHoistKey(eid);
				break;
			}
		}
	}

	public void setHoistKeyToParent() {
		setHoistKeyToAncestor(1);
	}

	public void setHoistKeyToAncestor(int count) {
		if (hoistKey != null) {
			Vertex root = graph.vertexForEID(hoistKey);
			Vertex parent = graph.parent(root);
			// The count decreases only at group ancestors, so a count of 1 finds the nearest
			// enclosing group. A count of 0 or less never reaches zero, walks to the root and
			// unhoists.
			while (parent != null && (!graph.isGroup(parent) || --count != 0)) {
				parent = graph.parent(parent);
			}
			if (parent != null) {
				setHoistKey(parent.eid());
			} else {
				clearHoistKey();
			}
		}
	}

	public void clearHoistKey() {
		if (hoistKey != null) {
			DocumentEdit de = new DocumentEdit(bndl.getString("fl.command.unhoist"));
			de.addEdit(new HoistEdit(hoistKey, null));
			de.setNotification("HOIST_CHANGED");
			de.end();
			addUndoableEdit(de);
			changeHoistKey(null);
			hoistingInProgress = true;
			setNeedsLayout(true, new HashSet<EID>());
			de.doNotification();
		}
	}

	public boolean inHoist(GraphElement element) {
		if (hoistKey == null) {
			return true;
		}
		try {
			// An edge counts as inside the hoist when either endpoint lies in the hoisted group.
			// Any GroupRequiredException makes the element count as outside.
			if (element instanceof Edge) {
				Vertex edgeSource = graph.source((Edge) element);
				Vertex edgeTarget = graph.target((Edge) element);
				return vertexDescendsFromGroup(edgeSource.eid(), hoistKey)
								|| vertexDescendsFromGroup(edgeTarget.eid(), hoistKey);
			} else {
				return vertexDescendsFromGroup(element.eid(), hoistKey);
			}
		} catch (GroupRequiredException e) {
			return false;
		}
	}

	public void newDocumentFromSelection() {
		if (hasSelection()) {
			FLDocument newDocument = (FLDocument) FLApplication.app().newDocument();
			if (newDocument != null) {
				newDocument.transferSelection(this, true);
			}
		}
	}

	/**
	 * This document receives the copy; the document passed in is the source.
	 */
	public void transferSelection(FLDocument document, boolean undoable) {
		if (!document.hasSelection()) {
			return;
		}
		DocumentEdit de = null;
		prepareForLayout();
		FLApplication.myApp();
		Set<EID> addedIDs = new HashSet<EID>();
		if (undoable) {
			// The edit shares addedIDs, which duplicateSubgraph fills in.
			de = new DocumentEdit(bndl.getString("fl.command.new.document.from.selection"), null, addedIDs, true);
		}
		LogicGraph.AttributeFilter filter = null;
		// The duplicate filter applies only when copying from a different document.
		if (document != getDocument()) {
			filter = duplicateFilter;
		}
		Collection messages = graph.duplicateSubgraph(document.graph, filter, document.domainManager, domainManager,
						defaultEntityClass, null, document.createCopysetFromSelection(false), addedIDs, de);
		if (addedIDs.size() > 0) {
			if (de != null) {
				performOperate(de);
				de.end();
				addUndoableEdit(de);
				de.setPostOperation(new ElementsChangedPostOp(addedIDs, null));
				de.doPostOp();
			}
			setNeedsLayout(true, addedIDs);
		}
		boolean anyMessages = false;
		for (String messageKey : (Collection<String>) messages) {
			// While the display is locked, messages go to the scripting console rather than modal
			// dialogs, and the console is flushed once at the end.
			if (isDisplayLocked()) {
				ScriptingManager.getManager().showConsole().append(bndl.getString(messageKey));
			} else {
				JOptionPane.showMessageDialog(getCanvasComponent(), bndl.getString(messageKey));
			}
			anyMessages = true;
		}
		if (anyMessages && isDisplayLocked()) {
			try {
				ScriptingManager.getManager().showConsole().flush();
			} catch (IOException e) {
			}
		}
	}

	public void beginCoalesceUndo() {
		// Calling this again while coalescing keeps the edits already pending.
		if (pendingUndoableEdits == null) {
			pendingUndoableEdits = new Vector<UndoableEdit>();
		}
	}

	public void endCoalesceUndo(String name) {
		if (pendingUndoableEdits != null && myDocumentController() != null
						&& myDocumentController().myWindow() != null) {
			Vector<UndoableEdit> edits = pendingUndoableEdits;
			pendingUndoableEdits = null;
			if (edits.size() > 0) {
				SmartNamedCompoundEdit compound = new SmartNamedCompoundEdit(name);
				for (UndoableEdit edit : edits) {
					compound.addEdit(edit);
				}
				// Any operate skipped by performOperate runs once here, in its own edit at the end
				// of the compound, so one undo reverts the batch and its recalculation together.
				if (hasDeferredOperate) {
					DocumentEdit de = new DocumentEdit(bndl.getString("fl.command.operate"));
					graph.operate(de);
					de.end();
					compound.addEdit(de);
				}
				compound.end();
				addUndoableEdit(compound);
			}
		}
		// The deferred-operate flags are reset even when no compound edit was built.
		deferredOperate = false;
		hasDeferredOperate = false;
	}

	public boolean isCoalescingUndo() {
		// Right after beginCoalesceUndo this is still false, until an edit is pending.
		return pendingUndoableEdits != null && pendingUndoableEdits.size() > 0;
	}

	public void performOperate(UndoableEdit edit) {
		// While coalescing, only the first call operates at once. Later calls set a flag, which
		// endCoalesceUndo or performDeferredOperate settles.
		if (pendingUndoableEdits != null) {
			// While coalescing, only the first operate runs; later ones are deferred
			if (!deferredOperate) {
				graph.operate(edit);
				deferredOperate = true;
			} else {
				hasDeferredOperate = true;
			}
		} else {
			graph.operate(edit);
		}
	}

	public void performDeferredOperate() {
		if (hasDeferredOperate) {
			DocumentEdit de = makeDocumentEdit(FLRes.r.getBundle().getString("fl.command.operate"));
			graph().operate(de);
			de.end();
			addUndoableEdit(de);
			hasDeferredOperate = false;
		}
	}

	public void lockDisplay() {
		displayLocked = true;
		myDocumentController().myWindow().getSidebarArea().setLocked(true);
	}

	public void unlockDisplay(boolean suppressAnimation) {
		displayLocked = false;
		if (myDocumentController() != null && myDocumentController().myWindow() != null) {
			myDocumentController().myWindow().getSidebarArea().setLocked(false);
			myDocumentController().syncWindowControlsToDocument();
			// A layout requested while locked is posted now and takes precedence over a deferred
			// update. Without a stored selection, the current selection is restored after layout.
			if (needsLayout) {
				prepareForLayout();
				if (selectionAfterLayout == null) {
					selectionAfterLayout = new HashSet<EID>(selection);
				}
				// suppressAnimation only turns animation off and never turns it back on.
				if (suppressAnimation) {
					layoutShouldAnimate = false;
				}
				NotificationCenter.defaultCenter().postNotification(new Notification("NEED_LAYOUT", this));
			} else if (deferredUpdate) {
				deferredUpdate = false;
				if (suppressAnimation) {
					layoutShouldAnimate = false;
				}
				updateAll();
			}
		}
	}

	public void setIsScriptedOperate(boolean inScriptedOperate) {
		this.inScriptedOperate = inScriptedOperate;
	}

	public boolean isScriptedOperate() {
		return inScriptedOperate;
	}

	public boolean closeDocument(boolean confirm) {
		FLDocumentController controller = myDocumentController();
		FLDocumentWindow window = controller.myWindow();
		UUID instanceUUID = getInstanceUUID();
		boolean closed = false;
		window.postDocumentNeedsData();
		// This is the last controller on the window: confirm if asked, drop hoist and selection,
		// then hide the window. Otherwise the window decides whether to close.
		if (window.documentControllerCount() == 1) {
			closed = !confirm || controller.windowShouldClose(window);
			if (closed) {
				setHoistKey(null);
				selectAll();
				clearSelection();
				window.getWindow().setVisible(false);
				FLApplication.myApp().closeDocument(this);
			}
		} else if (window.performClose(confirm, this)) {
			closed = true;
		}
		if (closed) {
			// The unnamed and recovery files for this instance are deleted only after a close; a
			// failed delete is ignored.
			String unnamedPath = FLApplication.pathToUnnamedDoc(instanceUUID);
			if (unnamedPath != null) {
				new File(unnamedPath).delete();
			}
			String recoveryPath = FLApplication.pathToRecoveryDoc(instanceUUID);
			if (recoveryPath != null) {
				new File(recoveryPath).delete();
			}
		}
		return closed;
	}

	private interface GraphElementMatcher {
		boolean match(GraphElement element);
	}

	private class EntityIDMatcher implements GraphElementMatcher {
		private int entityID;

		public EntityIDMatcher(int entityID) {
			this.entityID = entityID;
		}

		public boolean match(GraphElement element) {
			// Only entity vertices can match, by exact type ID.
			return element instanceof Vertex && graph.isEntity((Vertex) element)
							&& graph.getTypeID((Vertex) element) == entityID;
		}
	}

	private class AnnotationMatcher implements GraphElementMatcher {
		private String text;

		public AnnotationMatcher(String text) {
			this.text = text;
		}

		/**
		 * The match is a case-sensitive substring test; an element with no note never matches.
		 */
		public boolean match(GraphElement element) {
			EID eid = element.eid();
			String str = noteForElement(eid, false);
			return str != null && str.indexOf(text) != -1;
		}
	}

	private class TitleMatcher implements GraphElementMatcher {
		private String text;

		public TitleMatcher(String text) {
			this.text = text;
		}

		public boolean match(GraphElement element) {
			EID eid = element.eid();
			// Elements that cannot have a title never match, whatever titleForElement returns.
			if (!canElementHaveTitle(eid)) {
				return false;
			}
			String title = titleForElement(eid);
			return title != null && title.indexOf(text) != -1;
		}
	}

	private class AttributeMatcher implements GraphElementMatcher {
		private String text;
		private boolean value;

		public AttributeMatcher(String text, boolean value) {
			this.text = text;
			this.value = value;
		}

		public boolean match(GraphElement element) {
			// Only user-defined attributes are searched. With value true the attribute values are
			// searched, otherwise the attribute names.
			Map<String, Object> map = graph.attributes(element);
			if (map != null) {
				for (String attrStr : map.keySet()) {
					if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrStr)) {
						if (value) {
							String valStr = map.get(attrStr).toString();
							if (valStr.indexOf(text) != -1) {
								return true;
							}
						} else if (attrStr.indexOf(text) != -1) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	private class EntityClassMatcher implements GraphElementMatcher {
		private String text;

		public EntityClassMatcher(String text) {
			this.text = text;
		}

		public boolean match(GraphElement element) {
			EID eid = element.eid();
			// Only entities can match, by a case-sensitive substring of the class name.
			if (!isEntity(eid)) {
				return false;
			}
			EntityClass entClass = getEntityClass(eid);
			return entClass.getName().indexOf(text) != -1;
		}
	}
}
