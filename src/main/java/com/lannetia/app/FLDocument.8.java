package com.lannetia.app;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.StringUtils;
import com.lorrerel.app.RDocument;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.symbol.Symbol;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.symbol.CustomSymbolDialog;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	private ResourceBundle	bndl;
	private String			author;
	private String			title;
	private String			keywords;
	private String			comments;
	private String[]		headers;
	private String[]		footers;
	private DecisionGraph	graph;
	private DomainManager	domainManager;
	private boolean			confidenceVisible;
	private boolean			edgeWeightsVisible;
	private boolean			addEntityAsSuccessor;
	private Set<EID>		selection;
	private EID				overlayEID;
	private String			overlayAttributeName;
	
	private class EditNoteEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private EID		eid;
		private String	oldText;
		private String	newText;
	
		public EditNoteEdit(EID eid, String oldText, String newText) {
			this.eid = eid;
			this.oldText = oldText;
			this.newText = newText;
		}
		
		@Override
		public String getPresentationName() {
			return getClass().getSimpleName();
		}
		
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			GraphElement e = graph.elementForEID(eid);
			if (e != null) {
				graph.setNote(e, oldText, null);
				noteChanged(eid);
			}
		}
		
		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			GraphElement e = graph.elementForEID(eid);
			if (e != null) {
				graph.setNote(e, newText, null);
				noteChanged(eid);
			}
		}
	}
		
	{
		bndl = FLRes.r.getBundle();
		author = "";
		title = "";
		keywords = "";
		comments = "";
	}
	
	/**
	 * Collects the symbol ID codes used by entities, groups and entity classes. A symbol used in
	 * several places appears once.
	 */
	private Set<String> symbolInUseSet() {
		Set<String> set = new HashSet<String>();

		for (Vertex e : graph.entities()) {
			Symbol symbol = graph.getSymbol(e);
			
			if (symbol != null) {
				set.add(symbol.getSymbolIDCode());
			}
		}

		for (Vertex e : graph.groups()) {
			Symbol symbol = graph.getSymbol(e);
			
			if (symbol != null) {
				set.add(symbol.getSymbolIDCode());
			}
		}
		
		for (EntityClass ec : domainManager.entityClassSet()) {
			Symbol symbol = ec.getSymbol();
			if (symbol != null) {
				set.add(symbol.getSymbolIDCode());
			}
		}

		return set;
	}

	/**
	 * Returns at the first entity, group or entity class whose symbol equals the given one.
	 */
	public boolean symbolInUse(Symbol symbol) {
		for (Vertex e : graph.entities()) {
			Symbol s = graph.getSymbol(e);
			if (s != null && s.equals(symbol)) {
				return true;
			}
		}

		for (Vertex e : graph.groups()) {
			Symbol s = graph.getSymbol(e);
			if (s != null && s.equals(symbol)) {
				return true;
			}
		}
		
		for (EntityClass ec : domainManager.entityClassSet()) {
			Symbol s = ec.getSymbol();
			if (s != null && s.equals(symbol)) {
				return true;
			}
		}

		return false;
	}
	
	public void manageCustomSymbols() {
		final CustomSymbolDialog dialog = new CustomSymbolDialog(myDocumentController().myWindow().getFrame(), this);
		dialog.setVisible(true);
	}
	
	private boolean canElementHaveColor(EID eid) {
		return isGroup(eid);
	}
	
	/**
	 * Only groups carry a color (asserted). An EID with no vertex yields BLUE.
	 */
	public ColorRGB colorForElement(EID eid) {
		assert canElementHaveColor(eid);
		ColorRGB color = ColorRGB.BLUE;
		Vertex v = graph.vertexForEID(eid);
		if (v != null) {
			color = graph.getColor(v);
		}
		return color;
	}
	
	public void setColorForElement(ColorRGB color, EID eid) {
		// Elements that cannot have a color are ignored here without error.
		if (canElementHaveColor(eid)) {
			prepareForLayout();
			Vertex v = graph.vertexForEID(eid);
			// No edit is recorded when the color would not change.
			if ((v != null) && ObjectUtils.different(graph.getColor(v), color)) {
				Set<EID> changedShapes = new HashSet<EID>();
				changedShapes.add(eid);
				DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.set.color"), changedShapes, changedShapes, true);
				docEdit.setNotification("COLOR_CHANGED");
				graph.setColor(v, color, docEdit);
				docEdit.end();
				addUndoableEdit(docEdit);
				setNeedsLayout(true);
				docEdit.doNotification();
			}
		}
	}
	
	public void setSelectedGroupsColor(ColorRGB color) {
		try {
			// strict is false, so UnknownAttributeException is never thrown and the catch stays
			// empty.
			setCollectionGroupsColor(this.selection(), false, color);
		} catch (UnknownAttributeException e) {
		}
	}
	
	public void setCollectionGroupsColor(Set<EID> eids, boolean strict, ColorRGB color) throws UnknownAttributeException {
		prepareForLayout();
		DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.set.color"));
		docEdit.setNotification("COLOR_CHANGED");
		for (EID eid : eids) {
			if (canElementHaveColor(eid)) {
				Vertex v = this.vertexForKey(eid);
				if (v != null) {
					if (ObjectUtils.different(graph.getColor(v), color)) {
						graph.setColor(v, color, docEdit);
					}
				}
			} else {
				// Strict mode throws at the first element that cannot have a color; otherwise such
				// elements are skipped.
				if (strict) {
					throw new UnknownAttributeException("color");
				}
			}
		}
		docEdit.end();
		addUndoableEdit(docEdit);
		setNeedsLayout(true);
		docEdit.doNotification();
	}
	
	public void beginOverlay(EID eid, String attributeName) throws OverlayException {
		graph.beginOverlay();
		overlayEID = eid;
		overlayAttributeName = attributeName;
	}
	
	public void rollbackOverlay() throws OverlayException {
		graph.rollbackOverlay();
		overlayEID = null;
		overlayAttributeName = null;
		updateAll();
	}
	
	/**
	 * Precondition: beginOverlay was called, because the edit name and changed set come from
	 * overlayEID and overlayAttributeName. The overlay's changes land in one undoable edit.
	 */
	public void commitOverlay(Runnable postOperation) throws OverlayException {
		Set<EID> eids = Collections.singleton(overlayEID);
		String presentationName = MessageFormat.format(bndl.getString("fl.command.set.0"), overlayAttributeName);
		DocumentEdit docEdit = new DocumentEdit(presentationName, eids, eids);
		if (postOperation != null) {
			docEdit.setPostOperation(postOperation);
		}
		graph.commitOverlay(docEdit);
		docEdit.end();
		addUndoableEdit(docEdit);
		// Clearing the EID makes hasActiveOverlay false again. This step is not reached if
		// commitOverlay throws.
		overlayEID = null;
		overlayAttributeName = null;
		updateAll();
	}
	
	public boolean hasActiveOverlay() {
		return overlayEID != null;
	}
	
	/**
	 * Only entities with an in-degree of 0 can take a confidence. Groups, edges and unknown EIDs
	 * return false.
	 */
	public boolean canAdjustConfidence(EID eid) {
		boolean result = false;
		Vertex v = this.entityForKey(eid);
		if (v != null) {
			int indegree = graph.inDegree(v, true);
			result = (indegree == 0);
		}
		return result;
	}
	
	public Object getConfidence(EID eid) {
		return graph.getConfidence(elementForKey(eid));
	}
	
	/**
	 * Overlay setters pass a null edit, so changes stay out of undo until commitOverlay or
	 * rollbackOverlay.
	 */
	public void setConfidenceOverlay(EID eid, FuzzyBoolean confidence) throws OverlayException {
		graph.requireOverlay();
		// Approximate comparison skips the recompute and redraw when a confidence differs only by
		// rounding.
		if (!MathUtils.approximatelyEquals(confidence.value(), FuzzyBoolean.doubleValue(getConfidence(eid)))) {
			graph.setConfidence(entityForKey(eid), confidence, null);
			// Confidences are recomputed right away so the overlay shows the values that follow
			// from the change.
			graph.operate(null);
			updateAll();
		}
	}
	
	public boolean isConfidenceVisible() {
		return confidenceVisible;
	}
	
	public void setConfidenceVisible(boolean flag) {
		prepareForLayout();
		if (flag != confidenceVisible) {
			String presentationName;
			if (flag) {
				presentationName = bndl.getString("fl.command.show.confidence");
			} else {
				presentationName = bndl.getString("fl.command.hide.confidence");
			}
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			// The edit is keyed by the field's name as a string, so it has to stay in step with
			// the field declaration.
			docEdit.addEdit(new DocumentFieldEdit<Boolean>("confidenceVisible", flag));
			docEdit.setNeedsSyncControls();
			docEdit.end();
			docEdit.setNotification("CONFIDENCE_CHANGED");
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
			docEdit.doNotification();
		}
	}
	
	public void resetConfidence() {
		prepareForLayout();
		DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.reset.confidence"));
		for (Vertex v : graph.entities()) {
			// Only drivers are reset to UNK. performOperate then recomputes the confidences that
			// depend on them.
			if (canAdjustConfidence(v.eid())) {
				graph.setConfidence(v, FuzzyBoolean.UNK, docEdit);
			}
		}
		performOperate(docEdit);
		docEdit.end();
		docEdit.setNotification("CONFIDENCE_CHANGED");
		addUndoableEdit(docEdit);
		setNeedsLayout(true);
		docEdit.doNotification();
	}
	
	public void setConfidence(EID eid, FuzzyBoolean confidence) {
		if (canAdjustConfidence(eid) && !MathUtils.approximatelyEquals(confidence.value(), FuzzyBoolean.doubleValue(getConfidence(eid)))) {
			prepareForLayout();
			String presentationName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.confidence"));
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			docEdit.setNotification("CONFIDENCE_CHANGED");
			graph.setConfidence(graph.entityForEID(eid), confidence, docEdit);
			performOperate(docEdit);
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
		}
	}
	
	public void setSelectedDriversConfidence(FuzzyBoolean confidence) {
		try {
			setCollectionDriversConfidence(this.selection(), false, confidence);
		} catch (UnknownAttributeException e) {
		}
	}
	
	public void setCollectionDriversConfidence(Set<EID> eids, boolean strict, FuzzyBoolean confidence) throws UnknownAttributeException {
		if (eids != null) {
			Set<EID> changedShapes = new HashSet<EID>();
			for (EID eid : eids) {
				// The first pass only collects drivers whose confidence would really change, so no
				// edit is recorded when nothing changes.
				if (canAdjustConfidence(eid)) {
					if (!MathUtils.approximatelyEquals(confidence.value(), FuzzyBoolean.doubleValue(getConfidence(eid)))) {
						changedShapes.add(eid);
					}
				} else {
					// In strict mode only non-entities fail; entities that have predecessors are
					// skipped without error.
					if (strict && !isEntity(eid)) {
						throw new UnknownAttributeException("confidence");
					}
				}
			}
			
			if (changedShapes.size() > 0) {
				prepareForLayout();
				String presentationName = MessageFormat.format(bndl.getString("fl.command.set.0"), bndl.getString("fl.edit.confidence"));
				DocumentEdit docEdit = new DocumentEdit(presentationName);
				// The notification is posted by the post-operation rather than by doNotification.
				docEdit.setPostOperation(() -> 
						NotificationCenter.defaultCenter().postNotification(new Notification("CONFIDENCE_CHANGED", this)));
				for (EID eid : changedShapes) {
					graph.setConfidence(graph.entityForEID(eid), confidence, docEdit);
				}
				performOperate(docEdit);
				docEdit.end();
				addUndoableEdit(docEdit);
				setNeedsLayout(true);
			}
		}
	}
	
	private boolean redactElement(EID eid, CompoundEdit cmpEdit) {
		boolean foundSomethingToRedact = false;
		
		if (canElementHaveTitle(eid)) {
			Vertex v = graph.vertexForEID(eid);
			String title = graph.getTitle(v);
			if ((title != null) && title.length() > 0) {
				graph.setTitle(v, StringUtils.redact(title, false), cmpEdit);
				update(eid);
				foundSomethingToRedact = true;
			}
		}
		
		GraphElement shape = graph.elementForEID(eid);
		String noteText = graph.getNote(shape, true);
		if ((noteText != null) && noteText.length() > 0) {
			// When the two forms of the note match, the text is redacted as one string; when they
			// differ, HTMLRedactIterator walks the text instead.
			if (noteText.equals(graph.getNote(shape, false))) {
				noteText = StringUtils.redact(noteText, false);
			} else {
				HTMLRedactIterator iterator = new HTMLRedactIterator(noteText);
				noteText = StringUtils.redact(iterator, false);
			}
			// setNote below gets a null edit, so this EditNoteEdit is the only undo record of the
			// note change. It keeps the old text taken before the note is replaced.
			EditNoteEdit editNoteEdit = new EditNoteEdit(eid, graph.getNote(shape, true), noteText);
			cmpEdit.addEdit(editNoteEdit);
			graph.setNote(shape, noteText, null);
			noteChanged(eid);
			foundSomethingToRedact = true;
		}
		
		final String userAttributeBase = "user.";
		final int userAttributeBaseLength = userAttributeBase.length();
		DocumentEdit docEdit = null;
		Set<EID> changedShapes = new HashSet<EID>();
		changedShapes.add(eid);
		
		Map<String, Object> attributes = graph().attributes(shape);
		Map<String, Object> userDefinedAttributes = new HashMap<String, Object>();
		// Names and values are copied into a separate map first, so the loop below never renames
		// attributes in the map it is iterating.
		for (String name : attributes.keySet()) {
			if (name.startsWith(userAttributeBase)) {
				userDefinedAttributes.put(name, graph.getAttribute(shape, name));
			}
		}
		
		for (String name : userDefinedAttributes.keySet()) {
			String newName = userAttributeBase + StringUtils.redact(name.substring(userAttributeBaseLength), false);

			Object value = userDefinedAttributes.get(name);
			// Only String values are redacted; other types keep their value under the redacted
			// name.
			if (value instanceof String) {
				value = StringUtils.redact((String) value, false);
			}
			
			if (docEdit == null) {
				docEdit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
			}

			// The old key is removed before the redacted one is written; if both redact to the
			// same key, the value survives because the write comes second. Both steps go into
			// cmpEdit so one undo restores the original name and value.
			graph.setAttribute(shape, name, null, cmpEdit);
			graph.setAttribute(shape, newName, value, cmpEdit);
			foundSomethingToRedact = true;
		}
		
		if (docEdit != null) {
			docEdit.end();
			cmpEdit.addEdit(docEdit);
			docEdit.doNotification();
		}

		return foundSomethingToRedact;
	}
	
	public void redactSelection() {
		if (hasSelection()) {
			prepareForLayout();
			Set<EID> changedShapes = new HashSet<EID>();
			// changedShapes is passed in empty and filled by the loop, so only elements that
			// really got redacted are in it.
			DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.redact"), changedShapes, changedShapes, true);
			boolean foundSomethingToRedact = false;
			for (EID eid : selection) {
				if (redactElement(eid, docEdit)) {
					foundSomethingToRedact = true;
					changedShapes.add(eid);
				}
			}
			
			// With nothing to redact no edit is added and no notification is posted.
			if (foundSomethingToRedact) {
				docEdit.setPostOperation(() -> {
					NotificationCenter.defaultCenter().postNotification(new Notification("TITLE_CHANGED", this));
					NotificationCenter.defaultCenter().postNotification(new Notification("USER_DEFINED_ATTRIBUTE_CHANGED", this));
				});
				docEdit.end();
				addUndoableEdit(docEdit);
				setNeedsLayout(true);
				// doPostOp runs the post-operation now, posting both change notifications once for
				// the whole redaction.
				docEdit.doPostOp();
			}
		}
	}

	public void redactAll() {
		prepareForLayout();
		DocumentEdit docEdit = new DocumentEdit(bndl.getString("fl.command.redact"), true);
		boolean foundSomethingToRedact = false;
		
		for (GraphElement e : graph.elements()) {
			if (redactElement(e.eid(), docEdit)) {
				foundSomethingToRedact = true;
			}
		}
		
		if (!title.isEmpty()) {
			setTitle(StringUtils.redact(title, false));
		}
		if (!author.isEmpty()) {
			setAuthor(StringUtils.redact(author, false));
		}
		if (!keywords.isEmpty()) {
			setKeywords(StringUtils.redact(keywords, false));
		}
		if (!comments.isEmpty()) {
			setComments(StringUtils.redact(comments, false));
		}
		
		// Headers and footers are cleared rather than redacted. The loop bound comes from headers,
		// so footers must be at least as long.
		for (int index = 0; index < headers.length; ++index) {
			if ((headers[index] != null) && !headers[index].isEmpty()) {
				setHeader(index, "");
			}
			if ((footers[index] != null) && !footers[index].isEmpty()) {
				setFooter(index, "");
			}
		}

		final String userAttributeBase = "user.";
		final int userAttributeBaseLength = userAttributeBase.length();
		DocumentEdit docEdit2 = null;
		
		Map<String, Object> attributes = graph().attributes();
		Map<String, Object> userDefinedAttributes = new HashMap<String, Object>();
		for (String name : attributes.keySet()) {
			if (name.startsWith(userAttributeBase)) {
				userDefinedAttributes.put(name, graph.getAttribute(name));
			}
		}
		
		for (String name : userDefinedAttributes.keySet()) {
			String newName = userAttributeBase + StringUtils.redact(name.substring(userAttributeBaseLength), false);

			Object value = userDefinedAttributes.get(name);
			if (value instanceof String) {
				value = StringUtils.redact((String) value, false);
			}
			
			if (docEdit2 == null) {
				docEdit2 = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
			}

			graph.setAttribute(name, null, docEdit);
			graph.setAttribute(newName, value, docEdit);
			foundSomethingToRedact = true;
		}
		
		if (docEdit2 != null) {
			docEdit2.end();
			docEdit.addEdit(docEdit2);
			docEdit2.doNotification();
		}

		// Resources are renamed in order to "Resource 1", "Resource 2", ... with abbreviations
		// "R1", "R2", ..., each through a copy set with docEdit.
		GenericObjectList resources = graph.getResources();
		if (resources != null) {
			int i = 0;
			for (Resource r : (Vector<Resource>) resources.elements()) {
				Resource newR = new Resource(r);
				++i;
				newR.setName("Resource " + Integer.toString(i));
				newR.setAbbreviation("R" + Integer.toString(i));
				graph.setResource(newR, docEdit);
			}
		}
		
		GenericObjectList calendars = graph.getCalendars();
		if (calendars != null) {
			int i = 0;
			for (Workweek c : (Vector<Workweek>) calendars.elements()) {
				// The calendar named by "fl.standard" keeps its name. The counter advances only
				// for renamed calendars, so the first custom one becomes "Calendar 1" wherever it
				// sits.
				if (ObjectUtils.different(c.getName(), FLRes.r.get("fl.standard"))) {
					Workweek newC = new Workweek(c);
					++i;
					newC.setName("Calendar " + Integer.toString(i));
					graph.setCalendar(newC, docEdit);
				}
			}
		}

		if (foundSomethingToRedact) {
			docEdit.setPostOperation(() -> {
				NotificationCenter.defaultCenter().postNotification(new Notification("TITLE_CHANGED", this));
				NotificationCenter.defaultCenter().postNotification(new Notification("USER_DEFINED_ATTRIBUTE_CHANGED", this));
			});
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
			docEdit.doPostOp();
		}
	}
	
	public boolean isAddEntityAsSuccessor() {
		return addEntityAsSuccessor;
	}
	
	public void setAddEntityAsSuccessor(boolean flag) {
		if (flag != addEntityAsSuccessor) {
			String presentationName;
			if (flag) {
				presentationName = bndl.getString("fl.command.add.successor");
			} else {
				presentationName = bndl.getString("fl.command.add.predecessor");
			}
			
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			docEdit.setNeedsSyncControls();
			docEdit.addEdit(new DocumentFieldEdit<Boolean>("addEntityAsSuccessor", flag));
			docEdit.end();
			addUndoableEdit(docEdit);
		}
	}
	
	public boolean isEdgeWeightsVisible() {
		return edgeWeightsVisible;
	}

	/**
	 * The document-wide flag shows every weight; otherwise only edges whose own weight-visible
	 * flag is set show it.
	 */
	public boolean isEdgeWeightVisibleForEID(EID eid) {
		return edgeWeightsVisible || getEdgeWeightVisibleForShape(eid);
	}

	public boolean getEdgeWeightVisibleForShape(EID eid) {
		boolean b = false;
		GraphElement e = graph.elementForEID(eid);
		// Non-edges and unknown EIDs count as not visible.
		if ((e != null) && (e instanceof Edge)) {
			b = graph.getEdgeWeightVisible((Edge) e);
		}
		return b;
	}

	public void setEdgeWeightsVisible(boolean flag) {
		prepareForLayout();
		if (flag != edgeWeightsVisible) {
			String presentationName;
			if (flag) {
				presentationName = bndl.getString("fl.command.show.edge.weights");
			} else {
				presentationName = bndl.getString("fl.command.hide.edge.weights");
			}
			DocumentEdit docEdit = new DocumentEdit(presentationName);
			docEdit.setNeedsSyncControls();
			docEdit.addEdit(new DocumentFieldEdit<Boolean>("edgeWeightsVisible", flag));
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
			docEdit.doNotification();
		}
	}
	
	public Double getEdgeWeight(EID eid) {
		return graph.getEdgeWeight(edgeForKey(eid));
	}
	
	public void setEdgeWeightOverlay(EID eid, double weight) throws OverlayException {
		graph.requireOverlay();
		if (!MathUtils.approximatelyEquals(weight, getEdgeWeight(eid).doubleValue())) {
			graph.setEdgeWeight(edgeForKey(eid), weight, null);
			graph.operate(null);
			updateAll();
		}
	}
	
	public void setEdgeWeight(EID eid, double weight) {
		prepareForLayout();
		String presentationName = bndl.getString("fl.command.set.edge.weight");
		DocumentEdit docEdit = new DocumentEdit(presentationName);
		boolean needsCommit = false;
		Edge e = edgeForKey(eid);
		if (!MathUtils.approximatelyEquals(graph.getEdgeWeight(e).doubleValue(), weight)) {
			graph.setEdgeWeight(e, weight, docEdit);
			needsCommit = true;
		}
		// Only a changed weight leads to a recompute, an undo record and a notification.
		if (needsCommit) {
			docEdit.setPostOperation(() -> NotificationCenter.defaultCenter().postNotification(new Notification("EDGE_WEIGHT_CHANGED", this)));
			performOperate(docEdit);
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
		}
	}
	
	public void setSelectionEdgeWeight(double weight) {
		try {
			setCollectionEdgeWeight(this.selection(), false, weight);
		} catch (UnknownAttributeException e) {
		}
	}
	
	public void setCollectionEdgeWeight(Set<EID> eids, boolean strict, double weight) throws UnknownAttributeException {
		prepareForLayout();
		String presentationName = bndl.getString("fl.command.set.edge.weight");
		DocumentEdit docEdit = new DocumentEdit(presentationName);
		boolean needsCommit = false;
		for (EID eid : eids) {
			Edge e = edgeForKey(eid);
			if (e != null) {
				Double eWeight = graph.getEdgeWeight(e);
				// Edges with no weight are skipped, as are weights that already match within
				// rounding.
				if ((eWeight != null) && !MathUtils.approximatelyEquals(eWeight.doubleValue(), weight)) {
					graph.setEdgeWeight(e, weight, docEdit);
					needsCommit = true;
				}
			} else {
				// In strict mode a non-edge in the set throws; otherwise it is skipped.
				if (strict) {
					throw new UnknownAttributeException("weight");
				}
			}
		}
		if (needsCommit) {
			docEdit.setNotification("EDGE_WEIGHT_CHANGED");
			performOperate(docEdit);
			docEdit.end();
			addUndoableEdit(docEdit);
			setNeedsLayout(true);
		}
	}
	
	public void setSelectionEdgeWeightVisible(boolean flag) {
		try {
			setCollectionEdgeWeightVisible(this.selection(), false, flag);
		} catch (UnknownAttributeException e) {
		}
	}
	
}
