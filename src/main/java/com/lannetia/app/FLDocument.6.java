package com.lannetia.app;
import com.lorrerel.CollectionUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.StyledTextManager;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupCycleException;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.ui.DynamicResAction;
import com.lorrerel.xml.XML;
import com.lannetia.app.print.PrintPreferences;
import com.lannetia.decisiongraph.DecisionGraph;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import org.jetbrains.annotations.Nullable;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {

	private DecisionGraph						graph;

	private String									author								= "";
	private String									title									= "";
	private String									keywords							= "";
	private String									comments							= "";
	public double										graphCompactness			= 1.0;

	private EID											hoistKey;
	private Set<EID>								selection;
	private boolean									hoistingInProgress;
	private boolean									noteNumbersVisible;
	private PrintPreferences				mPrintPrefs;
	private String[]								headers;
	private String[]								footers;
	private boolean									printShowSelectionHalo;
	private boolean									printSaveInk;

	private ResourceBundle					bndl									= FLRes.r.getBundle();

	public static class GroupClosedException extends Exception {
		private static final long	serialVersionUID	= 1L;

		/**
		 * Constructs a <code>GroupClosedException</code> with the specified
		 * detail message.
		 * 
		 * @param s
		 *          the detail message
		 */
		public GroupClosedException(String s) {
			super(s);
		}
	}

	private class ElementsChangedPostOp implements Runnable {
		Set<EID>	addedIDs;
		Set<EID>	removedIDs;
		boolean		willUndo	= false;

		ElementsChangedPostOp(Set<EID> addedIDs, Set<EID> removedIDs) {
			this.addedIDs = addedIDs;
			this.removedIDs = removedIDs;
		}

		@Override
		public void run() {
			// Each run alternates direction: the first run (the initial do) reports addedIDs as
			// added, the next (undo) swaps the sets, the next (redo) swaps back. For addJunctor
			// with new IDs {j}, the runs post [{j}, null], then [null, {j}], then [{j}, null].
			// This relies on runs strictly alternating do, undo, redo.
			Set<EID>[] IDs = new Set[] { (willUndo ? removedIDs : addedIDs), (willUndo ? addedIDs : removedIDs) };
			setIncrementalAddedRemoved(IDs[0], IDs[1]);
			willUndo = !willUndo;
			// The notification payload is the two-element array: index 0 holds the added IDs,
			// index 1 the removed ones. Either may be null.
			NotificationCenter.defaultCenter().postNotification(new Notification("ELEMENTS_CHANGED", FLDocument.this, IDs));
		}
	}

	private class EditNoteEdit extends AbstractUndoableEdit {
		private static final long	serialVersionUID	= 1L;

		private EID								eid;
		private String						oldText;
		private String						newText;

		public EditNoteEdit(EID eid, String oldText, String newText) {
			this.eid = eid;
			this.oldText = oldText;
			this.newText = newText;
		}

		@Override
		public String getPresentationName() {
			return this.getClass().getSimpleName();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			// If the element no longer exists, undo and redo do nothing.
			GraphElement ele = graph.elementForEID(eid);
			if (ele == null) {
				return;
			}
			graph.setNote(ele, oldText, null);
			noteChanged(eid);
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			GraphElement ele = graph.elementForEID(eid);
			if (ele == null) {
				return;
			}
			graph.setNote(ele, newText, null);
			noteChanged(eid);
		}
	}

	private class HoistEdit extends AbstractUndoableEdit {
		private static final long	serialVersionUID	= 1L;
		private EID								newEID;
		private EID								oldEID;

		public HoistEdit(EID oldEID, EID newEID) {
			super();
			this.oldEID = oldEID;
			this.newEID = newEID;
		}

		@Override
		public String getPresentationName() {
			// A null target means the edit unhoists.
			return bndl.getString(newEID != null ? "fl.command.hoist.group" : "fl.command.unhoist");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			changeHoistKey(oldEID);
			// The hoist key is changed before hoistingInProgress is set and layout is requested.
			hoistingInProgress = true;
			setNeedsLayout(true);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			changeHoistKey(newEID);
			hoistingInProgress = true;
			setNeedsLayout(true);
		}
	}

	public EID addJunctor() {
		prepareForLayout();

		Set<EID> newIDs = new HashSet<EID>();
		DocumentEdit edit = new DocumentEdit(this.bndl.getString("fl.command.add.junctor"), null, newIDs);

		Vertex jrv = this.graph.addJunctor(newIDs, edit);
		// A new junctor is placed under the hoisted group so it appears in the hoisted view.
		if (this.hoistKey != null) {
			Vertex hgv = groupForKey(hoistKey);
			try {
				this.graph.setParent(jrv, hgv, edit);
			} catch (GroupCycleException | GroupRequiredException cantHappen) {
				cantHappen.printStackTrace();
			}
		}

		edit.end();

		this.addUndoableEdit(edit);

		edit.setPostOperation(new ElementsChangedPostOp(newIDs, null));
		edit.doPostOp();

		this.setNeedsLayout(true, newIDs);
		// Returns one of the new IDs, or null if none was added.
		return newIDs.isEmpty() ? null : newIDs.iterator().next();
	}

	/**
	 * Removes all junctors that have no incoming or no outgoing edges.
	 */
	public void sanitize() {
		Set<EID> sanitizeIDs = new HashSet<EID>();
		DocumentEdit edit = null;

		for (Vertex v : this.graph.vertices()) {
			if (!this.isJunctor(v.eid())) {
				continue;
			}
			// A junctor with no incoming or no outgoing edge is removed. The edit is created
			// lazily, so a graph with nothing to remove records no undo entry.
			if ((this.graph.inDegree(v, true) == 0) || (this.graph.outDegree(v, true) == 0)) {
				if (edit == null) {
					edit = new DocumentEdit(this.bndl.getString("fl.command.remove.junctors"), null, sanitizeIDs);
				}
				this.graph.removeVertex(v, false, sanitizeIDs, edit);
			}
		}
		// A non-empty sanitizeIDs implies at least one removal, so edit is non-null here.
		if (sanitizeIDs.size() > 0) {
			edit.end();
			this.addUndoableEdit(edit);

			edit.setPostOperation(new ElementsChangedPostOp(null, sanitizeIDs));
			edit.doPostOp();

			this.setNeedsLayout(false, null);
		}
	}

	/**
	 * @return The least common ancestor (i.e. deepest group) of the indirect vertices in the selection.
	 */
	@Nullable
	private Vertex selectionLeastCommonAncestor() {
		Vertex leastParent = null;
		Set<Vertex> vertices = this.selectionIndirectVertices();
		int vsize = vertices.size();
		// With one vertex the result is its parent; with none it stays null. The loop just takes
		// the only element.
		if (vsize == 1) {
			Vertex vertex = null;
			for (Vertex v : vertices) {
				vertex = v;
			}
			leastParent = this.graph.parent(vertex);
		} else if (vsize > 1) {
			leastParent = this.graph.leastCommonParent(vertices);
		}
		return leastParent;
	}

	private boolean groupNestingCheck(Vertex vertex, int maxLevel) {
		try {
			// Children are copied before iterating. Returns false once a group lies deeper than
			// maxLevel: with maxLevel 1 any child group fails; with 2, child groups pass but a
			// grandchild group fails.
			Collection<Vertex> kids = CollectionUtils.toArrayList(this.graph.children(vertex));
			for (Vertex kid : kids) {
				if (this.graph.isGroup(kid)) {
					if (maxLevel <= 1) {
						return false;
					} else if (!groupNestingCheck(kid, maxLevel - 1)) {
						return false;
					}
				}
			}
		} catch (GroupRequiredException cantHappen) {
			// A vertex that is not a group counts as passing.
			return true;
		}
		return true;
	}

	public int groupNestingLevel(Vertex vertex) {
		// Counts ancestors: a top-level vertex gives 0, a vertex inside one group gives 1.
		int parentCount = 0;
		while ((vertex = this.graph.parent(vertex)) != null) {
			parentCount++;
		}
		return parentCount;
	}

	public void groupSelection() {
		prepareForLayout();

		HashSet<EID> groupSelectionIDs = new HashSet<EID>();

		DocumentEdit edit = new DocumentEdit(this.bndl.getString("fl.command.group"), null, groupSelectionIDs);

		Vertex groupVertex = this.graph.addGroup(groupSelectionIDs, edit);
		EID groupEID = groupVertex.eid();

		if (!this.selection.isEmpty()) {
			try {
				Vertex ancestorGroup = this.selectionLeastCommonAncestor();
				if (ancestorGroup != null) {
					// The new group is first placed under the common ancestor, so it sits at the
					// same level as the branches it will receive.
					this.setParent(groupEID, ancestorGroup.eid(), false, edit);
				}

				Set<Vertex> topVertices = this.selectionIndirectVertices();
				for (Vertex vertex : topVertices) {
					// Climbs from each selected vertex until its parent is the common ancestor,
					// then moves that top-level branch into the new group. When the ancestor is
					// null, the climb stops at a vertex with no parent.
					while (vertex != null) {
						if (vertex != null) {
							Vertex parent = this.graph.parent(vertex);
							if (parent == ancestorGroup) {
								try {
									this.setParent(vertex.eid(), groupEID, false, edit);
								} catch (GroupCycleException cantHappen) {
								}
								break;
							}
							vertex = parent;
						} else {
							break;
						}
					}
				}
			} catch (GroupCycleException | GroupRequiredException | GroupClosedException cantHappen) {
				cantHappen.printStackTrace();
			}
		}

		// When hoisted and the group still has no parent, it goes under the hoisted group so it
		// stays within the hoisted view.
		if ((this.hoistKey != null) && (this.graph.parent(groupVertex) == null)) {
			try {
				this.setParent(groupEID, this.hoistKey, false, edit);
			} catch (GroupCycleException | GroupRequiredException | GroupClosedException cantHappen) {
				cantHappen.printStackTrace();
			}
		}

		// Runs after all parenting is done, so the project data sees the group's final contents.
		this.graph().makeProjectDataForGroup(groupVertex, edit);

		edit.end();

		this.addUndoableEdit(edit);

		edit.setPostOperation(new ElementsChangedPostOp(groupSelectionIDs, null));
		edit.doPostOp();

		this.setNeedsLayout(true, groupSelectionIDs);
	}

	private void setSelectedGroupsCollapsed(boolean collapsed, boolean collapseChildGroups) {
		this.setCollectionGroupsCollapsed(this.selection(), false, collapsed, collapseChildGroups);
	}

	public void setCollectionGroupsCollapsed(Set<EID> ids, boolean excludeHoistGroup, boolean collapsed, boolean collapseChildGroups) {
		boolean any = false;
		this.prepareForLayout();
		DocumentEdit edit = new DocumentEdit(collapsed ? this.bndl.getString("fl.command.collapse") : this.bndl.getString("fl.command.expand"));
		for (EID eid : ids) {
			try {
				Vertex group = this.groupForKey(eid);
				// The hoisted group is never collapsed or expanded. Groups already in the
				// requested state are skipped.
				if ((group != null) && !eid.equals(this.hoistKey)) {
					if (this.graph.isGroupCollapsed(group) != collapsed) {
						this.graph.setGroupCollapsed(group, collapsed, collapseChildGroups, edit);
						any = true;
					}
				}
			} catch (GroupRequiredException cantHappen) {
				cantHappen.printStackTrace();
			}
		}
		// If nothing changed, the edit is dropped without being registered and no GROUPS_CHANGED
		// is posted.
		if (!any) {
			return;
		}
		edit.setPostOperation(() -> {
			NotificationCenter.defaultCenter().postNotification(new Notification("GROUPS_CHANGED", this));
		});
		edit.end();
		this.addUndoableEdit(edit);
		this.setNeedsLayout(true);
		edit.doNotification();
	}

	public void expandSelectedGroups(boolean doChildren) {
		this.setSelectedGroupsCollapsed(false, doChildren);
	}

	public void collapseSelectedGroups(boolean doChildren) {
		this.setSelectedGroupsCollapsed(true, doChildren);
	}

	public boolean selectionHasGroupsCollapsed(boolean collapsed) {
		boolean result = false;
		for (EID eid : this.selection) {
			try {
				Vertex group = this.groupForKey(eid);
				if (group != null) {
					if (this.graph.isGroupCollapsed(group) == collapsed) {
						result = true;
						break;
					}
				}
			} catch (GroupRequiredException cantHappen) {
				cantHappen.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Inspects the current state of the application and deletes either the canvas selection or the selected domain class.
	 */
	@Override
	public void deleteSelection(int modifiers) {
		// A set 0x100 bit in the modifiers asks for related elements to be deleted as well.
		this.deleteSelection(((modifiers & 0x100) != 0));
	}

	public void deleteSelection(boolean deleteRelated) {
		FLDocumentController documentController = this.myDocumentController();
		assert documentController != null : "deleteSelection null controller";
		FLDocumentWindow documentWindow = documentController.myWindow();
		assert documentWindow != null : "deleteSelection null window";

		JComponent lastFocusComponent = documentWindow.getLastFocusComponent();
		JComponent canvasComponent = this.getCanvasComponent();
		JComponent domainClassTreeControl = documentWindow.getDomainClassTreeControl();

		// The canvas wins if it has focus, or if neither control has focus and it had focus last.
		// The domain class tree is handled the same way below. Otherwise nothing is deleted.
		if (canvasComponent.hasFocus() || (!domainClassTreeControl.hasFocus() && (lastFocusComponent == canvasComponent))) {
			this.deleteGraphSelection(deleteRelated);
		} else {
			if (domainClassTreeControl.hasFocus() ||
					(!canvasComponent.hasFocus() && (lastFocusComponent == domainClassTreeControl))) {
				DynamicResAction action = documentWindow.getActions().getDeleteSelectedDomainClassButtonAction();
				if (action.isEnabled()) {
					action.actionPerformed(new ActionEvent(documentWindow, 0, ""));
				}
			}
		}
	}

	public void deleteGraphSelection(boolean deleteRelated) {
		this.prepareForLayout();

		if (this.hasSelection()) {
			Set<EID> removedIDs = new HashSet<EID>();
			boolean hoistDeleted = false;
			DocumentEdit groupEdit = new DocumentEdit(bndl.getString("fl.command.delete"), removedIDs, null);
			// Iterates a copy because entries are removed from the selection inside the loop. IDs
			// no longer in the graph are still dropped from the selection.
			Set<EID> copySet = this.selectionCopy();
			for (EID selectedID : copySet) {
				GraphElement ele = graph.elementForEID(selectedID);
				if (ele != null) {
					graph.remove(ele, deleteRelated, removedIDs, groupEdit);
					if (selectedID.equals(hoistKey)) {
						hoistDeleted = true;
					}
				}
				selection.remove(selectedID);
			}

			if (hoistDeleted) {
				// Recording the unhoist inside the delete edit lets undo restore both the elements
				// and the hoist.
				groupEdit.addEdit(new HoistEdit(this.hoistKey, null));
				groupEdit.setNotification("HOIST_CHANGED");
			}
			
			this.performOperate(groupEdit);

			groupEdit.end();
			this.addUndoableEdit(groupEdit);

			groupEdit.setPostOperation(new ElementsChangedPostOp(null, removedIDs));
			groupEdit.doPostOp();

			if (hoistDeleted) {
				// The hoist key is cleared only after the edit holding the old key has been
				// registered.
				changeHoistKey(null);
				hoistingInProgress = true;
				groupEdit.doNotification();
			}
			this.setNeedsLayout(true, null);
		}
	}

	public DocumentEdit makeDocumentEdit(String name) {
		return new DocumentEdit(name);
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		// Equal values return early so no empty undo entry is recorded. A null argument never
		// equals the current value and is recorded.
		if (this.author.equals(author)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.author"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("author", author));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		if (this.title.equals(title)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.title"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("title", title));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public String getKeywords() {
		return this.keywords;
	}

	public void setKeywords(String keywords) {
		if (this.keywords.equals(keywords)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.keywords"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("keywords", keywords));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public String getComments() {
		return this.comments;
	}

	public void setComments(String comments) {
		if (this.comments.equals(comments)) {
			return;
		}
		DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.comments"));
		groupEdit.addEdit(new DocumentFieldEdit<String>("comments", comments));
		groupEdit.end();
		groupEdit.setNotification("DOCUMENT_INFO_CHANGED");
		this.addUndoableEdit(groupEdit);
		groupEdit.doNotification();
	}

	public double getGraphCompactness() {
		return this.graphCompactness;
	}

	public void setGraphCompactness(double compactness) {
		// An exact double comparison; any different value records an edit and triggers relayout
		// but posts no notification.
		if (this.graphCompactness != compactness) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.graph.compactness"));
			groupEdit.setNeedsSyncControls();
			groupEdit.addEdit(new DocumentFieldEdit<Double>("graphCompactness", compactness));
			groupEdit.end();
			this.addUndoableEdit(groupEdit);
			this.setNeedsLayout(true);
		}
	}

	public String[] getHeader() {
		return this.headers;
	}

	public String[] getFooter() {
		return this.footers;
	}

	public String replaceHeaderFooterMarkers(String source, int pageNo, int pages) {
		ResourceBundle bndl = FLRes.getInstance().getBundle();

		// Tokens come from the resource bundle and are replaced in this order, which matters if
		// one token contains another. The page-of format receives pageNo then pages, e.g. 2 and 5.
		String result = source.replace(bndl.getString("fl.token.page.number"), Integer.toString(pageNo));
		result = result.replace(bndl.getString("fl.token.page.of"), String.format(bndl.getString("fl.format.page.of"), pageNo, pages));
		// The date is the current date at render time, in the default format locale.
		result = result.replace(bndl.getString("fl.token.date.printed"), bndl.getString("fl.printed") + " " + //$NON-NLS-1$ //$NON-NLS-2$
				DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault(Locale.Category.FORMAT)).format(new Date()));
		result = result.replace(bndl.getString("fl.token.document.name"), this.myDocumentController().getFileName());
		result = result.replace(bndl.getString("fl.token.author"), getAuthor());
		result = result.replace(bndl.getString("fl.token.title"), getTitle());

		return result;
	}

	public String[] getHeaderReplaced(int pageNo, int pages) {
		String[] result = new String[3];

		// headers must be non-null and hold at least three entries; footers likewise below.
		result[0] = replaceHeaderFooterMarkers(this.headers[0], pageNo, pages);
		result[1] = replaceHeaderFooterMarkers(this.headers[1], pageNo, pages);
		result[2] = replaceHeaderFooterMarkers(this.headers[2], pageNo, pages);

		return result;
	}

	public String[] getFooterReplaced(int pageNo, int pages) {
		String[] result = new String[3];

		result[0] = replaceHeaderFooterMarkers(this.footers[0], pageNo, pages);
		result[1] = replaceHeaderFooterMarkers(this.footers[1], pageNo, pages);
		result[2] = replaceHeaderFooterMarkers(this.footers[2], pageNo, pages);

		return result;
	}

	public void setHeadersFooters(String[] headers, String[] footers, boolean sendNotification) {

		SetHeadersFootersEdit heFootEdit = new SetHeadersFootersEdit(headers, footers);
		if (heFootEdit.didChange()) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.header.footer"));
			groupEdit.addEdit(heFootEdit);
			groupEdit.end();
			groupEdit.setNotification("HEADERS_FOOTERS_CHANGED");
			this.addUndoableEdit(groupEdit);

			// The arrays are stored as passed, after the edit is registered.
			this.headers = headers;
			this.footers = footers;

			if (sendNotification) {
				groupEdit.doNotification();
			}
		}
	}

	public void setHeader(int num, String header) {
		String newFoot = null;
		int nf = -1;
		// A null footer with index -1 leaves the footers untouched. setFooter mirrors this for
		// headers.
		SetHeadersFootersEdit heFootEdit = new SetHeadersFootersEdit(header, num, newFoot, nf);
		if (heFootEdit.didChange()) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.header.footer"));
			groupEdit.addEdit(heFootEdit);
			groupEdit.end();
			groupEdit.setNotification("HEADERS_FOOTERS_CHANGED");
			this.addUndoableEdit(groupEdit);
			this.headers[num] = header;
		}
		// Posted whether or not anything changed.
		NotificationCenter.defaultCenter().postNotification(new Notification("HEADERS_FOOTERS_CHANGED", this));
	}

	public void setFooter(int num, String footer) {
		String newHead = null;
		int nh = -1;
		SetHeadersFootersEdit heFootEdit = new SetHeadersFootersEdit(newHead, nh, footer, num);
		if (heFootEdit.didChange()) {
			DocumentEdit groupEdit = new DocumentEdit(this.bndl.getString("fl.command.set.header.footer"));
			groupEdit.addEdit(heFootEdit);
			groupEdit.end();
			groupEdit.setNotification("HEADERS_FOOTERS_CHANGED");
			this.addUndoableEdit(groupEdit);
			this.footers[num] = footer;
		}
		NotificationCenter.defaultCenter().postNotification(new Notification("HEADERS_FOOTERS_CHANGED", this));
	}

	public boolean getPrintShowSelectionHalo() {
		return this.printShowSelectionHalo;
	}

	public boolean getPrintSaveInk() {
		return this.printSaveInk;
	}

	public void setPrintShowSelectionHalo(boolean show) {
		this.printShowSelectionHalo = show;
	}

	public PrintPreferences getPrintPreferences(PrinterJob pj) {
		// Preferences are created lazily, only when a printer job is given; with a null job and
		// nothing cached this returns null.
		if ((this.mPrintPrefs == null) && (pj != null)) {
			this.mPrintPrefs = new PrintPreferences(pj);
		}
		return this.mPrintPrefs;
	}
	
	public void setPrintPreferences(PrintPreferences prefs) {
		this.mPrintPrefs = prefs;
	}
	
	public void setPrintSaveInk(boolean save) {
		this.printSaveInk = save;
	}
	
	public boolean elementHasNote(EID eid) {
		// Checks the editor form of the note.
		return noteForElement(eid, true) != null;
	}

	@Nullable
	public String noteForElement(EID eid, boolean forEditor) {
		String editText = null;
		GraphElement ele = graph.elementForEID(eid);
		if (ele != null) {
			editText = graph.getNote(ele, forEditor);
		}
		return editText;
	}

	private void noteChanged(EID eid) {
		NotificationCenter.defaultCenter().postNotification(new Notification("NOTE_CHANGED", this, eid));
		// The notification is posted first, then the element is updated, then notes are
		// renumbered.
		update(eid);
		renumberNotes();
	}

	public void setNoteForElement(String nt, EID eid) {
		if (nt != null) {
			// Invalid XML 1.0 characters are stripped; an empty result becomes null so the element
			// ends up with no note.
			nt = XML.filterInvalidCharactersXML10(nt);
			if (nt.length() == 0) {
				nt = null;
			}
		}
		GraphElement ele = graph.elementForEID(eid);
		if (ele != null) {
			String oldText = graph.getNote(ele);
			if (oldText != null) {
				// The stored note is converted to editor text so it compares like-for-like with
				// nt.
				oldText = StyledTextManager.convertToEditorText(oldText);
			}
			if (ObjectUtils.different(oldText, nt)) {
				// Layout is prepared and redone only when the element's annotation is visible on
				// the canvas.
				boolean isnolo = this.isEdgeAnnotationVisibleForElement(ele);
				if (isnolo) {
					this.prepareForLayout();
				}
				Set<EID> changedIDs = new HashSet<EID>();
				changedIDs.add(eid);
				DocumentEdit groupEdit = new DocumentEdit(bndl.getString("fl.command.edit.note"), changedIDs, changedIDs, true);
				groupEdit.addEdit(new EditNoteEdit(eid, oldText, nt));
				// The note is applied directly here; EditNoteEdit only reapplies it on redo.
				graph.setNote(ele, nt, null);
				groupEdit.end();
				this.addUndoableEdit(groupEdit);
				noteChanged(eid);
				if (isnolo) {
					this.setNeedsLayout(true);
				}
			}
		}
	}

	public boolean isAnyEdgeAnnotationVisible() {
		// The document-wide flag short-circuits the scan. Otherwise only elements visible under
		// the hoisted group, or the whole graph, are checked.
		if (this.isEdgeAnnotationVisible()) {
			return true;
		}
		HashSet<EID> eids = new HashSet<EID>();
		try {
			// Any exception leaves the set empty, so the result is false.
			this.appendToVisibleSet(this.hoistKey != null ? graph.children(this.vertexForKey(this.hoistKey)) : graph.vertices(), eids);
		} catch (Exception cantHappen) {
		}
		for (EID eid : eids) {
			if (this.isEdge(eid)) {
				if (graph.getEdgeNoteVisible(this.edgeForKey(eid))) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isNoteNumbersVisible() {
		return this.noteNumbersVisible;
	}
}
