package com.lannetia.app;
import com.lorrerel.ObjectUtils;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.xml.XML;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.print.PrintPreferences;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.UserDefinedAttrsShape;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.symbol.SymbolManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	private DecisionGraph graph;
	
	private boolean confidenceVisible;
	private boolean edgeWeightsVisible;
	private boolean noteNumbersVisible;
	private boolean edgeAnnotationsVisible;
	private boolean addEntityAsSuccessor;
	private boolean entityIDVisible;
	private boolean userDefinedAttributesVisible;
	private boolean projectManagementVisible;
	private boolean criticalPathVisible;
	private LayoutEngine.Orientation orientation;
	private LayoutEngine.Bias bias;
	private DomainManager domainManager;
	private boolean annotationToBrowse;
	private PrintPreferences mPrintPrefs;
	private String [] footers;
	private String [] headers;
	private boolean printShowSelectionHalo;
	private boolean printSaveInk;
	private ResourceBundle bndl = FLRes.r.getBundle();
	private String author = "";
	private String title = "";
	private String keywords = "";
	private String comments = "";
	public double graphCompactness = 1.0;
	
	private SymbolManager symbolManager;
	
	private double entityTitleWidth = 1.0;

	private int projectManagementShown = 9;
	private GraphFontSpec entityTitleFont = EntityShape.getDefaultTitleFont();
	private GraphFontSpec entityClassFont = EntityShape.getDefaultClassFont();
	private GraphFontSpec groupTitleFont = GroupShape.getDefaultTitleFont();
	private GraphFontSpec defaultNoteFont = AnnotationShape.getDefaultNoteFont();
	private GraphFontSpec projectManagementFont = EntityShape.getDefaultDateFont();

	private ExtendedXMLExportSettings extendedXMLExportSettings;
	private EID hoistKey;
	private UUID documentUUID;
	
	private Point2 graphScrollPos = Point2.ZERO;
	private double graphZoomFraction = 1.0;
	private int chartTitleColumnWidth = 104;
	private int chartClassColumnWidth = 90;
	private int chartResourceColumnWidth = 60;
	private String canvasMode = "graph";
	private boolean chartClassVisible = true;
	private boolean chartStartDateVisible = true;
	private boolean chartEndDateVisible = true;
	private boolean chartEffortVisible = true;
	private boolean chartCompletionVisible = true;
	private boolean chartResourceVisible = true;
	private Point2 chartScrollPos = Point2.ZERO;
	private double chartZoomFraction = 1.0;
	
	private HashMap<String, Object> mCodecOptions = new HashMap<>();
	private HashMap<String, Integer> udaLabelData;
	private Set<EID> selection;

	private GraphFontSpec userDefinedAttrsFont = UserDefinedAttrsShape.getDefaultUDAFont();

	public SortedMap getUserDefinedAttributesNoPrefix(EID eid) {
		Map<String, ?> uda = graph().attributes(graph.elementForEID(eid));

		TreeMap<String, Object> result = new TreeMap<String, Object>();
		
		// All user attributes are shown if they are visible document-wide or for this shape.
		// Otherwise only the names in the entity class's comma-separated filter list are shown.
		boolean showUDA = isUserDefinedAttributesVisible() || getUserDefinedAttributesVisibleForShape(eid);
		
		Set<String> showOnlyAttrs = null;
		if (!showUDA) {
			EntityClass entityClass = getEntityClass(eid);
			if (entityClass != null && entityClass.getFilterUserDefinedAttrs()) {
				String s = (String) entityClass.getUserDefinedAttrs();
				if (s != null && s.length() > 0)
					showOnlyAttrs = setFromCSVString(s);
			}
		}
		
		for (String attrName : uda.keySet()) {
			if (attrName.startsWith("user.")) {
				String localAttrName = attrName.substring("user.".length());
				if (showUDA) {
					result.put(localAttrName, uda.get(attrName));
				} else if (showOnlyAttrs != null && showOnlyAttrs.contains(localAttrName)) {
					result.put(localAttrName, uda.get(attrName));
				}
			}
		}
		
		// This returns null rather than an empty map when no attribute qualifies. Keys are sorted
		// by name with the "user." prefix removed.
		return result.isEmpty() ? null : result;
	}
	
	public void setCollectionUserDefinedAttribute(Set<EID> keys, String attrName, Object value) {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Set<EID> changedKeys = new HashSet<EID>();
		for (EID k : keys) {
			GraphElement ge = elementForKey(k);
			Object currentValue = graph.getAttribute(ge, attrName);
			// Elements whose value already matches are skipped. An undo entry is recorded only if
			// at least one element actually changed.
			if (!ObjectUtils.same(value, currentValue)) {
				graph.setAttribute(ge, attrName, value, edit);
				changedKeys.add(k);
				changed = true;
			}
		}
		if (changed) {
			// The edit is ended and registered for undo, and layout is flagged, before listeners
			// are notified. Listeners therefore see the new state and the undo entry.
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			if (shouldLayoutBecauseUserDefinedAttributesChanged(changedKeys))
				setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public void setCollectionUserDefinedAttributeMulti(Set<EID> keys, Map<String, Object> data) {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Set<EID> changedKeys = new HashSet<EID>();
		for (EID k : keys) {
			GraphElement ge = elementForKey(k);
			
			boolean elementChanged = false;
			for (String attrName : data.keySet()) {
				Object value = data.get(attrName);
				Object currentValue = graph.getAttribute(ge, attrName);
				if (!ObjectUtils.same(value, currentValue)) {
					graph.setAttribute(ge, attrName, value, edit);
					elementChanged = true;
				}
			}
			
			// A key counts as changed if any one of its attributes changed, even if the other
			// entries in data already matched.
			if (elementChanged) {
				changedKeys.add(k);
				changed = true;
			}
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			if (shouldLayoutBecauseUserDefinedAttributesChanged(changedKeys))
				setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public void renameCollectionUserDefinedAttribute(Set<EID> keys, String oldAttrName, String newAttrName) {
		// Without this check, the old name would be cleared and then set again to the same value,
		// which records an edit that changes nothing.
		if (oldAttrName.equals(newAttrName)) {
			return;
		}
		
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Set<EID> changedKeys = new HashSet<EID>();
		for (EID k : keys) {
			GraphElement ge = elementForKey(k);
			// A value is moved only where the old attribute is non-null. The old name is cleared
			// before the new one is set.
			Object currentValue = graph.getAttribute(ge, oldAttrName);
			if (currentValue != null) {
				graph.setAttribute(ge, oldAttrName, null, edit);
				graph.setAttribute(ge, newAttrName, currentValue, edit);
				changedKeys.add(k);
				changed = true;
			}
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			if (shouldLayoutBecauseUserDefinedAttributesChanged(changedKeys))
				setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	public Object getGraphUserDefinedAttribute(String attrName) {
		return graph.getAttribute(attrName);
	}

	public void setGraphUserDefinedAttribute(String attrName, Object value) {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Object currentValue = graph.getAttribute(attrName);
		if (!ObjectUtils.same(value, currentValue)) {
			graph.setAttribute(attrName, value, edit);
			changed = true;
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			// Graph-level attribute changes always request layout; they do not consult
			// shouldLayoutBecauseUserDefinedAttributesChanged.
			setNeedsLayout(true);
			edit.doNotification();
		}
	}

	public void renameGraphUserDefinedAttribute(String oldAttrName, String newAttrName) {
		if (oldAttrName.equals(newAttrName)) {
			return;
		}

		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.user.defined.attribute"));
		boolean changed = false;
		Object currentValue = graph.getAttribute(oldAttrName);
		if (currentValue != null) {
			graph.setAttribute(oldAttrName, null, edit);
			graph.setAttribute(newAttrName, currentValue, edit);
			changed = true;
		}
		if (changed) {
			edit.setNotification("USER_DEFINED_ATTRIBUTE_CHANGED");
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}

	}

	/**
	 * This always returns true here, so every change to a user-defined attribute on an element
	 * triggers layout.
	 */
	public boolean shouldLayoutBecauseUserDefinedAttributesChanged(Set<EID> changedKeys) {
		return true;
	}

	public void setSelectionUserDefinedAttrsVisible(boolean visible) {
		try {
			// Non-strict mode skips keys with no element, so UnknownAttributeException is not
			// thrown from this call.
			setCollectionUserDefinedAttrsVisible(selection(), false, visible);
		} catch (UnknownAttributeException ex) {		
			// should not happen
		}
	}

	public void setCollectionUserDefinedAttrsVisible(Set<EID> weightKeys, boolean strict,
			boolean visible) throws UnknownAttributeException {
		prepareForLayout();
		DocumentEdit edit = new DocumentEdit(bndl.getString("fl.command.set.sel.user.defined.attributes.visible"));
		boolean changed = false;
		for (EID k : weightKeys) {
			GraphElement ge = elementForKey(k);
			// A key with no matching element is ignored unless strict is set, in which case the
			// whole call fails. Edits already made to earlier keys stay in the unfinished edit.
			if (ge != null) {
				if (graph.getUserDefinedAttributesVisible(ge) != visible) {
					graph.setUserDefinedAttributesVisible(ge, visible, edit);
					changed = true;
				}
			} else
				if (strict)
					throw new UnknownAttributeException("weightVisible");
		}
		if (changed) {
			edit.end();
			addUndoableEdit(edit);
			setNeedsLayout(true);
			edit.doNotification();
		}
	}
	
	private Document xmlDocument() throws ParserConfigurationException {
		try {
		FLDocumentWindow window = myDocumentController().myWindow();
		// This check only runs when assertions are enabled. Later calls on window need it to be
		// non-null.
		assert(window != null);
		
		Document doc = XML.newDocument("lanneTia");
		Element docElem = doc.getDocumentElement();
		XML.setAttribute(docElem, "majorVersion", 5);
		XML.setAttribute(docElem, "minorVersion", 0);
		UUID docUUID = getDocumentUUID();
		// The UUID is replaced when another open document already has the same one, or when the
		// "regenDocumentUUID" codec option is true. This keeps open documents from sharing a UUID.
		Boolean regen = false;
		for (FLDocument doc2 : FLApplication.myApp().documents()) {
			if (doc2 != this && doc2.getDocumentUUID().equals(docUUID)) {
				regen = true;
				break;
			}
		}
		if (getCodecOption("regenDocumentUUID")!=null)
			regen |= (Boolean) getCodecOption("regenDocumentUUID");
		if (regen!=null && regen) {
			docUUID = UUID.randomUUID();
		}
		// The document keeps the new UUID, so later saves reuse it instead of generating another
		// one.
		if (!getDocumentUUID().equals(docUUID)) {
			documentUUID = docUUID;
		}
		XML.setAttribute(docElem, "uuid", docUUID.toString());
		// The instance attribute gets a fresh random UUID on every save, even when the document
		// UUID stays the same.
		XML.setAttribute(docElem, "instance", UUID.randomUUID());
		
		// store the last modified timestamp for the shadow file
		Long lastModifiedTimestamp = (Long)getCodecOption("lastModified");
		if (lastModifiedTimestamp!=null)
			XML.setAttribute(docElem, "shadowTimestamp", lastModifiedTimestamp);
		
		// Only the presence of the "includePath" option matters here. A value of false still
		// writes the path.
		if (getCodecOption("includePath")!=null)
			XML.setAttribute(docElem, "shadowPath", myDocumentController().getFilePath());
		
		window.setNeedsSaveWindowPosition();
		
		docElem.appendChild(domainManager.toDocumentFragment(doc, false));
		
		docElem.appendChild(symbolManager.toDocumentFragment(doc, false, null));
		
		// displaySettings
		{
			Element displaySettings = XML.newElement(doc, "displaySettings");
			XML.setAttribute(displaySettings, "confidenceVisible", confidenceVisible);
			XML.setAttribute(displaySettings, "edgeWeightsVisible", edgeWeightsVisible);
			XML.setAttribute(displaySettings, "edgeNotesVisible", edgeAnnotationsVisible);
			XML.setAttribute(displaySettings, "noteNumbersVisible", noteNumbersVisible);
			XML.setAttribute(displaySettings, "entityIdVisible", entityIDVisible);
			XML.setAttribute(displaySettings, "projectManagementVisible", projectManagementVisible);
			XML.setAttribute(displaySettings, "criticalPathVisible", criticalPathVisible);
			XML.setAttribute(displaySettings, "userDefinedAttrsVisible", userDefinedAttributesVisible);
			XML.setAttribute(displaySettings, "entityIdVisible", entityIDVisible);
			XML.setAttribute(displaySettings, "addEntityAsSuccessor", addEntityAsSuccessor);
			XML.setAttribute(displaySettings, "annotationToBrowse", annotationToBrowse);
			XML.setAttribute(displaySettings, "orientation", orientation.toAttributeName());
			XML.setAttribute(displaySettings, "bias", bias.toAttributeName());
			XML.setAttribute(displaySettings, "compactness", graphCompactness);
			
			entityTitleFont.writeAttrs(displaySettings, "entityTitleFont", EntityShape.getDefaultTitleFont());
			entityClassFont.writeAttrs(displaySettings, "entityClassFont", EntityShape.getDefaultClassFont());
			projectManagementFont.writeAttrs(displaySettings, "projMgmtFont", EntityShape.getDefaultDateFont());
			// The title width is written only when it differs from its default of 1.0.
			if (entityTitleWidth != 1.0)
				XML.setAttribute(displaySettings, "entityTitleWidth", entityTitleWidth);
			groupTitleFont.writeAttrs(displaySettings, "groupTitleFont", GroupShape.getDefaultTitleFont());
			defaultNoteFont.writeAttrs(displaySettings, "annotationFont", AnnotationShape.getDefaultNoteFont());
			userDefinedAttrsFont.writeAttrs(displaySettings, "udaFont", UserDefinedAttrsShape.getDefaultUDAFont());
			XML.setAttribute(displaySettings, "projMgmtShown", getProjMgmtFlagsAsString());
			docElem.appendChild(displaySettings);
		}
		
		{
			Element documentInfo = XML.newElement(doc, "documentInfo");
			XML.setAttribute(documentInfo, "author", author);
			XML.setAttribute(documentInfo, "title", title);
			XML.setAttribute(documentInfo, "keywords", keywords);
			XML.setAttribute(documentInfo, "comments", comments);
			docElem.appendChild(documentInfo);
		}
		
		{
			Element canvasSettings = XML.newElement(doc, "canvasSettings");
			XML.setAttribute(canvasSettings, "zoom", graphZoomFraction);
			XML.setAttribute(canvasSettings, "horizScroll", graphScrollPos.x);
			XML.setAttribute(canvasSettings, "vertScroll", graphScrollPos.y);
			// Chart zoom and scroll are written only when they differ from zoom 1.0 at the origin.
			// Graph zoom and scroll are always written.
			if (chartZoomFraction != 1.0 || !chartScrollPos.equals(Point2.ZERO)) {
				XML.setAttribute(canvasSettings, "chartZoom", chartZoomFraction);
				XML.setAttribute(canvasSettings, "chartHorizScroll", chartScrollPos.x);
				XML.setAttribute(canvasSettings, "chartVertScroll", chartScrollPos.y);
			}
			XML.setAttribute(canvasSettings, "canvasMode", canvasMode);
			docElem.appendChild(canvasSettings);
		}

		{
			Element chartSettings = XML.newElement(doc, "chartSettings");
			XML.setAttribute(chartSettings, "titleWidth", chartTitleColumnWidth);
			XML.setAttribute(chartSettings, "classWidth", chartClassColumnWidth);
			XML.setAttribute(chartSettings, "resourceWidth", chartResourceColumnWidth);
			XML.setAttribute(chartSettings, "classVisible", chartClassVisible);
			XML.setAttribute(chartSettings, "startDateVisible", chartStartDateVisible);
			XML.setAttribute(chartSettings, "finishDateVisible", chartEndDateVisible);
			XML.setAttribute(chartSettings, "effortVisible", chartEffortVisible);
			XML.setAttribute(chartSettings, "completionVisible", chartCompletionVisible);
			XML.setAttribute(chartSettings, "resourceVisible", chartResourceVisible);
			docElem.appendChild(chartSettings);
		}

		{
			Element inspectorSettings = XML.newElement(doc, "inspectorSettings");
			XML.setAttribute(inspectorSettings, "visibility", window.isSidebarVisible());
			XML.setAttribute(inspectorSettings, "width", window.getSidebarWidth());
			for (InspectorPanel p : window.getActions().getInspectorActionMap().keySet()) {
				Element inspector = XML.newElement(doc, "inspector");
				XML.setAttribute(inspector, "title", p.getIdent());
				int visibility = p.getVisibility();
				String sVisibility = "hidden";
				// Panel visibility 1 is stored as "minimized" and 0 as "open". Any other value is
				// stored as "hidden".
				if (visibility == 1)
					sVisibility = "minimized";
				else if (visibility == 0)
					sVisibility = "open";
				XML.setAttribute(inspector, "visibility", sVisibility);
				if (p.hasPanelHeight())
					XML.setAttribute(inspector, "height", p.getPanelHeight());
				inspectorSettings.appendChild(inspector);
			}
			docElem.appendChild(inspectorSettings);
		}

		// The label element is omitted entirely when there is no label usage data.
		if (udaLabelData != null && udaLabelData.size() > 0) {
			Element labelSettings = XML.newElement(doc, "labelSettings");
			for (String labelName : udaLabelData.keySet()) {
				Element label = XML.newElement(doc, "label");
				label.setAttribute("name", labelName);
				label.setAttribute("usage", udaLabelData.get(labelName).toString());
				labelSettings.appendChild(label);
			}
			docElem.appendChild(labelSettings);
		}
		
		{
			Element printSettings = XML.newElement(doc, "printSettings");
			// The header and footer arrays must each hold at least three entries: left, middle and
			// right.
			XML.setAttribute(printSettings, "headerLeft", headers[0]);
			XML.setAttribute(printSettings, "headerMiddle", headers[1]);
			XML.setAttribute(printSettings, "headerRight", headers[2]);
			XML.setAttribute(printSettings, "footerLeft", footers[0]);
			XML.setAttribute(printSettings, "footerMiddle", footers[1]);
			XML.setAttribute(printSettings, "footerRight", footers[2]);
			// Paper, halo and ink settings are written only when print preferences exist and
			// differ from the defaults.
			if (mPrintPrefs != null && ! mPrintPrefs.isDefaults()) {
				XML.setAttribute(printSettings, "paperName", mPrintPrefs.getSizeName());
				XML.setAttribute(printSettings, "paperSize", mPrintPrefs.getPageSizeString());
				XML.setAttribute(printSettings, "paperOrientation", mPrintPrefs.getOrienationString());
				XML.setAttribute(printSettings, "paperMargins", mPrintPrefs.getMarginsString());
				XML.setAttribute(printSettings, "showselhalo", printShowSelectionHalo);
				XML.setAttribute(printSettings, "saveInk", printSaveInk);
			}
			docElem.appendChild(printSettings);
		}
		
		if (extendedXMLExportSettings != null && extendedXMLExportSettings.getWantExtendedOutput()) {
			Element edi = XML.newElement(doc, "extendedDocumentInfo");
	
			{
				String dt = title;
				// When the title is empty, the extended info falls back to the controller's
				// document title without its extension.
				if (dt == null || dt.length() == 0)
					dt = ((FLDocumentController)documentController()).getDocumentTitleWithNoExt();
				XML.setAttribute(edi, "title", dt);
			}
			
			Rect2i screenFrame = getCanvasComponent().getDisplayListScreenFrame();
			// A fixed 36 is added to each screen frame dimension; for example, a width of 800
			// gives 836.0.
			XML.setAttribute(edi, "screenWidth", screenFrame.width() + 36.0);
			XML.setAttribute(edi, "screenHeight", screenFrame.height() + 36.0);
			if (hoistKey != null)
				XML.setAttribute(edi, "hoistKey", hoistKey.value());
			docElem.appendChild(edi);
	
			// The extended element output is attached only while the graph is being serialized.
			// After that it is detached and the settings are cleared, so extended output applies
			// to this one save only.
			graph.internalGraph().setExtendedXMLElementOutput(new FLExtendedXMLElementOutput());
		}
		
		docElem.appendChild(graph.toElement(doc, false));
	
		if (extendedXMLExportSettings != null && extendedXMLExportSettings.getWantExtendedOutput()) {
			graph.internalGraph().setExtendedXMLElementOutput(null);
			extendedXMLExportSettings = null;
		}
		
		// Codec options last for one save. They are cleared after a successful build and also when
		// parser configuration fails, so they never carry over to the next save.
		clearCodecOptions();
		
		return doc;
		} catch (ParserConfigurationException ex) {
			clearCodecOptions();
			throw ex;
		}
	}	
	
	public void setExtendedXMLExportSettings(ExtendedXMLExportSettings extendedXMLExportSettings) {
		this.extendedXMLExportSettings = extendedXMLExportSettings;
	}
	
	public void clearExtendedXMLExportSettings() {
		extendedXMLExportSettings = null;
	}

	/**
	 * Bits are joined in a fixed order. For example, 9 gives "dates,resources", 15 gives all four
	 * names, and 0 gives "".
	 */
	public String getProjMgmtFlagsAsString() {
		Vector<String> flags = new Vector<String>();
		int flagsInt = getProjectManagementShown();
		
		if ((flagsInt & 1) != 0)
			flags.add("dates");
		if ((flagsInt & 2) != 0)
			flags.add("effort");
		if ((flagsInt & 4) != 0)
			flags.add("duration");
		if ((flagsInt & 8) != 0)
			flags.add("resources");
		
		return String.join(",", flags);
	}

	/**
	 * Each known token sets one bit: dates=1, effort=2, duration=4, resources=8. "default" sets 9,
	 * which is dates plus resources, and unknown tokens are ignored. A null string restores 9. An
	 * empty string gives 0, so an empty string written by getProjMgmtFlagsAsString reads back
	 * unchanged.
	 */
	public void initProjMgmtFlagsFromString(String s) {
		if (s != null) {
			projectManagementShown = 0;
			String [] tokens = s.split(",");
			for (String token : tokens) {
				if (token.equals("dates"))
					projectManagementShown |= 1;
				else if (token.equals("effort"))
					projectManagementShown |= 2;
				else if (token.equals("duration"))
					projectManagementShown |= 4;
				else if (token.equals("resources"))
					projectManagementShown |= 8;
				else if (token.equals("default"))
					projectManagementShown |= 9;
			}
		} else
			projectManagementShown = 9;
	}
	
	@Override
	public void putCodecOption(String key, Object value) {
		mCodecOptions.put(key, value);
	}

	@Override
	public Object getCodecOption(String key) {
		return mCodecOptions.get(key);
	}
	
	@Override
	public void clearCodecOptions() {
		mCodecOptions.clear();
	}

}
