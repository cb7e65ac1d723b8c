package com.lannetia.app;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.undo.SmartNamedCompoundEdit;
import com.lannetia.app.project.Resource;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	private String title = "";
	private Set<EID> selection;
	private ResourceBundle bndl = FLRes.r.getBundle();
	private DecisionGraph graph;

	private String[] headers;
	private String[] footers;


	public static class GroupClosedException extends Exception {

		private static final long serialVersionUID = 1L;

		public GroupClosedException(String s) {
			super(s);
		}

	}
	

	private interface GraphElementMatcher {
		public boolean match(GraphElement element);
	}
	
	
	private class FindMatcher implements GraphElementMatcher {

		private FindAttributes findAttrs;
		private Object pattern;
		private boolean searchLabels;
		private boolean searchNotes;
		private boolean searchAttrNames;
		private boolean searchAttrValues;
		private boolean searchResources;

		public FindMatcher(String pattern, FindAttributes findAttrs) {
			setupAttrs(findAttrs);
			// The pattern must be prepared after setupAttrs, because prepareSearch uses the
			// attributes stored there.
			this.pattern = this.findAttrs.prepareSearch(pattern);
		}


		public FindMatcher(String pattern, String findAttrsString) {
			
			FindAttributes defaultFindAttrs = new FindAttributes();

			if (findAttrsString != null) {
				String[] fastSettings = findAttrsString.split(",");
				for (String setting: fastSettings) {
					String s = setting.trim();
					if (s.equals("titles") || s.equals("title")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName(), true);
					} else if (s.equals("annotations") || s.equals("annotation") || s.endsWith("notes") || s.endsWith("note")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName(), true);
					} else if (s.equals("attrnames")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName(), true);
					} else if (s.equals("attrvalues")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName(), true);
					} else if (s.equals("resources")) {
						defaultFindAttrs.put(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName(), true);
					} else if (s.equals("regex")) {
						defaultFindAttrs.put(FindAttributes.StandardSettings.REGULAR_EXPRESSION.toAttributeName(), true);
					} else if (s.equals("casesensitive")) {
						defaultFindAttrs.put(FindAttributes.StandardSettings.CASE_SENSITIVE.toAttributeName(), true);
					} else if (s.equals("wholewords") || s.equals("wholeword")) {
						defaultFindAttrs.put(FindAttributes.StandardSettings.WHOLE_WORDS_ONLY.toAttributeName(), true);
					}
				}
			}
			
			setupAttrs(defaultFindAttrs);
			this.pattern = this.findAttrs.prepareSearch(pattern);
		}
		
		
		/**
		 * Each search is on when its attribute is present at all; the stored value is never read.
		 * Resource search also needs a project start date.
		 */
		private void setupAttrs(FindAttributes attrs) {
			findAttrs = attrs;
			searchLabels = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName()) != null;
			searchNotes = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName()) != null;
			searchAttrNames = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName()) != null;
			searchAttrValues = this.findAttrs.get(FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName()) != null;
			searchResources = getProjectStartDate() != null && this.findAttrs.get(FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName()) != null;
		}
		

		/**
		 * Only elements inside the hoist can match. Vertices are checked by title, note,
		 * user-defined attribute name and value, and resources. Edges are checked only by note and
		 * user-defined attributes. The first hit returns true.
		 */
		@Override
		public boolean match(GraphElement element) {			
			if (isVertex(element.eid())) {
				Vertex vertex = (Vertex) element;
				if (inHoist(vertex)) {
					if (searchLabels) {
						String label = graph.getTitle(vertex);
						if (label != null && findAttrs.isMatch(pattern, label)) {
							return true;
						}
					}
					
					if (searchNotes) {
						String notes = graph.getNote(vertex, false);
						if (notes != null && findAttrs.isMatch(pattern, notes)) {
							return true;
						}
					}
					
					if (searchAttrNames) {
						Map<String, Object>attrs = graph.attributes(vertex);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String name = attrName;
									if (findAttrs.isMatch(pattern, name)) {
										return true;
									}
								}
							}
						}
					}
					
					if (searchAttrValues) {
						Map<String, Object>attrs = graph.attributes(vertex);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String value = attrs.get(attrName).toString();
									if (findAttrs.isMatch(pattern, value)) {
										return true;
									}
								}
							}
						}
					}


					if (searchResources) {
						Resource[] resources = getResources(vertex.eid());
						if (resources != null) {
							for (Resource r: resources) {
								String resourceName = r.getName();
								if (findAttrs.isMatch(pattern, resourceName)) {
									return true;
								}
								String resourceAbbrev = r.getAbbreviation();
								// The abbreviation is tested only when it differs from the name,
								// so the same text is not matched twice.
								if (resourceAbbrev != null && !resourceAbbrev.equals(resourceName)) {
									if (findAttrs.isMatch(pattern, resourceAbbrev)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
			
			if (isEdge(element.eid())) {
				Edge edge = (Edge) element;
				if (inHoist(edge)) {
					if (searchNotes) {
						String notes = graph.getNote(edge, false);
						if (notes != null && findAttrs.isMatch(pattern, notes)) {
							return true;
						}
					}
					
					if (searchAttrNames) {
						Map<String, Object>attrs = graph.attributes(edge);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String name = attrName;
									if (findAttrs.isMatch(pattern, name)) {
										return true;
									}
								}
							}
						}
					}
					
					if (searchAttrValues) {
						Map<String, Object>attrs = graph.attributes(edge);
						if (attrs != null) {
							for (String attrName: attrs.keySet()) {
								if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName)) {
									String value = attrs.get(attrName).toString();
									if (findAttrs.isMatch(pattern, value)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
						
			return false;
		}
	}

	
	private class StopRenderWithFindShading implements MouseListener, KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
			setRenderWithFindShading(false);
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyTyped(KeyEvent e) {
			setRenderWithFindShading(false);
		}

		/**
		 * The ignore flag swallows exactly one click and is then cleared.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (_ignoreStopRenderWithFindShading) {
				_ignoreStopRenderWithFindShading = false;
			} else {
			 setRenderWithFindShading(false);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		/**
		 * A press clears the ignore flag and always ends find shading, as does any key press or
		 * typed key. Key release and mouse movement do not.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			_ignoreStopRenderWithFindShading = false;
			setRenderWithFindShading(false);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}
	}
	
	private boolean _ignoreStopRenderWithFindShading;

		
	public class DocumentEdit extends SmartNamedCompoundEdit {

		private static final long serialVersionUID = 1L;

		private String name;
		private Set<EID> selectionAfterUndo;
		private Set<EID> selectionAfterRedo;
		private boolean animate;
		private boolean syncControls;
		private Runnable postOperation;
		private String notification;

		public DocumentEdit(String name, Set<EID> selAfterUndo, Set<EID> selAfterRedo, boolean animate) {
			super(name);
			selectionAfterUndo = selAfterUndo;
			selectionAfterRedo = selAfterRedo;
			this.animate = animate;
		}

		public DocumentEdit(String name, Set<EID> selAfterUndo, Set<EID> selAfterRedo) {
			this(name, selAfterUndo, selAfterRedo, true);

		}

		/**
		 * Both the undo and the redo selection start as copies of the current selection, so later
		 * changes to the live selection do not affect them.
		 */
		public DocumentEdit(String name, boolean animate) {
			this(name, new HashSet<EID>(selection()), new HashSet<EID>(selection()), animate);
		}

		public DocumentEdit(String name) {
			this(name, true);
		}

		public Vector<UndoableEdit> getUndoableEdits() {
			return new Vector<UndoableEdit>(edits);
		}

		@Override
		public String getPresentationName() {
			return name;
		}

		public void setPostOperation(Runnable Op) {
			postOperation = Op;
		}

		/**
		 * Layout is prepared before the child edits are undone and requested afterwards with the
		 * stored selection. Control sync, the post operation and the notification run only after
		 * that layout request.
		 */
		@Override
		public void undo() {
			prepareForLayout();
			super.undo();
			setNeedsLayout(animate, selectionAfterUndo);
			if (syncControls) {
				myDocumentController().syncWindowControlsToDocument();
			}
			if (postOperation != null) {
				postOperation.run();
			}
			if (notification != null) {
				doNotification();
			}
		}

		@Override
		public void redo() {
			prepareForLayout();
			super.redo();
			setNeedsLayout(animate, selectionAfterRedo);
			if (syncControls) {
				myDocumentController().syncWindowControlsToDocument();
			}
			if (postOperation != null) {
				postOperation.run();
			}
			if (notification != null) {
				doNotification();
			}
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNeedsSyncControls() {
			syncControls = true;
		}

		public void setNotification(String s) {
			notification = s;
		}

		public void doNotification() {
			if (notification != null) {
				NotificationCenter.defaultCenter().postNotification(new Notification(notification, FLDocument.this));
			}
		}

		public void doPostOp() {
			if (postOperation != null) {
				postOperation.run();
			}
		}

	}
	
	private class ElementsChangedPostOp implements Runnable {

		Set<EID> addedIDs;
		Set<EID> removedIDs;
		boolean willUndo;

		ElementsChangedPostOp(Set<EID> added, Set<EID> removed) {
			willUndo = false;
			addedIDs = added;
			removedIDs = removed;
		}

		/**
		 * Each call flips direction, so this relies on runs strictly alternating do, undo, redo,
		 * undo... The first run reports added as added; the next swaps the two sets. For example,
		 * added {a} and removed {b} report ({a},{b}), then ({b},{a}), then ({a},{b}) again.
		 */
		@Override
		public void run() {
			Set<EID>[] tmp = new Set[2];
			tmp[0] = (willUndo) ? removedIDs : addedIDs;
			tmp[1] = (willUndo) ? addedIDs : removedIDs;
			setIncrementalAddedRemoved(tmp[0], tmp[1]);
			willUndo = !willUndo;
			NotificationCenter.defaultCenter().postNotification(
					new Notification("ELEMENTS_CHANGED", FLDocument.this, tmp));
		}

	}

	private class DocumentFieldEdit<T> extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private Field mField;
		private T mOldValue;
		private T mNewValue;

		/**
		 * The new value is written in the constructor, so creating this edit applies the change.
		 * The field is looked up by name on FLDocument only. If the lookup fails, the stack trace
		 * is printed and mField stays null, so undo and redo change nothing.
		 */
		public DocumentFieldEdit(String fieldName, T newValue) {
			mNewValue = newValue;
			try {
				mField = FLDocument.class.getDeclaredField(fieldName);
				mField.setAccessible(true);
				mOldValue = (T) mField.get(FLDocument.this);
				mField.set(FLDocument.this, mNewValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getPresentationName() {
			// The resource key is "Change " followed by the field name, so each field used here
			// needs a matching bundle entry.
			return bndl.getString("Change " + mField.getName());
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			try {
				if (mField != null)
					mField.set(FLDocument.this, mOldValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			try {
			if (mField != null)
				mField.set(FLDocument.this, mNewValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * There are exactly three header slots and three footer slots, and each array passed in must
	 * have at least three entries. Bit i of each mask marks slot i as changed. For example, a
	 * change to slot 2 only gives a mask of 1 << 2 = 4. Undo and redo touch only the marked slots.
	 */
	private class SetHeadersFootersEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;

		private String[] oldHeaders;
		private String[] newHeaders;
		private int headersAffected;

		private String[] oldFooters;
		private String[] newFooters;
		private int footersAffected;

		// set all headers and footers
		public SetHeadersFootersEdit(String[] newHeaders, String[] newFooters) {
			String[] myNewHeaders = new String[3];
			String[] myNewFooters = new String[3];
			for (int i = 0; i < 3; i++) {
				myNewHeaders[i] = newHeaders[i];
				myNewFooters[i] = newFooters[i];
			}
			// The constructor only records the old and new values and does not write headers or
			// footers.
			initEdit(myNewHeaders, myNewFooters);
		}

		// set one specific header and one specific footer, leaving the others as is;
		// an index that matches no slot leaves all of that kind as is
		public SetHeadersFootersEdit(String inNewHeader, int inHeaderIndex, String inNewFooter, int inFooterIndex) {

			String[] myNewHeaders = new String[3];
			String[] myNewFooters = new String[3];
			for (int i = 0; i < 3; i++) {
				myNewHeaders[i] = (inHeaderIndex == i) ? inNewHeader : headers[i];
				myNewFooters[i] = (inFooterIndex == i) ? inNewFooter : footers[i];
			}
			initEdit(myNewHeaders, myNewFooters);
		}

		/**
		 * The old values must be non-null, because equals is called on them.
		 */
		private void initEdit(String[] myNewHeaders, String[] myNewFooters) {
			oldHeaders = new String[3];
			oldFooters = new String[3];
			for (int i = 0; i < 3; i++) {
				oldHeaders[i] = headers[i];
				oldFooters[i] = footers[i];
			}

			newHeaders = myNewHeaders;
			headersAffected = 0;

			newFooters = myNewFooters;
			footersAffected = 0;

			for (int i = 0; i < 3; i++) {
				if (newHeaders != null)
					if (!oldHeaders[i].equals(newHeaders[i]))
						headersAffected |= 1 << i;
				if (newFooters != null)
					if (!oldFooters[i].equals(newFooters[i]))
						footersAffected |= 1 << i;
			}
		}

		public boolean didChange() {
			return (headersAffected != 0) || (footersAffected != 0);
		}

		@Override
		public String getPresentationName() {
			return bndl.getString("fl.command.set.header.footer");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			for (int i = 0; i < 3; i++) {
				if ((headersAffected & (1 << i)) != 0)
					headers[i] = oldHeaders[i];
				if ((footersAffected & (1 << i)) != 0)
					footers[i] = oldFooters[i];
			}
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			for (int i = 0; i < 3; i++) {
				if ((headersAffected & (1 << i)) != 0)
					headers[i] = newHeaders[i];
				if ((footersAffected & (1 << i)) != 0)
					footers[i] = newFooters[i];
			}
		}

	}


	private class EditNoteEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;
		private EID eid;
		private String oldText;
		private String newText;

		public EditNoteEdit(EID eid, String oldNote, String newNote) {
			this.eid = eid;
			this.oldText = oldNote;
			this.newText = newNote;
		}

		@Override
		public String getPresentationName() {
			return this.getClass().getSimpleName();
		}

		/**
		 * If the element is no longer in the graph, the note is left unchanged and no change is
		 * reported.
		 */
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			GraphElement element = graph.elementForEID(eid);
			if (element != null){
				graph.setNote(element, oldText, null);
				noteChanged(eid);
			}
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			GraphElement element = graph.elementForEID(eid);
			if (element != null){
				graph.setNote(element, newText, null);
				noteChanged(eid);
			}
		}
	}
	
	
	public class NoteSummary implements Comparable<NoteSummary> {
		private EID eid;
		private int number;
		private String text;

		public NoteSummary(EID eid, int number, String text) {
			this.eid = eid;
			this.number = number;
			this.text = text;
		}

		public EID getEID() {
			return eid;
		}

		public int getNumber() {
			return number;
		}

		public String getText() {
			return text;
		}

		/**
		 * Summaries sort by number alone, so two summaries with the same number compare as equal.
		 */
		@Override
		public int compareTo(NoteSummary o) {
			return Integer.compare(this.number, o.number);
		}

		/**
		 * For an entity, the type ID is shown in parentheses only when it is nonzero, and the
		 * title is quoted only when it is non-empty.
		 */
		public String getElementSummaryString() {
			StringBuilder sb = new StringBuilder();
			if (isEdge(eid)) {
				sb.append(bndl.getString("fl.edge"));
			} else if (isJunctor(eid)) {
				sb.append(bndl.getString("fl.junctor"));
			} else if (isEntity(eid)) {
				sb.append(bndl.getString("fl.entity"));
				int typeID = typeIDForElement(eid);
				if (typeID != 0) {
					sb.append(" (");
					sb.append(typeID);
					sb.append(")");
				}
				sb.append(", ");
				sb.append(getEntityClass(eid).getName());
				String title = titleForElement(eid);
				if (title != null && title.length() != 0) {
					sb.append(" \"");
					sb.append(titleForElement(eid));
					sb.append("\"");
				}
			} else if (isGroup(eid)) {
				sb.append(bndl.getString("fl.group"));
				String title = titleForElement(eid);
				if (title != null && title.length() != 0) {
					sb.append(" \"");
					sb.append(titleForElement(eid));
					sb.append("\"");
				}
			} else {
				sb.append("UNKNOWN");
			}
			return sb.toString();
		}

		public boolean isHidden() {
			return isHiddenInCollapse(eid);
		}
	}

	
	/**
	 * The runnables run in vector order; if one throws, the rest are skipped.
	 */
	private class RunnableVector implements Runnable {

		Vector<Runnable> vector;

		public RunnableVector(Vector<Runnable> vector) {
			this.vector = vector;
		}

		@Override
		public void run() {
			for (Runnable runnable : vector) {
				runnable.run();
			}
		}

	}


	public class CustomSymbolsEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;
		private Vector<Symbol> symbolsChanged;
		private boolean removed;
		private boolean inUse;

		public CustomSymbolsEdit(Vector<Symbol> symbols, boolean removed, boolean inUse) {
			this.symbolsChanged = symbols;
			this.removed = removed;
			this.inUse = inUse;
		}

		/**
		 * The flag sent is true when the symbols are now removed. A removal redone gives true ^
		 * false = true; a removal undone gives true ^ true = false; an import undone gives false ^
		 * true = true.
		 */
		public void doNotify(boolean isUndo) {
			if (inUse) {
				NotificationCenter.defaultCenter().postNotification(
						new Notification("SYMBOL_CHANGED", FLDocument.this));
			}
			NotificationCenter.defaultCenter()
					.postNotification(
							new Notification("CUSTOM_SYMBOLS_CHANGED", FLDocument.this,
									new Object[] { removed ^ isUndo, symbolsChanged }));
		}

		@Override
		public String getPresentationName() {
			return bndl.getString(removed ? "fl.command.remove.symbols" : "fl.command.import.symbol");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			for (Symbol symbol : symbolsChanged) {
				if (removed) {
					getSymbolManager().enableSymbol(symbol);
				} else {
					getSymbolManager().disableSymbol(symbol);
				}
			}
			doNotify(true);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			for (Symbol symbol : symbolsChanged) {
				if (removed) {
					getSymbolManager().disableSymbol(symbol);
				} else {
					getSymbolManager().enableSymbol(symbol);
				}
			}
			doNotify(false);

		}

	}


	private static class ColorMenuItem extends JMenuItem {

		ColorMenuItem(String text) {
			super(text);
		}

		ColorMenuItem(String text, Icon icon) {
			super(text, icon);
		}

		/**
		 * Returns the label text, so any code that shows or compares this item as a string uses
		 * its label.
		 */
		@Override
		public String toString() {
			return this.getText();
		}

	}

}
