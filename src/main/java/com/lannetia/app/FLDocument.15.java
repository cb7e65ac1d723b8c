package com.lannetia.app;
import com.lorrerel.Iteration;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.PathFinder;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.Platform;
import com.lorrerel.xml.XML;
import com.lannetia.app.scripting.ScriptingManager;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.InvalidJunctorException;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.symbol.SymbolManager;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import javax.swing.JOptionPane;
import javax.swing.undo.UndoableEdit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	/**
	 * Runnable attached as an edit's post-operation; it posts ELEMENTS_CHANGED with a two-element
	 * array, {appeared, disappeared}. Either set may be null, as deleteCopyset passes no added
	 * set.
	 */
	private class ElementsChangedPostOp implements Runnable {
		Set<EID> addedIDs;
		Set<EID> removedIDs;
		boolean willUndo = false;

		ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs) {
			this.addedIDs = addedIDs;
			this.removedIDs = removedIDs;
		}

		@Override
		public void run() {
			@SuppressWarnings("unchecked")
			Set<EID>[] set = new Set[2];

			// The first run reports the edit as performed (added, removed); the next run reports
			// them swapped, and so on.
			set[0] = willUndo ? removedIDs : addedIDs;
			set[1] = willUndo ? addedIDs : removedIDs;

			setIncrementalAddedRemoved(set[0], set[1]);

			// each run alternates between the redo and the undo direction
			willUndo = !willUndo;

			NotificationCenter.defaultCenter().postNotification(
					new Notification("ELEMENTS_CHANGED", FLDocument.this, set));
		}
	}

	private ResourceBundle bndl = FLRes.r.getBundle();

	private DecisionGraph graph;
	private DomainManager domainManager;
	private SymbolManager symbolManager;
	private EID hoistKey;
	private Set<EID> selection;
	private boolean keepCopysetOnLayout;
	private EntityClass defaultEntityClass;
	private boolean displayLocked;

	private static FLEditionManager mEdition = FLEditionManager.getInstance();

	/**
	 * Saves the document's current domain definitions and the symbols they use as the defaults
	 * in the settings directory.
	 */
	public void saveDomainsAsDefaults() {
		try {
			Document document = XML.newDocument("domainsDefaults");
			Element rootElement = document.getDocumentElement();
			XML.setAttribute(rootElement, "majorVersion", 5);
			XML.setAttribute(rootElement, "minorVersion", 0);
			rootElement.appendChild(domainManager.toDocumentFragment(document, false));
			Set<String> ids = symbolInUseSet();
			rootElement.appendChild(symbolManager.toDocumentFragment(document, false, ids));
			String filePath = Platform.getPlatform().getSettingsDirectory() + File.separator
					+ FLRes.r.get("fl.default.domains.file");
			FileWriter fw = new FileWriter(filePath);

			fw.write(XML.toString(document));
			fw.close();
			setupTemplateDomainAndSymbolManagers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the saved default domains file, so that the built-in domains are used again.
	 */
	public void restoreDefaultsToBuiltinDomains() {
		String filePath = Platform.getPlatform().getSettingsDirectory() + File.separator
				+ FLRes.r.get("fl.default.domains.file");
		// The result of delete is ignored, so a missing file still reloads the built-in domains.
		new File(filePath).delete();
		setupTemplateDomainAndSymbolManagers();
	}

	public boolean canCopy() {
		return hasSelection();
	}

	public boolean canCut() {
		return hasSelection();
	}

	public boolean canPaste() {
		// An edition that cannot edit never pastes.
		if (!mEdition.isEditable()) {
			return false;
		}

		boolean can = false;
		FLApplication app = FLApplication.myApp();
		Set<EID> copyset = app.getCopyset();

		if (!hasSelection()) {
			can = copyset != null && !copyset.isEmpty();
		} else {
			EID eid = singleSelectedElement();
			Vertex targetGroup = graph.groupForEID(eid);

			// Only a single selected group that is neither collapsed nor hidden in a collapse can
			// receive a paste.
			if ((targetGroup != null) && !isCollapsed(eid) && !isHiddenInCollapse(eid)) { // only to a group selection that is not collapsed
				if (app.isCopysetForMove()) { 
					if (copyset != null && !copyset.isEmpty()) {
						// Within the same document a move into a group that is itself being moved
						// is refused; only a copyset from another document may still land there.
						if (!copyset.contains(eid)) { // moving into a group that is not itself in the copyset
							can = true;
						} else if (this != app.getCopysetDocument()) { // the copyset comes from another document
							can = true;
						}
					} // cannot move an empty copyset
				} else { // not moving the copyset								
					can = copyset != null && !copyset.isEmpty(); // duplicate as long as the copyset is not empty
				}
			} // cannot paste into a non-group, collapsed or hidden selection
		}

		return can;
	}

	/**
	 * Builds the closure of the selection: an edge brings both endpoints, a group brings all its
	 * children, and a junctor brings its edges as described below.
	 */
	public Set<EID> createCopysetFromSelection(boolean cut) {
		Set<EID> copyset = new HashSet<EID>();
		LinkedList<EID> fringe = new LinkedList<EID>();

		fringe.addAll(selection);

		while (!fringe.isEmpty()) {
			EID initEID = fringe.remove();
			copyset.add(initEID);

			if (isEdge(initEID)) {
				Edge edge = graph.edgeForEID(initEID);
				Vertex source = graph.source(edge);
				Vertex target = graph.target(edge);
				addToWhitelistIfNotInCopyset(fringe, copyset, source);
				addToWhitelistIfNotInCopyset(fringe, copyset, target);
			} else if (isJunctor(initEID)) {
				Vertex junctor = graph.junctorForEID(initEID);

				boolean haveInPath = false;
				for (Edge edge : graph.inEdges(junctor)) {
					if (copyset.contains(edge.eid())) {
						haveInPath = true;
						break;
					}
				}
				if (!haveInPath) {
					for (Edge edge : graph.inEdges(junctor)) {
						addToWhitelistIfNotInCopyset(fringe, copyset, edge);
					}
				}
				boolean haveOutPath = false;
				for (Edge edge : graph.outEdges(junctor)) {
					if (copyset.contains(edge.eid())) {
						haveOutPath = true;
						break;
					}
				}
				if (!haveOutPath) {
					for (Edge edge : graph.outEdges(junctor)) {
						addToWhitelistIfNotInCopyset(fringe, copyset, edge);
					}
				}
			} else if (isGroup(initEID)) {
				Vertex group = graph.groupForEID(initEID);
				try {
					for (Vertex child : graph.children(group)) {
						addToWhitelistIfNotInCopyset(fringe, copyset, child);
					}
				} catch (GroupRequiredException e) {
					e.printStackTrace();
				}
			}
		}

		// add the edges between copied entities whose least common parent is also copied
		for (EID eid : copyset) {
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge inEdge : graph.inEdges(entity)) {
					if (!fringe.contains(inEdge.eid())) {
						Vertex source = graph.source(inEdge);
						if (copyset.contains(source.eid())) {
							Vertex lca = graph.leastCommonParent(entity, source);
							// An edge whose endpoints have no common parent is never added by this
							// pass.
							if (lca != null && copyset.contains(lca.eid())) {
								addToWhitelistIfNotInCopyset(fringe, copyset, inEdge);
							}
						}
					}
				}

				for (Edge outEdge : graph.outEdges(entity)) {
					if (!fringe.contains(outEdge.eid())) {
						Vertex target = graph.target(outEdge);
						if (copyset.contains(target.eid())) {
							Vertex lca = graph.leastCommonParent(entity, target);
							if (lca != null && copyset.contains(lca.eid())) {
								addToWhitelistIfNotInCopyset(fringe, copyset, outEdge);
							}
						}
					}
				}
			}
		}

		copyset.addAll(fringe);

		return copyset;
	}

	public void setCopysetFromSelection(boolean cut) {
		Set<EID> copyset = createCopysetFromSelection(cut);
		FLApplication.myApp().setCopyset(this, copyset, cut);
	}

	/**
	 * Only the accumulated set is checked, not the fringe, so an element can be queued twice; the
	 * set keeps the result free of duplicates. The selection methods reuse this with the new
	 * selection as that set.
	 */
	private void addToWhitelistIfNotInCopyset(LinkedList<EID> fringe, Set<EID> copyset, GraphElement elem) {
		EID eid = elem.eid();

		if (!copyset.contains(eid)) {
			fringe.add(eid);
		}
	}

	public void transferCopyset() {
		// Layout preparation happens before anything else, so it precedes even the early return.
		prepareForLayout();
		FLApplication app = FLApplication.myApp(); 
		FLDocument srcDoc = app.getCopysetDocument(); 

		if (!canPaste() || srcDoc == null) {
			return; // safety valve
		}

		Vertex pastegroup;
		if (!hasSelection()) { 
			pastegroup = null;
		} else { 
			pastegroup = graph.groupForEID(singleSelectedElement()); 
		}
		if (pastegroup == null && hoistKey != null) { // paste into the hoist if possible
			pastegroup = vertexForKey(hoistKey);
		}
		LogicGraph.AttributeFilter filter = null;

		// duplicateFilter applies only when pasting from another document.
		if (srcDoc != getDocument()) {
			filter = duplicateFilter;
		}

		Set<EID> addedIDs = new HashSet<EID>();			// all the IDs that were added
		Set<EID> removedIDs = new HashSet<EID>();		// all the IDs that were removed
		boolean moving = app.isCopysetForMove();

		// DocumentEdit takes the removed set before the added set, the reverse of
		// ElementsChangedPostOp. Both sets are still empty here and are filled by the duplication
		// and deletion below.
		DocumentEdit duplicateEdit = new DocumentEdit(bndl.getString("fl.command.paste"), removedIDs, addedIDs, true);

		// duplicate the copyset of the source document into this document
		Collection<String> messages = graph.duplicateSubgraph(srcDoc.graph, filter, srcDoc.domainManager, domainManager, defaultEntityClass, pastegroup, app.getCopyset(), addedIDs, duplicateEdit);

		// Deletion comes after duplication so the originals still exist while they are copied, and
		// both changes land in one undoable edit.
		if (moving && this == srcDoc) { // if moved within this document, delete the originals
			deleteCopyset(duplicateEdit, removedIDs);
		}

		// The edit is performed, ended and registered before the post-operation posts
		// ELEMENTS_CHANGED.
		performOperate(duplicateEdit);
		duplicateEdit.end();
		addUndoableEdit(duplicateEdit);

		duplicateEdit.setPostOperation(new ElementsChangedPostOp(addedIDs, removedIDs));
		duplicateEdit.doPostOp();
		setNeedsLayout(true, addedIDs);

		if (!moving && this == srcDoc) { // if copied into same document, keep the copyset
			keepCopysetOnLayout = true;
		}

		// A move across documents removes the originals through the source document's own undoable
		// edit, not this one.
		if (moving && this != srcDoc) { // if moved to another document, delete the copyset from srcDoc
			srcDoc.deleteCopyset();
		}

		boolean gotMsgs = false;

		// With the display locked, messages go to the scripting console instead of modal dialogs;
		// the console is flushed only if something was written.
		for (String msg : messages) {
			if (isDisplayLocked()) {
				ScriptingManager.getManager().showConsole().append(bndl.getString(msg));
			} else {
				JOptionPane.showMessageDialog(getCanvasComponent(), bndl.getString(msg));				
			}
			gotMsgs = true;
		}
		
		if (gotMsgs && isDisplayLocked()) {
			try {
				ScriptingManager.getManager().showConsole().flush();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Empties the application's copyset while removing each element deeply. Elements no longer in
	 * the graph are skipped but still dropped from the copyset.
	 */
	private void deleteCopyset(UndoableEdit edit, Set<EID> removedIDs) {
		Set<EID> copyset = FLApplication.myApp().getCopyset();
		
		if (!copyset.isEmpty()) {
			for (Iterator<EID> i = copyset.iterator(); i.hasNext();) {
				EID eid = i.next();
				GraphElement el = graph.elementForEID(eid);
				
				if (el != null) {
					graph.remove(el, true/*deep*/, removedIDs, edit);
				}
				
				i.remove();
			}
		}
	}

	public void deleteCopyset() {
		prepareForLayout();
		
		FLApplication app = FLApplication.myApp();
		
		// Only the document that owns the copyset deletes it; the edit has no added set.
		if (app.getCopysetDocument() == this) {
			Set<EID> removedIDs;

			if (!app.getCopyset().isEmpty()) {
				removedIDs = new HashSet<EID>();

				DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.cut"), removedIDs, null); 
				deleteCopyset(edit, removedIDs);
				performOperate(edit);
				edit.end();
				addUndoableEdit(edit);

				edit.setPostOperation(new ElementsChangedPostOp(null, removedIDs));
				edit.doPostOp();
				setNeedsLayout(true, null);
			}
		}
	}

	public void ownCopyset() {
		FLApplication app = FLApplication.myApp();
		Set<EID> copyset = app.getCopyset();
		boolean moving = app.isCopysetForMove();
		FLDocumentController docController = myDocumentController();

		for (EID eid : copyset) {
			docController.setIsInCopyset(eid, true, moving); 
		}
	}

	/**
	 * Clears the copyset flag on every element of the graph, not only on current copyset members.
	 */
	public void disownCopyset() {
		FLDocumentController docController = myDocumentController();
		DecisionGraph doc = graph;

		if (docController == null || doc == null) { // safety net
			return;
		}

		Iteration<GraphElement> iteration = new Iteration<GraphElement>(doc.elements().iterator());
		
		for (GraphElement el : iteration) {
			docController.setIsInCopyset(el.eid(), false, false);
		}
	}

	public void addSuccessorsToSelection() {
		Set<EID> newSelection = new HashSet<EID>();

		// Adds one step only. Back edges are never followed, and an edge's head is added only if
		// it lies inside the hoist.
		for (EID eid : selection()) { // add out edges for each selected entity or junctor, add only heads of selected edges
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.outEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.outEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex target = graph.target(edge);
					if (inHoist(target)) {
						newSelection.add(target.eid());
					}
				}
			}
		}

		setSelection(newSelection);
	}

	/**
	 * Transitive version of addSuccessorsToSelection. Back edges are skipped and each element is
	 * expanded once it is in the new selection, which keeps the walk finite.
	 */
	public void addAllSuccessorsToSelection() {
		LinkedList<EID> fringe = new LinkedList<EID>(); // selection fringe
		Set<EID> newSelection = new HashSet<EID>(); // accumulate new selection here

		fringe.addAll(selection);

		while (!fringe.isEmpty()) {
			EID eid = fringe.remove();
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.outEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex target = graph.target(edge);
					if (inHoist(target)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, target);
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.outEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			}
		}
		setSelection(newSelection);
	}

	public void addPredecessorsToSelection() {
		Set<EID> newSelection = new HashSet<EID>();

		for (EID eid : selection()) { // add in edges for each selected entity or junctor, add only tails of selected edges
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.inEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.inEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						newSelection.add(edge.eid());
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex source = graph.source(edge);
					if (inHoist(source)) {
						newSelection.add(source.eid());
					}
				}
			}
		}

		setSelection(newSelection);
	}

	/**
	 * Transitive version of addPredecessorsToSelection, with the same back-edge and hoist rules.
	 */
	public void addAllPredecessorsToSelection() { 
		LinkedList<EID> fringe = new LinkedList<EID>(); // selection fringe
		Set<EID> newSelection = new HashSet<EID>(); // accumulate new selection here

		fringe.addAll(selection);

		while (!fringe.isEmpty()) {
			EID eid = fringe.remove();
			newSelection.add(eid);
			if (isEntity(eid)) {
				Vertex entity = graph.entityForEID(eid);
				for (Edge edge : graph.inEdges(entity)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			} else if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				if (!graph.isBackEdge(edge)) {
					Vertex source = graph.source(edge);
					if (inHoist(source)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, source);
					}
				}
			} else if (isJunctor(eid)) {
				Vertex junctor = graph.junctorForEID(eid);
				for (Edge edge : graph.inEdges(junctor)) {
					if (!graph.isBackEdge(edge)) {
						addToWhitelistIfNotInCopyset(fringe, newSelection, edge);
					}
				}
			}
		}
		setSelection(newSelection);
	}

	public void addEdgeHeadEntitySelection() {
		// Acts only when exactly one element, an edge, is selected; the selection moves to its
		// head only if the head is inside the hoist.
		if (selection.size() == 1) {
			EID eid = singleSelectedElement();
			if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				Vertex target = graph.target(edge);
				if (inHoist(target)) {
					setSelection(target.eid());
					if (!displayLocked) {
						getCanvasComponent().reveal();
					}
				}
			}
		}
	}

	public void addEdgeTailEntitySelection() {
		if (selection.size() == 1) {
			EID eid = singleSelectedElement();
			if (isEdge(eid)) {
				Edge edge = graph.edgeForEID(eid);
				Vertex source = graph.source(edge);
				if (inHoist(source)) {
					setSelection(source.eid());
					if (!displayLocked) {
						getCanvasComponent().reveal();
					}
				}
			}
		}
	}

	/**
	 * Needs exactly two entities in the selection; with fewer, or with three or more, it returns
	 * without changing anything.
	 */
	public void selectPathsBetweenEntities() {
		EID prev = null;
		EID eid1 = null;

		for (EID eid : selection()) { // find two entities in selection but allow other elements in selection (ignore them)
			if (isEntity(eid)) {
				if (prev != null) {
					if (eid1 != null) {
						return;
					} else {
						eid1 = eid;
					}
				} else {
					prev = eid;
				}
			}
		}

		EID eid2 = eid1;
		
		if (eid2 == null) {
			return;
		}

		DecisionGraph g = graph();
		PathFinder finder = new PathFinder(g.internalAcyclicGraph());

		finder.findAllPaths(vertexForKey(prev), vertexForKey(eid2));

		List<?> paths = finder.paths();
		Set<EID> newSelection = new HashSet<EID>();

		newSelection.add(prev);
		newSelection.add(eid2);

		for (Object object : paths) {			
			@SuppressWarnings("unchecked")
			Stack<Object> path = (Stack<Object>)object;
			Object prevObject = null;
						
			// A path alternates vertices and edges. An edge is held until a vertex inside the
			// hoist follows it; a held edge left at the end of the path is still selected.
			for (Object o : path) {
				Object currentObject = o;
				if (currentObject instanceof Vertex) {
					Vertex v = (Vertex)currentObject;
					if (inHoist(v)) {
						Vertex vertex = (Vertex)currentObject;
						Edge edge = (Edge)prevObject;
						newSelection.add(edge.eid());
						newSelection.add(vertex.eid());
						prevObject = null;
					}
				} else {
					prevObject = currentObject;
				}
			}
			if (prevObject != null) {
				Edge edge = (Edge)prevObject;
				newSelection.add(edge.eid());
			}
		}
		setSelection(newSelection);
		if (!displayLocked) {
			getCanvasComponent().reveal();
		}
	}

	public void reverseSelectedEdges() {
		HashSet<EID> edges = new HashSet<EID>();
		
		if (selection.isEmpty()) {
			return;
		}
		
		for (EID eid : selection) {
			if (isEdge(eid)) {
				edges.add(eid);
			}
		}

		DecisionGraph g = graph;

		// Each selected edge is first reversed only to test the result, then reversed back, so the
		// graph is unchanged whenever a warning is shown.
		g.addEdgePair(edges);
		
		// reverse all edges in place to test whether any would create a cycle, parallel edge, or bad junctor
		for (EID eid : edges) {
			Edge edge = g.edgeForEID(eid);
			edge.reverse();
		}
		
		int problem = 0;
		// Back edges are not validated, and the first failure stops the check: 1 is a cycle, 2 a
		// parallel edge, 3 a bad junctor.
		for (EID eid : edges) {
			if (isBackEdge(eid)) {
				continue;
			}
			try {
				g.validAlteredEdge(g.edgeForEID(eid));
			} catch (WouldCreateCycleException e) {
				problem = 1;
				break;
			} catch (WouldCreateParallelEdgeException e) {
				problem = 2;
				break;
			} catch (InvalidJunctorException e) {
				problem = 3;
				break;
			}
		}
		
		// undo the test reversal
		for (EID eid : edges) {
			Edge edge = g.edgeForEID(eid);
			edge.reverse();
		}
		
		if (problem != 0) {
			if (problem == 1) {
				myDocumentController().setWarning("fl.warning.cycles");
			} else if (problem == 2) {
				myDocumentController().setWarning("fl.warning.parallel.edges");
			} else if (problem == 3) {
				myDocumentController().setWarning("fl.warning.bad.junctor");
			}
			return;
		}
		
		// The real reversal goes through an edit so it can be undone.
		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.reverse.edges"));
		
		for (EID eid : edges) {
			Edge edge = g.edgeForEID(eid);
			g.reverseEdge(edge, edit);
		}
		
		performOperate(edit);
		edit.end();
		addUndoableEdit(edit);
		
		setNeedsLayout(true, new HashSet<EID>(selection));
	}
	
	public void swapSelectedElements() {
		EID elem1 = null;
		boolean foundElems = false;
		
		// Only the first two elements in the selection's iteration order are considered; any
		// others are ignored.
		for (EID sel : selection) {
			if (elem1 == null) {
				elem1 = sel;
				continue;
			}
			
			// found second selected element	
			if (isEntity(elem1) && isEntity(sel)) {
				swapVertices(graph.entityForEID(elem1), graph.entityForEID(sel));
				foundElems = true;
			} else if (isGroup(elem1) && isGroup(sel)) {
				swapVertices(graph.groupForEID(elem1), graph.groupForEID(sel));
				foundElems = true;
			} else if (isJunctor(elem1) && isJunctor(sel)) {
				swapVertices(graph.junctorForEID(elem1), graph.junctorForEID(sel));
				foundElems = true;
			} else if (isEdge(elem1) && isEdge(sel)) {
				boolean good = true;
				foundElems = true;
				// A back edge can be swapped only with another back edge; a mixed pair produces
				// the warning instead.
				if (isBackEdge(elem1) != isBackEdge(sel)) {
					good = false;
				} else {
					swapEdges(graph.edgeForEID(elem1), graph.edgeForEID(sel));
				}
				if (!good) {
					foundElems = false;
				}
			}
			
			break;
		}
		
		// Also reached when fewer than two elements are selected or their kinds differ.
		if (!foundElems) {
			myDocumentController().setWarning("fl.warning.select.two.elements");
		}
	}
	
	private void swapVertices(Vertex ob1, Vertex ob2) {
		DocumentEdit edit = makeDocumentEdit(bndl.getString("fl.swap.elements"));
		
		graph.swapVertices(ob1, ob2, edit);

		performOperate(edit);
		edit.end();
		addUndoableEdit(edit);
		
		setNeedsLayout(true);
	}
}
