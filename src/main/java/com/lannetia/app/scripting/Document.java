/*
 * Wraps an application document for Python scripts running under Jython, turning script calls into
 * document, window and controller operations and converting between Python values and the
 * application's own types. A static registry hands out one wrapper per underlying document: a
 * lookup that creates a wrapper opens a coalesced undo group and locks the display, and wrapAll
 * later ends each group under a single name and unlocks the display, or, for documents the script
 * closed, queues observer removal and window close on the Swing event thread, before clearing the
 * registry. Selection, element and domain lists are built lazily as PyLists and cached, and
 * methods that can change them drop the cache so the next read rebuilds it. Graph elements cross
 * the boundary as typed wrappers (Entity, Junctor, Group, Edge) identified by EID, while resources
 * and calendars are edited by copying the document's list, changing the copy and handing the whole
 * list back.
 */
package com.lannetia.app.scripting;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.app.inspector.InspectorPanel;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.symbol.SymbolGenerator;
import com.lorrerel.ui.undo.UndoSystem;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLFind;
import com.lannetia.app.FLRes;
import com.lannetia.app.UnknownAttributeException;
import com.lannetia.app.export.DiagramXSLExporter;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.export.ImageExportAttributes;
import com.lannetia.app.export.MSProjectExportAttributes;
import com.lannetia.app.export.OPMLExportAttributes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.app.scripting.domain.EntityClass;
import com.lannetia.app.scripting.domain.ImmutableEntityClass;
import com.lannetia.app.scripting.graph.Edge;
import com.lannetia.app.scripting.graph.Entity;
import com.lannetia.app.scripting.graph.GraphElem;
import com.lannetia.app.scripting.graph.Group;
import com.lannetia.app.scripting.graph.Junctor;
import com.lannetia.app.scripting.graph.VertexElem;
import com.lannetia.app.scripting.graph.VertexOperator;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.app.scripting.user.Color;
import com.lannetia.app.scripting.user.Date;
import com.lannetia.app.scripting.user.FontSpec;
import com.lannetia.app.scripting.user.GraphOperator;
import com.lannetia.app.scripting.user.Resource;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.EntityEdgeCapShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.JunctorShape;
import com.lannetia.display.NoteIcon;
import com.lannetia.display.UserDefinedAttrsShape;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.Domain;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

/**
 * Instances are only created through getDocument, since the constructor is private; equality and
 * hashing follow the identity of the wrapped FLDocument, so the registry set holds at most one
 * wrapper per document.
 */
public class Document {
	private FLDocument document;
	/**
	 * Presentation name for the coalesced undo group; beginCoalesceUndo keeps the first non-null
	 * name given, and the methods that end the group with a name fall back to the "fl.script"
	 * resource string when this is null.
	 */
	private String undoName;
	/**
	 * Lazily built cache of the current selection as a PyList of wrappers; methods here that
	 * change the selection or the graph set it to null so getSelection rebuilds it.
	 */
	private PyList selection;
	/**
	 * Lazily built cache of every entity, junctor, group and edge in the graph, dropped by the
	 * methods that add, delete, connect, cut or paste elements and by undo and redo.
	 */
	private PyList all;
	/**
	 * Lazily built cache of the document's domains; only undo and redo set it back to null.
	 */
	private PyList domains;
	/**
	 * Set once closeDocument succeeds; mutating methods check it and throw, getDocument returns
	 * null for a closed wrapper, and wrap then queues the window close instead of ending the undo
	 * group.
	 */
	private boolean closed;
	/**
	 * True when other documents were already registered when this wrapper was created; wrap passes
	 * it to unlockDisplay.
	 */
	private boolean newOrOpened;
	/**
	 * Registry of wrappers handed out since the last wrapAll, shared across all Document instances
	 * because it is static.
	 */
	private static HashSet<Document> knownDocuments = new HashSet<Document>();
	/**
	 * Short-style date format created on first use by formatDate and reused afterwards.
	 */
	private DateFormat _canvasDateFormat;
	
	/**
	 * Returns null when the document has no controller or the controller has no window, so the
	 * callers that check the result can run against a document without a window.
	 */
	private FLDocumentWindow myWindow() {
		FLDocumentWindow myWindow = null;
		FLDocumentController dc = document.myDocumentController();
		if ( dc != null )
			myWindow = dc.myWindow();
		return myWindow;
	}
	
	/**
	 * Looks the wrapper up by reference identity of the FLDocument with a linear scan. A closed
	 * wrapper yields null rather than a fresh one, so a closed document cannot be wrapped again
	 * until wrapAll clears the registry. On a miss it registers a new wrapper, opens a coalesced
	 * undo group with no name yet and locks the display; wrap releases both later.
	 */
	protected static Document getDocument(FLDocument d) {
		if ( d == null )
			return null;
		Document newDoc = null;
		for ( Document doc : knownDocuments ) {
			if ( doc.document == d ) {
				if ( doc.closed ) {
					return null;
				} else {
					newDoc = doc;
				}
				break;
			}
		}
		if ( newDoc == null ) {
			newDoc = new Document(d);
			// The first document registered after the registry is cleared keeps false; later ones
			// are marked, and the flag reaches unlockDisplay in wrap.
			if ( knownDocuments.size() > 0 )
				newDoc.newOrOpened = true;
			knownDocuments.add(newDoc);
			newDoc.beginCoalesceUndo(null);
			d.lockDisplay();
		}
		return newDoc;
	}
	
	private Document(FLDocument d) {
		document = d;
	}
	
	/**
	 * Finishes every registered wrapper and empties the registry, so the next getDocument for any
	 * document starts a fresh undo group and display lock.
	 */
	protected static void wrapAll() {
		for ( Document doc : knownDocuments ) {
			doc.wrap();
		}
		knownDocuments.clear();
	}
	
	/**
	 * For a closed document the observer removal and window close are queued on the Swing event
	 * thread; otherwise the pending undo group is ended under its name or the default script name,
	 * the name is reset, and the display lock taken in getDocument is released.
	 */
	protected void wrap() {
		if ( closed ) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					document.removeObservers();
					FLDocumentWindow myWindow = myWindow();
					if ( myWindow != null )
						myWindow.performClose(false);
				}
			});
		} else {
			document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));
			undoName = null;
			document.unlockDisplay(newOrOpened);
		}
	}

	protected FLDocument myDocument() {
		return document;
	}
	
	/**
	 * Two wrappers are equal when they wrap the same FLDocument object; hashCode uses that
	 * object's identity hash, which keeps the two consistent for the registry set.
	 */
	public boolean equals(Object obj) {
		if ( obj instanceof Document ) {
			Document other = (Document)obj;
			return document == other.document;
		}
		return false;
	}
	
	public int hashCode() {
		return System.identityHashCode(document);
	}
	
	public String getDocumentUUID() {
		return document.getDocumentUUID().toString();
	}
	
	public boolean getToolbarVisible() {
		boolean result = false;
		FLDocumentWindow w = myWindow();
		if ( w != null ) {
			result = w.isToolbarVisible();
		}
		return result;
	}
	
	public void setToolbarVisible(boolean show) {
		document.myDocumentController().myWindow().setToolbarVisible(show);
	}
	
	public boolean getSidebarVisible() {
		boolean result = false;
		FLDocumentWindow w = myWindow();
		if ( w != null ) {
			result = w.isSidebarVisible();
		}
		return result;
	}
	
	public void setSidebarVisible(boolean show) {
		document.myDocumentController().myWindow().setSidebarVisible(show);
	}
	
	/**
	 * Maps each inspector panel's ident to Application.INSPECTOR_CLOSED when its visibility is 1
	 * and to INSPECTOR_OPEN for any other value. Without a window the dictionary comes back empty.
	 */
	public PyDictionary getInspectorsVisible() {
		PyDictionary result = new PyDictionary();
		FLDocumentWindow w = myWindow();
		if ( w != null ) {
			java.util.Set<InspectorPanel> inspectorPanels = w.getActions().getInspectorActionMap().keySet();
			for ( InspectorPanel panel : inspectorPanels ) {
				String ident = panel.getIdent();
				String value;
				int v = panel.getVisibility();
				if ( v == 1 )
					value = Application.INSPECTOR_CLOSED;
				else
					value = Application.INSPECTOR_OPEN;
				result.put(ident, value);
			}
		}
		return result;
	}
	
	/**
	 * Toggles only the panels whose requested state differs from the current one; idents missing
	 * from params are left alone. For example, a panel whose visibility is 1 reads as closed, so a
	 * request for INSPECTOR_OPEN toggles it once while a request for INSPECTOR_CLOSED does
	 * nothing. Without a window nothing happens.
	 */
	public void setInspectorsVisible(PyDictionary params) {
		FLDocumentWindow w = myWindow();
		if ( w != null ) {
			java.util.Set<InspectorPanel> inspectorPanels = w.getActions().getInspectorActionMap().keySet();
			for ( InspectorPanel panel : inspectorPanels ) {
				String ident = panel.getIdent();
				String value;
				int v = panel.getVisibility();
				if ( v == 1 )
					value = Application.INSPECTOR_CLOSED;
				else
					value = Application.INSPECTOR_OPEN;
				Object paramValue = params.get(ident);
				if ( paramValue != null && !paramValue.equals(value) ) {
					w.toggleInspectorVisible(panel);
				}
			}
		}
	}
	
	/**
	 * Starts coalescing undo in the document and records presName only if no name is set yet, so
	 * the first name given wins until the group ends.
	 */
	public void beginCoalesceUndo(String presName) {
		document.beginCoalesceUndo();
		if ( undoName == null )
			undoName = presName;
	}
	
	/**
	 * Ends the current group and immediately starts a new one, so edits that follow are still
	 * coalesced; the name is consumed here, so the next group gets the default unless
	 * beginCoalesceUndo supplies another.
	 */
	public void endCoalesceUndo() {
		document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));
		undoName = null;
		document.beginCoalesceUndo();
	}
	
	/**
	 * Gathers the elements' EIDs into a set, so duplicates collapse, then dispatches on attr to
	 * one collection setter that applies the value to all of them. value is cast to the type each
	 * attribute needs, so a mismatched type fails with ClassCastException, and an unrecognised
	 * name throws UnknownAttributeException. A null list or name throws ScriptingException before
	 * anything changes.
	 */
	public void modifyAttribute(PyList similarElements, String attr, Object value) throws UnknownAttributeException, ScriptingException {
		if ( similarElements == null || attr == null )
			throw new ScriptingException("invalid parameters");
		java.util.Set<EID> eids = new HashSet<EID>();
		ListIterator i = similarElements.listIterator(); 
		while ( i.hasNext() ) {
			GraphElem elem = (GraphElem)i.next();
			eids.add(elem.getEIDObj());
		}
		if ( attr.equals("weight") ) {
			document.setCollectionEdgeWeight(eids, Boolean.TRUE, ((Number)value).doubleValue());
		} else if ( attr.equals("weightVisible") ) {
			document.setCollectionEdgeWeightVisible(eids, Boolean.TRUE, (Boolean)value);
		} else if ( attr.equals("annotationVisible") ) {
			document.setCollectionEdgeAnnotationVisible(eids, Boolean.TRUE, (Boolean)value);
		} else if ( attr.equals("operator") ) {
			VertexOperator op = (VertexOperator)value;
			document.setCollectionJunctorOperator(eids, Boolean.TRUE, op.getOperator_());
		} else if ( attr.equals("entityClass") ) {
			EntityClass ec = (EntityClass)value;
			// The scripting EntityClass is matched to this document's class by UUID rather than
			// used directly.
			com.lannetia.logicgraph.entityclass.EntityClass newEntityClass = document.getDomainManager().entityClassForUUID(ec.getUuid());
			document.setCollectionEntityClass(eids, Boolean.TRUE, newEntityClass);
		} else if ( attr.equals("symbol") ) {
			Symbol s = (Symbol)value;
			// A null symbol maps to INHERIT_SYMBOL; otherwise the symbol manager builds the
			// document's symbol from the generator and ID.
			com.lorrerel.symbol.Symbol sym = com.lorrerel.symbol.Symbol.INHERIT_SYMBOL;
			if ( s != null ) {
				sym = document.getSymbolManager().createSymbol(s.getSymbolGenerator(), s.getSymbolID());
			}
			document.setCollectionElementsSymbol(eids, Boolean.TRUE, sym);
		} else if ( attr.equals("color") ) {
			Color pc = (Color)value;
			// Only the red, green and blue parts are copied into the ColorRGB.
			ColorRGB c = new ColorRGB(pc.getr(), pc.getg(), pc.getb());
			document.setCollectionGroupsColor(eids, Boolean.TRUE, c);
		} else if ( attr.equals("confidence") ) {
			// FuzzyBoolean.getInstance converts the raw script value.
			document.setCollectionDriversConfidence(eids, Boolean.TRUE, FuzzyBoolean.getInstance(value));
		} else if ( attr.equals("completion") ) {
			double d = ((Number)value).doubleValue();
			document.setCollectionCompletion(eids, Boolean.TRUE, d);
		} else if ( attr.equals("collapsed") ) {
			// The final false here versus true under deepCollapsed is the only difference between
			// the two branches; both drop the selection cache.
			document.setCollectionGroupsCollapsed(eids, Boolean.TRUE, (Boolean)value, false);
			selection = null;
		} else if ( attr.equals("deepCollapsed") ) {
			document.setCollectionGroupsCollapsed(eids, Boolean.TRUE, (Boolean)value, true);
			selection = null;
		} else if ( attr.equals("parent") ) {
			// A null value passes a null parent EID.
			document.setCollectionParent(eids, value != null ? ((GraphElem)value).getEIDObj() : null, Boolean.TRUE, Boolean.TRUE);
		} else if ( attr.equals("startDate") ) {
			// startDate and finishDate share this shape: a given date is passed as both date
			// arguments, while null passes a fresh FLDate and a null second date; the final flag
			// tells the setter which end is meant.
			FLDate cs = value != null ? (FLDate)value : new FLDate();
			FLDate cf = value != null ? (FLDate)value : null;
			document.setCollectionDate(eids, Boolean.TRUE, cs, cf, false);
		} else if ( attr.equals("finishDate") ) {
			FLDate cs = value != null ? (FLDate)value : new FLDate();
			FLDate cf = value != null ? (FLDate)value : null;
			document.setCollectionDate(eids, Boolean.TRUE, cs, cf, true);
		} else if ( attr.equals("effort") ) {
			double d = ((Number)value).doubleValue();
			document.setCollectionEffort(eids, Boolean.TRUE, d);
		} else if ( attr.equals("duration") ) {
			double d = ((Number)value).doubleValue();
			// duration goes through setCollectionEffortFromDuration with a null third argument.
			document.setCollectionEffortFromDuration(eids, Boolean.TRUE, null, d);
		} else if ( attr.equals("resource") ) {
			// A PyList of Resource objects becomes an array of their IDs, e.g. resources with IDs
			// 3 and 7 give {3, 7}. An empty list or a value that is not a PyList leaves resIDs
			// null, and a list item that is not a Resource throws.
			int[] resIDs = null;
			if ( value instanceof PyList ) {
				Vector resourceIDs = new Vector();
				ListIterator j = ((PyList)value).listIterator(); 
				while ( j.hasNext() ) {
					Object o = j.next();
					if ( !(o instanceof Resource) )
						throw new ScriptingException("List element not a Resource");
					resourceIDs.add(((Resource)o).getResourceID());
				}
				// convert Vector of Integer to an array of primitive ints
				if ( resourceIDs.size() > 0 ) {
					resIDs = new int[resourceIDs.size()];
					for ( int k = 0; k < resourceIDs.size(); k++ ) {
						resIDs[k] = ((Integer)resourceIDs.elementAt(k)).intValue();
					}
				}
			}
			document.setCollectionResource(eids, Boolean.TRUE, resIDs);
		} else {
			throw new UnknownAttributeException(attr);
		}
	}
	
	/**
	 * Like modifyAttribute it collects EIDs into a set, but it writes a user-defined attribute
	 * whose key is attr prefixed with "user.", e.g. "cost" becomes "user.cost". Python values are
	 * converted to Java by AbstractUserDefinedAttributes.toJavaValue first; plain Java values pass
	 * through as they are.
	 */
	public void modifyUserAttribute(PyList similarElements, String attr, Object value) throws UnknownAttributeException, ScriptingException {
		if ( similarElements == null || attr == null )
			throw new ScriptingException("invalid parameters");
		java.util.Set<EID> eids = new HashSet<EID>();
		ListIterator i = similarElements.listIterator(); 
		while ( i.hasNext() ) {
			GraphElem elem = (GraphElem)i.next();
			eids.add(elem.getEIDObj());
		}
		Object udaValue = value;
		if ( value instanceof PyObject ) {
			PyObject po = (PyObject)value;
			udaValue = AbstractUserDefinedAttributes.toJavaValue(po);
		}
		document.setCollectionUserDefinedAttribute(eids, "user." + attr, udaValue);
	}
	
	public String getTitle() {
		return document.getTitle();
	}
	
	public void setTitle(String title) {
		document.setTitle(title);
	}
	
	public String getAuthor() {
		return document.getAuthor();
	}
	
	public void setAuthor(String author) {
		document.setAuthor(author);
	}
	
	public String getComments() {
		return document.getComments();
	}
	
	public void setComments(String comments) {
		document.setComments(comments);
	}
	
	public String getKeywords() {
		return document.getKeywords();
	}
	
	public void setKeywords(String keywords) {
		document.setKeywords(keywords);
	}
	
	public boolean getEdgeWeightsVisible() {
		return document.isEdgeWeightsVisible();
	}
	
	/**
	 * This setter and the toggles below it follow one pattern: nothing happens when the value
	 * already matches, the document flag changes only when a window exists, and the window's
	 * toggle action model is then set to the same value so its control shows the new state.
	 */
	public void setEdgeWeightsVisible(boolean visible) {
		if ( visible != getEdgeWeightsVisible() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setEdgeWeightsVisible(visible);
				myWindow.getActions().getToggleEdgeWeightsAction().getModel().setSelected(visible);
			}
		}
	}
	
	public boolean getConfidenceVisible() {
		return document.isConfidenceVisible();
	}
	
	public void setConfidenceVisible(boolean visible) {
		if ( visible != getConfidenceVisible() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setConfidenceVisible(visible);
				myWindow.getActions().getToggleConfidenceSpinnersAction().getModel().setSelected(visible);
			}
		}
	}
	
	public void resetConfidence() {
		document.resetConfidence();
	}
	
	/**
	 * Runs the document's deferred operate with the scripted-operate flag set; the finally block
	 * clears the flag even when the operate throws, so the flag is never left set after this call.
	 */
	public void recalculate() {
		document.setIsScriptedOperate(true);
		try {
			document.performDeferredOperate();
		} finally {
			document.setIsScriptedOperate(false);
		}
	}
	
	public boolean getAnnotationNumbersVisible() {
		return document.isNoteNumbersVisible();
	}
	
	public void setAnnotationNumbersVisible(boolean visible) {
		if ( visible != getAnnotationNumbersVisible() ) {
			FLDocumentWindow myWindow = myWindow();
            if ( myWindow != null ) {
        		document.setNoteNumbersVisible(visible);
        		myWindow.getActions().getToggleNoteNumbersAction().getModel().setSelected(visible);
 			}
		}
	}
	
	public boolean getEdgeAnnotationsVisible() {
		return document.isEdgeAnnotationVisible();
	}
	
	public void setEdgeAnnotationsVisible(boolean visible) {
		if ( visible != getEdgeAnnotationsVisible() ) {
			FLDocumentWindow myWindow = myWindow();
            if ( myWindow != null ) {
        		document.setEdgeAnnotationVisible(visible);
        		myWindow.getActions().getToggleEdgeAnnotationsAction().getModel().setSelected(visible);
            }
		}
	}
	
	public boolean getEntityIDVisible() {
		return document.isEntityIDVisible();
	}
	
	public void setEntityIDVisible(boolean visible) {
		if ( visible != getEntityIDVisible() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setEntityIDVisible(visible);
				myWindow.getActions().getToggleEntityIDAction().getModel().setSelected(visible);
			}
		}
	}
	
	public boolean getAddEntityAsSuccessor() {
		return document.isAddEntityAsSuccessor();
	}
	
	public void setAddEntityAsSuccessor(boolean visible) {
		if ( visible != getAddEntityAsSuccessor() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setAddEntityAsSuccessor(visible);
				myWindow.getActions().getToggleAddEntityAsSuccessorAction().getModel().setSelected(visible);
			}
		}
	}
	
	/**
	 * Calls isDocUserDefinedAttributesVisible while the getter below calls
	 * getDocUserDefinedAttributesVisible; both pass straight through.
	 */
	public boolean isDocUserDefinedAttributesVisible() {
		return document.isDocUserDefinedAttributesVisible();
	}
	
	public boolean getDocUserDefinedAttributesVisible() {
		return document.getDocUserDefinedAttributesVisible();
	}
	
	public void setDocUserDefinedAttributesVisible(boolean visible) {
		document.setDocUserDefinedAttributesVisible(visible);
	}
	
	public boolean getUserDefinedAttributesVisible() {
		return document.isUserDefinedAttributesVisible();
	}
	
	public void setUserDefinedAttributesVisible(boolean visible) {
		if ( visible != getUserDefinedAttributesVisible() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setUserDefinedAttributesVisible(visible);
				myWindow.getActions().getToggleUserDefinedATtributesAction().getModel().setSelected(visible);
			}
		}
	}
	
	public boolean getProjectManagementVisible() {
		return document.isProjectManagementVisible();
	}
	
	public void setProjectManagementVisible(boolean visible) {
		if ( visible != getProjectManagementVisible() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setProjectManagementVisible(visible);
				myWindow.getActions().getToggleProjectManagementAction().getModel().setSelected(visible);
			}
		}
	}
	
	public boolean getCriticalPathVisible() {
		return document.isCriticalPathVisible();
	}
	
	public void setCriticalPathVisible(boolean visible) {
		if ( visible != getCriticalPathVisible() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setCriticalPathVisible(visible);
				myWindow.getActions().getToggleCriticalPathAction().getModel().setSelected(visible);
			}
		}
	}
	
	public boolean getLayoutIncrementally() {
		return document.isLayoutIncrementally();
	}
	
	public void setLayoutIncrementally(boolean visible) {
		if ( visible != getLayoutIncrementally() ) {
			FLDocumentWindow myWindow = myWindow();
			if ( myWindow != null ) {
				document.setLayoutIncrementally(visible);
				myWindow.getActions().getToggleIncrementalLayoutAction().getModel().setSelected(visible);
			}
		}
	}
	
	public boolean getBrowseAnnotations() {
		return document.isAnnotationsSetToBrowse();
	}
	
	/**
	 * Unlike the toggles above, this, setDocUserDefinedAttributesVisible and
	 * setPrintShowSelectionHalo set the document flag directly, with no window check or action
	 * update.
	 */
	public void setBrowseAnnotations(boolean visible) {
		document.setAnnotationsToBrowse(visible);
	}
	
	public boolean getPrintShowSelectionHalo() {
		return document.getPrintShowSelectionHalo();
	}
	
	public void setPrintShowSelectionHalo(boolean show) {
		document.setPrintShowSelectionHalo(show);
	}
	
	/**
	 * The format is built on first use from the default FORMAT locale and kept for later calls, so
	 * a locale change after that is not picked up by this wrapper.
	 */
	public String formatDate(FLDate date) {
		if ( _canvasDateFormat == null ) {
			_canvasDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));
		}
		return _canvasDateFormat.format(date.date());
	}
	
	/**
	 * Returns the project start wrapped in a scripting Date, or null when no start is set; the
	 * other project date getters below wrap their values the same way.
	 */
	public FLDate getStartDate() {
		FLDate changrDate = (FLDate)document.getProjectStartDate();
		return changrDate != null ? new Date(changrDate) : null;
	}
	
	public void setStartDate(FLDate d) {
		document.setProjectStartDate(d);
	}
	
	public FLDate getActualStartDate() {
		FLDate changrDate = (FLDate)document.getProjectActualStartDate();
		return changrDate != null ? new Date(changrDate) : null;
	}
	
	public FLDate getFinishDate() {
		FLDate changrDate = (FLDate)document.getProjectEndDate();
		return changrDate != null ? new Date(changrDate) : null;
	}
	
	@Deprecated
	public FLDate getEndDate() {
		return getFinishDate();
	}
	
	public void setFinishDate(FLDate d) {
		document.setProjectEndDate(d);
	}
	
	public FLDate getActualFinishDate() {
		FLDate changrDate = (FLDate)document.getProjectActualEndDate();
		return changrDate != null ? new Date(changrDate) : null;
	}
	
	/**
	 * Returns 0.0 when no start time is set.
	 */
	public double getStartTime() {
		FLTimeInterval tInt = (FLTimeInterval)document.getProjectStartTime();
		return tInt != null ? tInt.toDouble() : 0.0;
	}
	
	/**
	 * Re-sets the start date to itself with a null second argument.
	 */
	public void resetStartTime() {
		FLDate changrDate = (FLDate)document.getProjectStartDate();
		document.setProjectStartDate(changrDate, null);
	}
	
	/**
	 * Without an explicit finish time, falls back to the standard workweek's hours per day, or 8.0
	 * when there is no standard workweek; a 7.5-hour standard workweek yields 7.5.
	 */
	public double getFinishTime() {
		double result;
		FLTimeInterval tInt = (FLTimeInterval)document.getProjectEndTime();
		if ( tInt != null ) {
			result = tInt.toDouble();
		} else {
			Workweek ww = (Workweek)document.getStandardWorkweek();
			result = ww != null ? ww.getHoursPerDay() : 8.0;
		}
		return result;
	}
	
	public void resetFinishTime() {
		FLDate changrDate = (FLDate)document.getProjectEndDate();
		document.setProjectEndDate(changrDate, null);
	}
	
	public ScheduleBasis getScheduleBasis() {
		return document.getScheduleBasis();
	}
	
	public void setScheduleBasis(ScheduleBasis d) {
		document.setScheduleBasis(d);
	}
	
	/**
	 * Kept for older scripts; gives the same result as getStandardCalendar.
	 */
	@Deprecated
	public com.lannetia.app.scripting.user.Workweek getWorkweek() {
		return getStandardCalendar();
	}
	
	@Deprecated
	public void setWorkweek(com.lannetia.app.scripting.user.Workweek ww) {
		document.setStandardWorkweek(ww);
	}
	
	/**
	 * Returns a new scripting Workweek built from the document's standard workweek, or null when
	 * there is none.
	 */
	public com.lannetia.app.scripting.user.Workweek getStandardCalendar() {
		com.lannetia.app.scripting.user.Workweek result = null;
		Workweek changrWW = (Workweek)document.getStandardWorkweek();
		if ( changrWW != null ) {
			result = new com.lannetia.app.scripting.user.Workweek(changrWW);
		}
		return result;
	}
	
	public void setStandardCalendar(com.lannetia.app.scripting.user.Workweek ww) {
		document.setStandardWorkweek(ww);
	}
	
	/**
	 * Header and footer arrays are indexed 0 for left, 1 for middle and 2 for right, as in the
	 * accessors that follow.
	 */
	public String getLeftHeader() {
		return document.getHeader()[0];
	}
	
	public void setLeftHeader(String h) {
		document.setHeader(0, h);
	}
	
	public String getMiddleHeader() {
		return document.getHeader()[1];
	}
	
	public void setMiddleHeader(String h) {
		document.setHeader(1, h);
	}
	
	public String getRightHeader() {
		return document.getHeader()[2];
	}
	
	public void setRightHeader(String h) {
		document.setHeader(2, h);
	}
	
	public String getLeftFooter() {
		return document.getFooter()[0];
	}
	
	public void setLeftFooter(String h) {
		document.setFooter(0, h);
	}
	
	public String getMiddleFooter() {
		return document.getFooter()[1];
	}
	
	public void setMiddleFooter(String h) {
		document.setFooter(1, h);
	}
	
	public String getRightFooter() {
		return document.getFooter()[2];
	}
	
	public void setRightFooter(String h) {
		document.setFooter(2, h);
	}
	
	public LayoutEngine.Orientation getOrientation() {
		return document.getOrientation();
	}
	
	public void setOrientation(LayoutEngine.Orientation o) {
		document.setOrientation(o);
	}
	
	public LayoutEngine.Bias getBias() {
		return document.getBias();
	}
	
	public void setBias(LayoutEngine.Bias b) {
		document.setBias(b);
	}
	
	/**
	 * Each call returns a new scripting EntityClass wrapping the document's default class.
	 */
	public EntityClass getDefaultEntityClass() {
		EntityClass result = new EntityClass(document, document.getDefaultEntityClass());
		return result;
	}
	
	/**
	 * Reads the class selected in the window's domain class tree, falling back to the default
	 * class when nothing is selected there.
	 */
	public EntityClass getSelectedEntityClass() {
		com.lannetia.logicgraph.entityclass.EntityClass ec = document.myDocumentController().myWindow().getDomainClassTreeControl().getSelectedClass();
		if ( ec == null )
			ec = document.getDefaultEntityClass();
		EntityClass result = new EntityClass(document, ec);
		return result;
	}
	
	/**
	 * The class is resolved by UUID in this document's domain manager; if none matches,
	 * ScriptingException is thrown and the tree selection is left as it was.
	 */
	public void setSelectedEntityClass(EntityClass newEcParam) throws ScriptingException {
		com.lannetia.logicgraph.entityclass.EntityClass newEc = document.getDomainManager().entityClassForUUID(newEcParam.getUuid());
		if ( newEc == null )
			throw new ScriptingException("EntityClass not in document");
		document.myDocumentController().myWindow().getDomainClassTreeControl().setSelectedClass(newEc);
	}
	
	public VertexOperator getDefaultJunctorOperator() {
		return new VertexOperator(document.getDefaultJunctorOperator());
	}
	
	public void setDefaultJunctorOperator(VertexOperator op) {
		document.setDefaultJunctorOperator(op.getOperator_());
	}
	
	public VertexOperator getEntityOperator() {
		return new VertexOperator(document.getEntityOperator());
	}
	
	public void setEntityOperator(VertexOperator op) {
		document.setEntityOperator(op.getOperator_());
	}
	
	/**
	 * Fills uppercase height, ascent and descent into fontSpec by measuring the font against the
	 * render context of the canvas component's graphics; the argument is modified in place, and
	 * the font getters below rely on that.
	 */
	public void calcFont(FontSpec fontSpec) {
		GraphFontSpec drawFont = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), fontSpec.getSize());
		Font f = drawFont.generateFont(); // AWT call
		Graphics2D g2d = (Graphics2D)document.getCanvasComponent().getGraphics(); // AWT call
		FontRenderContext frc = g2d.getFontRenderContext(); // AWT call
		fontSpec.setUppercaseHeight(AWT.getUppercaseHeight(frc, f)); // AWT call
		fontSpec.setAscent(AWT.getAscent(frc, f)); // AWT call
		fontSpec.setDescent(AWT.getDescent(frc, f)); // AWT call
	}
	
	/**
	 * Returns (x, y, width, height) of the string's logical bounds from Font.getStringBounds; y is
	 * measured from the baseline, so it is usually negative.
	 */
	public PyTuple getStringBounds(String s, FontSpec fontSpec) {
		GraphFontSpec drawFont = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), fontSpec.getSize());
		Font f = drawFont.generateFont(); // AWT call
		Graphics2D g2d = (Graphics2D)document.getCanvasComponent().getGraphics(); // AWT call
		FontRenderContext frc = g2d.getFontRenderContext(); // AWT call
		Rectangle2D r2d = f.getStringBounds(s, frc); 
		PyTuple result = new PyTuple(new PyObject[] {
				new PyFloat(r2d.getX()), new PyFloat(r2d.getY()),
				new PyFloat(r2d.getWidth()), new PyFloat(r2d.getHeight())
		});
		return result;
	}
	
	/**
	 * This getter and the other font getters below copy family, style and size out of the
	 * document's GraphFontSpec and then run calcFont so the result also carries metrics.
	 */
	public FontSpec getEntityTitleFont() {
		GraphFontSpec gfs = document.getEntityTitleFont();
		FontSpec result = new FontSpec(gfs.family, gfs.style, gfs.size);
		calcFont(result);
		return result;
	}
	
	/**
	 * A null spec restores EntityShape's default title font; unlike the other font setters, the
	 * size is passed through as given.
	 */
	public void setEntityTitleFont(FontSpec fontSpec) {
		GraphFontSpec gfs;
		if ( fontSpec != null ) {
			gfs = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), fontSpec.getSize());
		} else {
			gfs = EntityShape.getDefaultTitleFont();
		}
		document.setEntityTitleFont(gfs);
	}
	
	public FontSpec getEntityClassFont() {
		GraphFontSpec gfs = document.getEntityClassFont();
		FontSpec result = new FontSpec(gfs.family, gfs.style, gfs.size);
		calcFont(result);
		return result;
	}
	
	/**
	 * A null spec restores the default class font, and a size of zero or less is replaced with the
	 * default class font's size, so a (Serif, plain, 0) spec becomes Serif plain at that default
	 * size.
	 */
	public void setEntityClassFont(FontSpec fontSpec) {
		GraphFontSpec gfs;
		if ( fontSpec != null ) {
			int s = fontSpec.getSize();
			if ( s <= 0 )
				s = EntityShape.getDefaultClassFont().size;
			gfs = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), s);
		} else {
			gfs = EntityShape.getDefaultClassFont();
		}
		document.setEntityClassFont(gfs);
	}
	
	public double getEntityTitleWidth() {
		return document.getTitleWidth();
	}
	
	public void setEntityTitleWidth(double width) {
		document.setTitleWidth(width);
	}
	
	public FontSpec getGroupTitleFont() {
		GraphFontSpec gfs = document.getGroupTitleFont();
		FontSpec result = new FontSpec(gfs.family, gfs.style, gfs.size);
		calcFont(result);
		return result;
	}
	
	/**
	 * Null restores GroupShape's default title font; a size of zero or less is replaced with a
	 * default size while family and style are kept.
	 */
	public void setGroupTitleFont(FontSpec fontSpec) {
		GraphFontSpec gfs;
		if ( fontSpec != null ) {
			int s = fontSpec.getSize();
			if ( s <= 0 )
				s = EntityShape.getDefaultClassFont().size;
			gfs = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), s);
		} else {
			gfs = GroupShape.getDefaultTitleFont();
		}
		document.setGroupTitleFont(gfs);
	}
	
	public FontSpec getDefaultAnnotationFont() {
		GraphFontSpec gfs = document.getDefaultNoteFont();
		FontSpec result = new FontSpec(gfs.family, gfs.style, gfs.size);
		calcFont(result);
		return result;
	}
	
	/**
	 * Null restores AnnotationShape's default note font; non-positive sizes are replaced as in the
	 * setters above.
	 */
	public void setDefaultAnnotationFont(FontSpec fontSpec) {
		GraphFontSpec gfs;
		if ( fontSpec != null ) {
			int s = fontSpec.getSize();
			if ( s <= 0 )
				s = EntityShape.getDefaultClassFont().size;
			gfs = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), s);
		} else {
			gfs = AnnotationShape.getDefaultNoteFont();
		}
		document.setDefaultNoteFont(gfs);
	}
	
	public FontSpec getProjectManagementFont() {
		GraphFontSpec gfs = document.getProjectManagementFont();
		FontSpec result = new FontSpec(gfs.family, gfs.style, gfs.size);
		calcFont(result);
		return result;
	}
	
	/**
	 * Here both the null case and a non-positive size fall back to EntityShape's default date
	 * font.
	 */
	public void setProjectManagementFont(FontSpec fontSpec) {
		GraphFontSpec gfs;
		if ( fontSpec != null ) {
			int s = fontSpec.getSize();
			if ( s <= 0 )
				s = EntityShape.getDefaultDateFont().size;
			gfs = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), s);
		} else {
			gfs = EntityShape.getDefaultDateFont();
		}
		document.setProjectManagementFont(gfs);
	}
	
	public int getProjectManagementGraphLabels() {
		return document.getProjectManagementShown();
	}
	
	public void setProjectManagementGraphLabels(int which) {
		document.setProjectManagementShown(which);
	}
	
	public FontSpec getUserDefinedAttributesFont() {
		GraphFontSpec gfs = document.getUserDefinedAttrsFont();
		FontSpec result = new FontSpec(gfs.family, gfs.style, gfs.size);
		calcFont(result);
		return result;
	}
	
	/**
	 * Null and non-positive sizes fall back to UserDefinedAttrsShape's default font.
	 */
	public void setUserDefinedAttributesFont(FontSpec fontSpec) {
		GraphFontSpec gfs;
		if ( fontSpec != null ) {
			int s = fontSpec.getSize();
			if ( s <= 0 )
				s = UserDefinedAttrsShape.getDefaultUDAFont().size;
			gfs = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), s);
		} else {
			gfs = UserDefinedAttrsShape.getDefaultUDAFont();
		}
		document.setUserDefinedAttrsFont(gfs);
	}
	
	public String getDocumentPath() {
		return document.myDocumentController().getFilePath();
	}
	
	public boolean isModified() {
		return document.isModified();
	}
	
	/**
	 * Wraps the hoist key in a Group, or returns null when nothing is hoisted.
	 */
	public Group getHoistedGroup() {
		EID hoistEID = document.getHoistKey();
		return hoistEID != null ? new Group(document, hoistEID) : null;
	}
	
	/**
	 * Hoisting goes through the selection: the group becomes the only selected element and the
	 * hoist is taken from that, so the document's selection is replaced as a side effect. Passing
	 * the group already hoisted does nothing; null clears an existing hoist, and null with no
	 * hoist does nothing.
	 */
	public void setHoistedGroup(Group g) {
		EID currentHoistEID = document.getHoistKey();
		if ( g != null && !g.getEIDObj().equals(currentHoistEID) ) {
			java.util.Set<EID> eids = new HashSet<EID>();
			EID eid = g.getEIDObj();
			eids.add(eid);
			document.setSelection(eids);
			document.setHoistKeyFromSelection();
			selection = null;
		} else if ( g == null && currentHoistEID != null ) {
			document.clearHoistKey();
			selection = null;
		}
	}
	
	public void hoistGroupFromSelection() {
		document.setHoistKeyFromSelection();
		selection = null;
	}
	
	public void hoistGroupToParent() {
		document.setHoistKeyToParent();
		selection = null;
	}
	
	/**
	 * Looks the element up by EID and asks the document whether it lies inside the current hoist.
	 */
	public boolean inHoist(GraphElem elem) {
		GraphElement ge = document.elementForKey(elem.getEIDObj());
		return document.inHoist(ge);
	}
	
	public boolean getHasSelection() {
		return document.hasSelection();
	}
	
	public boolean isSelected(GraphElem elem) {
		return document.isSelected(elem.getEIDObj());
	}
	
	public void selectAll() {
		document.selectAll();
		selection = null;
	}
	
	public void clearSelection() {
		document.clearSelection();
		selection = null;
	}
	
	/**
	 * Builds the list on the first call after the cache was dropped. Each selected EID is tested
	 * as edge, entity, junctor and group in that order, and IDs of none of these kinds are left
	 * out. Items go through a HashSet, so the list order is unspecified; makeListFromSelection
	 * gives a kind-ordered list instead.
	 */
	public PyList getSelection() {
		if ( selection == null ) {
			java.util.Set<GraphElem> elements = new HashSet<GraphElem>();
			for ( EID eid : document.selection() ) {
				GraphElem e = null;
				if ( document.isEdge(eid) ) {
					e = new Edge(document, eid);
				} else if ( document.isEntity(eid) ) {
					e = new Entity(document, eid);
				} else if ( document.isJunctor(eid) ) {
					e = new Junctor(document, eid);
				} else if ( document.isGroup(eid) ) {
					e = new Group(document, eid);
				}
				if ( e != null )
					elements.add(e);
			}
			synchronized(this) {
				selection = new PyList(Collections.unmodifiableSet(elements));
			}
		}
		return selection;
	}
	
	/**
	 * Replaces the document selection with the given elements and calls setNeedsLayout(false, ...)
	 * for the same EIDs. Every item must be a GraphElem or the cast throws.
	 */
	public void setSelection(PyList elems) {
		java.util.Set<EID> eids = new HashSet<EID>();
		ListIterator i = elems.listIterator(); 
		while ( i.hasNext() ) {
			GraphElem e = (GraphElem)i.next();
			eids.add(e.getEIDObj());
		}
		document.setSelection(eids);
		document.setNeedsLayout(false, eids);
		selection = null;
	}
	
	public void selectPathsBetweenEntities() {
		document.selectPathsBetweenEntities();
		selection = null;
	}
	
	/**
	 * Walks every graph element once; vertices become Entity, Junctor or Group by the graph's own
	 * tests, graph edges become Edge, and anything else is skipped. As in getSelection, the list
	 * comes from a HashSet, so its order is unspecified.
	 */
	public PyList getAll() {
		if ( all == null ) {
			java.util.Set<GraphElem> result = new HashSet<GraphElem>();
			LogicGraph graph = document.graph();
			for ( GraphElement elem : graph.elements() ) {
				GraphElem e = null;
				if ( elem instanceof Vertex ) {
					Vertex vertex = (Vertex)elem;
					if ( graph.isEntity(vertex) ) {
						e = new Entity(document, vertex.eid());
					} else if ( graph.isJunctor(vertex) ) {
						e = new Junctor(document, vertex.eid());
					} else if ( graph.isGroup(vertex) ) {
						e = new Group(document, vertex.eid());
					}					
				} else if ( elem instanceof com.lorrerel.graph.Edge ) {
					com.lorrerel.graph.Edge edge = (com.lorrerel.graph.Edge)elem;
					e = new Edge(document, edge.eid());
				}
				if ( e != null )
					result.add(e);
			}
			all = new PyList(Collections.unmodifiableSet(result));
		}
		return all;
	}
	
	/**
	 * Tries entity, junctor, group and edge in that order and returns null when the number names
	 * none of them.
	 */
	public GraphElem getElementByEid(int eid) {
		EID e = new EID(eid);
		if ( document.isEntity(e) )
			return new Entity(document, e);
		else if ( document.isJunctor(e) )
			return new Junctor(document, e);
		else if ( document.isGroup(e) )
			return new Group(document, e);
		else if ( document.isEdge(e) )
			return new Edge(document, e);
		return null;
	}
	
	/**
	 * Looks each ID up with a whole-word find limited to entity IDs and keeps the first Entity in
	 * the results. Booleans are rejected explicitly because Python booleans are also integers;
	 * other non-integers throw too. IDs of zero or less are skipped and repeats are looked up
	 * once, so [4, 4, 0] runs one find for 4. The returned dictionary maps each found ID to its
	 * Entity, and IDs with no match are simply absent.
	 */
	public PyDictionary getEntitiesByEntityID(PyObject idList) throws ScriptingException {
		PyDictionary result = new PyDictionary();
		PyDictionary findOpts = new PyDictionary();
		findOpts.put(Application.FIND_SEARCH_ENTITY_ID, Boolean.TRUE);
		findOpts.put(Application.FIND_WHOLE_WORDS_ONLY, Boolean.TRUE);
		PyDictionary entitiesFound = new PyDictionary();
		Iterable<PyObject> parameters = idList.asIterable();
		for ( PyObject elem : parameters ) {
			if ( elem instanceof PyBoolean || !(elem instanceof PyInteger || elem instanceof PyLong) ) {
				throw new ScriptingException("Entity IDs must be integers, got: " + elem.__repr__());
			}
			int input = elem.asInt(); 
			if ( input > 0 && !entitiesFound.containsKey(input) ) {
				inner: {
					PyList findResults = find(Integer.toString(input), findOpts);
					for ( Object o : findResults ) {
						if ( o instanceof Entity ) {
							entitiesFound.put(input, (Entity)o);
							break inner;
						}
					}
				}
			}
		}
		return entitiesFound;
	}
	
	/**
	 * Runs the dictionary lookup for one ID and returns its Entity, or null when none was found.
	 */
	public Entity getEntityByEntityID(int id) throws ScriptingException {
		Entity result = null;
		PyList paramList = new PyList();
		paramList.add(id);
		PyDictionary resultDictionary = getEntitiesByEntityID(paramList);
		Object value = resultDictionary.get(id);
		if ( value instanceof Entity )
			result = (Entity)value;
		return result;
	}
	
	/**
	 * Keeps the input order and maps each vertex to Entity, Junctor or Group; vertices of any
	 * other kind are dropped.
	 */
	private PyList vertexListToPyList(List<Vertex> vertices) {
		ArrayList<GraphElem> elist = new ArrayList<GraphElem>();
		LogicGraph graph = document.graph();
		for ( Vertex v : vertices ) {
			GraphElem element = null;
			if ( graph.isEntity(v) ) {
				element = new Entity(document, v.eid());
			} else if ( graph.isJunctor(v) ) {
				element = new Junctor(document, v.eid());
			} else if ( graph.isGroup(v) ) {
				element = new Group(document, v.eid());
			}
			if ( element != null ) {
				elist.add(element);
			}
		}
		return new PyList(elist);
	}
	
	/**
	 * Ordered by the graph's orderedVertices; the reverse variant below uses
	 * reverseOrderedVertices.
	 */
	public PyList getOrderedVertices() {
		return vertexListToPyList(document.graph().orderedVertices());
	}
	
	public PyList getReverseOrderedVertices() {
		return vertexListToPyList(document.graph().reverseOrderedVertices());
	}
	
	/**
	 * Built once from the domain manager and cached until undo or redo resets it.
	 */
	public PyList getDomains() {
		if ( domains == null ) {
			java.util.Set<com.lannetia.app.scripting.domain.Domain> result = new HashSet<com.lannetia.app.scripting.domain.Domain>();
			for ( com.lannetia.logicgraph.entityclass.Domain d : document.getDomainManager().domains() ) {
				com.lannetia.app.scripting.domain.Domain dom = new com.lannetia.app.scripting.domain.Domain(document, d);
				result.add(dom);
			}
			domains = new PyList(Collections.unmodifiableSet(result));
		}
		return domains;
	}
	
	private PyList makeListFromSelection() {
		return makeListFromSelection(document);
	}
	
	/**
	 * Unlike getSelection, this builds a fresh list on each call and is not cached; the add,
	 * insert, group and connect methods return it as their result.
	 */
	public static PyList makeListFromSelection(FLDocument doc) {
		PyList result = new PyList();
		// separate loops order the list: groups, entities, junctors, then edges
		for ( EID eid : doc.selection() ) {
			if ( doc.isGroup(eid) ) {
				GraphElem te = new Group(doc, eid);
				result.add(te);
			}
		}
		for ( EID eid : doc.selection() ) {
			if ( doc.isEntity(eid) ) {
				GraphElem te = new Entity(doc, eid);
				result.add(te);
			}
		}
		for ( EID eid : doc.selection() ) {
			if ( doc.isJunctor(eid) ) {
				GraphElem te = new Junctor(doc, eid);
				result.add(te);
			}
		}
		for ( EID eid : doc.selection() ) {
			if ( doc.isEdge(eid) ) {
				GraphElem te = new Edge(doc, eid);
				result.add(te);
			}
		}
		return result;
	}
	
	/**
	 * Adds through the document, honouring its add-as-successor setting, then drops both caches
	 * and returns the resulting selection. An empty selection afterwards is treated as failure and
	 * throws, so a returned list is never empty.
	 */
	public PyList addEntity() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.addEntity(document.isAddEntityAsSuccessor(), true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Add entity failed");
		return result;
	}
	
	/**
	 * Same as addEntity() with the class resolved by UUID in this document.
	 */
	public PyList addEntity(EntityClass ec) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.addEntity(document.getDomainManager().entityClassForUUID(ec.getUuid()), document.isAddEntityAsSuccessor(), true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Add entity failed");
		return result;
	}
	
	/**
	 * The target becomes the sole selection before the add, or the selection is cleared when the
	 * target is null, so the add does not start from whatever was selected before.
	 */
	public PyList addEntityToTarget(VertexElem vertex) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		if ( vertex != null ) {
			document.setSelection(vertex.getEIDObj());
		} else  {
			document.clearSelection();
		}
		document.addEntity(document.isAddEntityAsSuccessor(), true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Add entity failed");
		return result;
	}
	
	public PyList addEntityToTarget(EntityClass ec, VertexElem vertex) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		if ( vertex != null ) {
			document.setSelection(vertex.getEIDObj());
		} else {
			document.clearSelection();
		}
		document.addEntity(document.getDomainManager().entityClassForUUID(ec.getUuid()), document.isAddEntityAsSuccessor(), true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Add entity failed");
		return result;
	}
	
	/**
	 * insertEntity works from the current selection; as with the add methods, the returned list is
	 * what is selected afterwards, and an empty one throws.
	 */
	public PyList insertEntity() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.insertEntity(true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Add entity failed");
		return result;
	}
	
	public PyList insertEntity(EntityClass ec) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.insertEntity(document.getDomainManager().entityClassForUUID(ec.getUuid()), true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Add entity failed");
		return result;
	}
	
	/**
	 * Selects the edge alone first so insertEntity starts from that edge.
	 */
	public PyList insertEntityOnEdge(Edge edge) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		if ( edge == null )
			throw new ScriptingException("Requires valid edge");
		document.setSelection(edge.getEIDObj());
		document.insertEntity(true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Insert entity failed");
		return result;
	}
	
	public PyList insertEntityOnEdge(EntityClass ec, Edge edge) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		if ( edge == null )
			throw new ScriptingException("Requires valid edge");
		document.setSelection(edge.getEIDObj());
		document.insertEntity(document.getDomainManager().entityClassForUUID(ec.getUuid()), true);
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("Insert entity failed");
		return result;
	}
	
	/**
	 * Returns the first domain whose name equals domainName exactly, or null.
	 */
	public com.lannetia.app.scripting.domain.Domain getDomainByName(String domainName) {
		for ( com.lannetia.logicgraph.entityclass.Domain d : document.getDomainManager().domains() ) {
			if ( d.getName().equals(domainName) ) {
				return new com.lannetia.app.scripting.domain.Domain(document, d);
			}
		}
		return null;
	}
	
	/**
	 * Recalculates and lays out before printing so the printout reflects current values.
	 */
	public void print() {
		recalculate();
		document.layoutIfNeededButFrozen();
		document.myDocumentController().myWindow().print();
	}
	
	public void print(boolean showDialog) {
		recalculate();
		document.layoutIfNeededButFrozen();
		document.myDocumentController().myWindow().print(showDialog);
	}
	
	public void focusCanvas() {
		document.myDocumentController().myWindow().giveFocusToCanvasComponent();
	}
	
	/**
	 * Null-safe and deferred to the Swing event thread, unlike moveToTop at the end of the class,
	 * which runs at once.
	 */
	public void toFront() {
		FLDocumentWindow w = myWindow();
		if ( w != null )
			SwingUtilities.invokeLater(() -> { w.moveToTop(); });
	}
	
	/**
	 * Layout runs first, then the selection goes into the copyset with the cut flag true; both
	 * caches are dropped because cutting changes the graph and the selection.
	 */
	public void cut() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.layoutIfNeededButFrozen();
		document.setCopysetFromSelection(true);
		selection = null;
		all = null;
	}
	
	/**
	 * Same as cut with the flag false; the caches are not reset here.
	 */
	public void copy() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.layoutIfNeededButFrozen();
		document.setCopysetFromSelection(false);
	}
	
	/**
	 * Clears the selection before transferring the copyset, then drops both caches.
	 */
	public void paste() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.clearSelection();
		document.transferCopyset();
		selection = null;
		all = null;
	}
	
	public void deleteSelection(boolean onlySelectedElements) {
		document.deleteGraphSelection(onlySelectedElements);
		selection = null;
		all = null;
	}
	
	/**
	 * Works by replacing the document selection with elems and deleting that selection, so the
	 * document's selection changes as well.
	 */
	public void deleteElements(PyList elems, boolean onlySelectedElements) {
		setSelection(elems);
		deleteSelection(onlySelectedElements);
	}
	
	/**
	 * The domain is created through the window's domain class tree, and a non-null name is then
	 * applied. When this document is not the window's active one, the tree's cached data is
	 * discarded after the change. Returns null when the tree creates nothing.
	 */
	public com.lannetia.app.scripting.domain.Domain newDomain(String domainName) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		com.lannetia.app.scripting.domain.Domain result = null;
		FLDocumentWindow window = document.myDocumentController().myWindow();
		com.lannetia.logicgraph.entityclass.Domain d = window.getDomainClassTreeControl().newDomain();
		if ( d != null ) {
			result = new com.lannetia.app.scripting.domain.Domain(document, d);
			if ( domainName != null )
				result.setName(domainName);
			if ( !window.isActiveDocument(document) )
				window.getDomainClassTreeControl().deleteCachedData();
		}
		return result;
	}
	
	/**
	 * Resolves the domain by its transient UUID and does nothing when no match is found.
	 */
	public void deleteDomain(com.lannetia.app.scripting.domain.Domain domain) {
		com.lannetia.logicgraph.entityclass.Domain d = document.getDomainManager().domainForTransientUUID(domain.getUuid());
		if ( d != null ) {
			document.myDocumentController().myWindow().getDomainClassTreeControl().deleteDomain(d, false);
		}
	}
	
	/**
	 * Null or an unknown UUID does nothing.
	 */
	public void deleteEntityClass(ImmutableEntityClass entityClass) {
		if ( entityClass != null ) {
			com.lannetia.logicgraph.entityclass.EntityClass ec = document.getDomainManager().entityClassForUUID(entityClass.getUuid());
			if ( ec != null )
				document.myDocumentController().myWindow().getDomainClassTreeControl().deleteEntityClass(ec);
		}
	}
	
	/**
	 * Groups the current selection and returns what is selected afterwards; an empty result
	 * throws.
	 */
	public PyList newGroup() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.groupSelection();
		selection = null;
		all = null;
		PyList result = makeListFromSelection();
		if ( result.size() == 0 )
			throw new ScriptingException("New group failed");
		return result;
	}
	
	/**
	 * Items that are not GraphElem are skipped; a null list leaves an empty selection, which then
	 * goes through newGroup() and its empty-result check.
	 */
	public PyList newGroup(PyList list) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		java.util.Set<EID> eids = new HashSet<EID>();
		if ( list != null) {
			Iterator i = list.iterator();
			while ( i.hasNext() ) {
				Object o = i.next();
				if ( o instanceof GraphElem ) {
					eids.add(((GraphElem)o).getEIDObj());
				}
			}
		}
		document.setSelection(eids);
		return newGroup();
	}
	
	/**
	 * With a path, src may give (x, y, width, height) numbers, each truncated by intValue, so
	 * (10.7, 0, 64, 64) gives x 10; a tuple of any other length throws. A null path calls
	 * importSymbol(null) instead, and a null import result returns null.
	 */
	public Symbol newSymbol(String filePath, PyTuple src) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		com.lorrerel.symbol.Symbol sym;
		if ( filePath != null ) {
			Rectangle srcRect = null;
			if ( src != null ) {
				if ( src.size() != 4 )
					throw new ScriptingException("Bad tuple for rectangle");
				srcRect = new Rectangle(
				    ((Number)src.get(0)).intValue(),
				    ((Number)src.get(1)).intValue(),
				    ((Number)src.get(2)).intValue(),
				    ((Number)src.get(3)).intValue());
			}
			sym = document.importSymbol(new File(filePath), srcRect);
		} else {
			sym = document.importSymbol(null);
		}
		return sym != null ? new Symbol(sym) : null;
	}
	
	/**
	 * Like newSymbol but imports from an in-memory object; a null object falls back to
	 * importSymbol(null).
	 */
	public Symbol newSymbolFromObject(Object o, PyTuple src) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		com.lorrerel.symbol.Symbol sym;
		if ( o != null ) {
			Rectangle srcRect = null;
			if ( src != null ) {
				if ( src.size() != 4 )
					throw new ScriptingException("Bad tuple for rectangle");
				srcRect = new Rectangle(
					((Number)src.get(0)).intValue(),
					((Number)src.get(1)).intValue(),
					((Number)src.get(2)).intValue(),
					((Number)src.get(3)).intValue());
			}
			sym = document.importSymbolFromObject(o, srcRect);
		} else {
			sym = document.importSymbol(null);
		}
		return sym != null ? new Symbol(sym) : null;
	}
	
	/**
	 * Rebuilds the document-side symbol from generator and ID and removes it; null does nothing.
	 */
	public void deleteSymbol(Symbol sym) {
		if ( sym != null ) {
			com.lorrerel.symbol.Symbol s = document.getSymbolManager().createSymbol(sym.getSymbolGenerator(), sym.getSymbolID());
			if ( s != null ) {
				Vector<com.lorrerel.symbol.Symbol> syms = new Vector<com.lorrerel.symbol.Symbol>();
				syms.add(s);
				document.removeSymbols(syms);
			}
		}
	}
	
	public boolean isCustomSymbol(Symbol s) {
		return document.getSymbolManager().isCustomID(s.getSymbolID());
	}
	
	public PyList getCustomSymbols() {
		PyList result = new PyList();
		java.util.Set<com.lorrerel.symbol.Symbol> sl = document.getSymbolManager().getCustomSymbolsSet(); 
		for ( com.lorrerel.symbol.Symbol s : sl ) {
			result.add(new Symbol(s));
		}
		return result;
	}
	
	/**
	 * An edge from an element to itself is refused before the document is asked, and a false
	 * return from document.connect throws. The result is the selection afterwards, in kind order.
	 */
	public PyList connect(GraphElem a, GraphElem b) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		if ( a.getEIDObj().equals(b.getEIDObj()) )
			throw new ScriptingException("Self-referencing edges are not supported");
		if ( !document.connect(a.getEIDObj(), b.getEIDObj()) )
			throw new ScriptingException("Connect failed");
		all = null;
		selection = null;
		PyList result = makeListFromSelection();
		return result;
	}
	
	/**
	 * linePartParam must be an AbstractLineShape.LinePart or the cast throws; a false return from
	 * document.reconnect throws.
	 */
	public PyList reconnect(Edge edge, Object linePartParam, GraphElem newVertex) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		EID eid = edge.getEIDObj();
		AbstractLineShape.LinePart linePart = (AbstractLineShape.LinePart)linePartParam;
		if ( !document.reconnect(eid, linePart, newVertex.getEIDObj()) )
			throw new ScriptingException("Reconnect failed");
		all = null;
		selection = null;
		return makeListFromSelection();
	}
	
	/**
	 * Lays out, ends the undo group so the save follows it, saves, and opens a new group for the
	 * rest of the script. undoName is not cleared here, so a group that ends later keeps the same
	 * name.
	 */
	public boolean saveDocument() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		boolean result;
		document.layoutIfNeeded();
		document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));
		result = document.myDocumentController().saveDocument();
		document.beginCoalesceUndo();
		return result;
	}
	
	/**
	 * A null path calls saveDocument(true) on the controller; otherwise the document is saved to
	 * filePath. The undo group is closed and reopened around the save as in saveDocument.
	 */
	public boolean saveDocumentAs(String filePath) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		boolean result;
		FLDocumentController dc = document.myDocumentController();
		document.layoutIfNeeded();
		document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));
		if ( filePath == null ) {
			result = dc.saveDocument(true);
		} else {
			result = dc.saveDocument(document, filePath);
		}
		document.beginCoalesceUndo();
		return result;
	}
	
	/**
	 * Lays out first; the undo group is left open, unlike the other save methods.
	 */
	public boolean saveDocumentAsTemplate(String filePath) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		FLDocumentController dc = document.myDocumentController();
		document.layoutIfNeeded();
		if ( filePath == null ) {
			return dc.saveAsTemplate();
		}
		return dc.saveAsTemplate(filePath);
	}
	
	/**
	 * Adds 36 pixels (18 + 18) to the display list frame's size and then adds the frame's minimum
	 * corner, so a frame at (10, 20) sized 500 by 300 gives (546, 356).
	 */
	public PyTuple getPageSize() {
		recalculate();
		document.layoutIfNeededButFrozen();
		Rect2i r = document.getCanvasComponent().getDisplayListScreenFrame();
		int draggyStuff = 18+18;
		Delta2i d2 = r.size.add(draggyStuff, draggyStuff);
		d2 = d2.add(r.xMin(), r.yMin());
		return new PyTuple(new PyInteger(d2.dx), new PyInteger(d2.dy));
	}
	
	/**
	 * Null params give null, which exportDocument passes on to the controller. Otherwise only the
	 * boolean keys present are copied, through convertToBoolean; Width and Height default to the
	 * frame size plus 36, without the corner offset getPageSize adds, and Resolution defaults to
	 * 72. Recalculation and layout run first so the default size is current.
	 */
	private ImageExportAttributes toImageExportAttributes(PyDictionary params) throws ScriptingException {
		ImageExportAttributes result = null;
		if ( params != null ) {
			recalculate();
			document.layoutIfNeededButFrozen();
			Rect2i r = document.getCanvasComponent().getDisplayListScreenFrame();
			int draggyStuff = 18+18;
			Delta2i defaultSize = r.size.add(draggyStuff, draggyStuff);
			result = new ImageExportAttributes();
			Object o = params.get("ExportDrawSelection");
			if ( o != null )
				result.put("ExportDrawSelection", convertToBoolean(o));
			o = params.get("ExportIncludeHeaderFooter");
			if ( o != null )
				result.put("ExportIncludeHeaderFooter", convertToBoolean(o));
			o = params.get("ExportSaveInk");
			if ( o != null )
				result.put("ExportSaveInk", convertToBoolean(o));
			o = params.get("EmbedFonts");
			if ( o != null )
				result.put("EmbedFonts", convertToBoolean(o));
			o = params.get("Width");
			result.put("Width", o != null ? convertToInteger(o) : defaultSize.dx);
			o = params.get("Height");
			result.put("Height", o != null ? convertToInteger(o) : defaultSize.dy);
			o = params.get("Resolution");
			result.put("Resolution", o != null ? convertToInteger(o) : 72);
		}
		return result;
	}

	/**
	 * Reads the controller's stored image attributes and fills a missing flag with False, a
	 * missing size with the frame size plus 36 and a missing resolution with 72, so the dictionary
	 * always has all seven keys.
	 */
	public PyDictionary getImageExportAttributes() throws ScriptingException {
		recalculate();
		document.layoutIfNeededButFrozen();
		Rect2i r = document.getCanvasComponent().getDisplayListScreenFrame();
		int draggyStuff = 18+18;
		Delta2i size = r.size.add(draggyStuff, draggyStuff);

		ImageExportAttributes attrs = document.myDocumentController().getImageExportAttrs();
		PyDictionary result = new PyDictionary();
		Object v = attrs.get("ExportDrawSelection");
		result.put("ExportDrawSelection", v != null ? v : Boolean.FALSE);
		v = attrs.get("ExportIncludeHeaderFooter");
		result.put("ExportIncludeHeaderFooter", v != null ? v : Boolean.FALSE);
		v = attrs.get("ExportSaveInk");
		result.put("ExportSaveInk", v != null ? v : Boolean.FALSE);
		v = attrs.get("EmbedFonts");
		result.put("EmbedFonts", v != null ? v : Boolean.FALSE);
		v = attrs.get("Width");
		result.put("Width", v != null ? convertToInteger(v) : size.dx);
		v = attrs.get("Height");
		result.put("Height", v != null ? convertToInteger(v) : size.dy);
		v = attrs.get("Resolution");
		result.put("Resolution", v != null ? convertToInteger(v) : 72);
		return result;
	}
	
	/**
	 * Converts params as exportDocument would and writes them to the user preference node; null
	 * params save nothing.
	 */
	public void setImageExportAttributes(PyDictionary params) throws ScriptingException {
		ImageExportAttributes imageExportAttrs = toImageExportAttributes(params);
		if ( imageExportAttrs != null ) {
			ImageExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), imageExportAttrs);
		}
	}
	
	/**
	 * Null params give null; only the three OPML flags present in params are set.
	 */
	private OPMLExportAttributes toOPMLExportAttributes(PyDictionary params) throws ScriptingException {
		OPMLExportAttributes result = null;
		if ( params != null ) {
			recalculate();
			result = new OPMLExportAttributes();
			Object o = params.get("OPMLExportForward");
			if ( o != null ) {
				result.put("OPMLExportForward", convertToBoolean(o));
			}
			o = params.get("OPMLExportUnicode");
			if ( o != null ) {
				result.put("OPMLExportUnicode", convertToBoolean(o));
			}
			o = params.get("OPMLExportIncludeEquation");
			if ( o != null ) {
				result.put("OPMLExportIncludeEquation", convertToBoolean(o));
			}
		}
		return result;
	}
	
	/**
	 * When the roundtrip key is present, its string form is compared with
	 * MSPROJECT_EXPORT_ROUNDTRIP_HIGH_CUSTOM_FIELDS; a match selects HighCustomFields and any
	 * other value LowCustomFields. An absent key sets nothing.
	 */
	private MSProjectExportAttributes toMSProjectExportAttributes(PyDictionary params) throws ScriptingException {
		MSProjectExportAttributes result = null;
		if ( params != null ) {
			recalculate();
			result = new MSProjectExportAttributes();
			Object o = params.get(Application.MSPROJECT_EXPORT_ROUNDTRIP);
			if ( o != null ) {
				if ( Application.MSPROJECT_EXPORT_ROUNDTRIP_HIGH_CUSTOM_FIELDS.equals(o.toString()) ) {
					result.put("MSProjectRoundTrip", MSProjectExportAttributes.RoundtripOptions.HighCustomFields.toString());
				} else {
					result.put("MSProjectRoundTrip", MSProjectExportAttributes.RoundtripOptions.LowCustomFields.toString());
				}
			}
		}
		return result;
	}

	/**
	 * Dispatches on commandId to one controller export, passing a null File for a null path. Image
	 * formats convert params through toImageExportAttributes, project formats through the MS
	 * Project converter, and the XSLT format goes to transformDocument. Returns true for every
	 * recognised id; an unrecognised one throws.
	 */
	public boolean exportDocument(String commandId, String filePath, PyDictionary params) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		FLDocumentController dc = document.myDocumentController();
		File file = filePath != null ? new File(filePath) : null;
		if ( "export.disgram.pdf".equals(commandId) ) {
			ImageExportAttributes attrs = toImageExportAttributes(params);
			dc.exportDiagramAsPDF(file, attrs);
		} else if ( "export.disgram.jpeg".equals(commandId) ) {
			ImageExportAttributes attrs = toImageExportAttributes(params);
			dc.exportDiagramAsJPEG(file, attrs);
		} else if ( "export.disgram.png".equals(commandId) ) {
			ImageExportAttributes attrs = toImageExportAttributes(params);
			dc.exportDiagramAsPNG(file, attrs);
		} else if ( "export.disgram.svg".equals(commandId) ) {
			ImageExportAttributes attrs = toImageExportAttributes(params);
			dc.exportDiagramAsSVG(file, attrs);
		} else if ( "export.disgram.dot".equals(commandId) ) {
			dc.exportDiagramAsDOT(file);
		} else if ( "export.disgram.mmd".equals(commandId) ) {
			dc.exportDiagramAsMermaid(file);
		} else if ( "export.annotations.pdf".equals(commandId) ) {
			dc.exportNotesAsPDF(file);
		} else if ( "export.annotations.text".equals(commandId) ) {
			dc.exportNotesAsText(file);
		} else if ( "export.outline.opml".equals(commandId) ) {
			OPMLExportAttributes atts = toOPMLExportAttributes(params);
			dc.exportAsOPML(file, atts);
		} else if ( "export.diagram.project.xml".equals(commandId) ) {
			MSProjectExportAttributes atts = toMSProjectExportAttributes(params);
			dc.exportAsProjectXML(file, atts);
		} else if ( "export.diagram.project.mpx".equals(commandId) ) {
			MSProjectExportAttributes atts = toMSProjectExportAttributes(params);
			dc.exportAsProjectMPX(file, atts);
		} else if ( "export.diagram.concerto".equals(commandId) ) {
			dc.exportAsConcerto(file);
		} else if ( "export.diagram.xslt".equals(commandId) ) {
			transformDocument(filePath, params);
		} else {
			throw new ScriptingException("Unknown export format: '" + commandId + "'. Use an Application.EXPORT_* constant.");
		}
		return true;
	}
	
	/**
	 * Without a path, asks for a save location, returning false when none is chosen and
	 * remembering the directory otherwise. The stylesheet may come from xslt.ask, xslt.file or
	 * xslt.string, read in that order, so a later option replaces an earlier one: giving both
	 * xslt.file and xslt.string uses the string. With no stylesheet nothing is exported and false
	 * is returned.
	 */
	private boolean transformDocument(String filePath, PyDictionary params) throws ScriptingException {
		boolean result = false;
		Application app = ScriptingManager.getManager().getApplication();
		InputStream xsltStream = null;
		if ( filePath == null ) {
			filePath = app.requestForSaveFile(app.getAskDirectory("app.export"), null);
			if ( filePath == null )
				return false;
			app.setAskDirectory("app.export", app.getLastAskDirectory());
		}
		Object askopt = params.get("xslt.ask");
		if ( askopt != null ) {
			boolean ask = convertToBoolean(askopt);
			if ( ask ) {
				String xsltPath = app.requestForOpenFile(app.getAskDirectory("app.export"));
				if ( xsltPath == null )
					return false;
				try {
					xsltStream = new FileInputStream(xsltPath);
					app.setAskDirectory("app.export", app.getLastAskDirectory());
				} catch ( IOException e ) {
					throw new ScriptingException(e.getMessage());
				}
			}
		}
		Object xsltPathOption = params.get("xslt.file");
		if ( xsltPathOption != null ) {
			String xsltPath = xsltPathOption.toString();
			try {
				xsltStream = new FileInputStream(xsltPath);
			} catch ( IOException e ) {
				throw new ScriptingException(e.getMessage());
			}
		}
		Object xsltOption = params.get("xslt.string");
		if ( xsltOption != null ) {
			String xslt = xsltOption.toString();
			try {
				// The inline stylesheet is encoded as UTF-8 bytes.
				xsltStream = new ByteArrayInputStream(xslt.getBytes("UTF-8"));
			} catch ( UnsupportedEncodingException e ) {
				throw new ScriptingException(e.getMessage());
			}
		}
		if ( xsltStream != null ) {
			ExtendedXMLExportSettings exportSettings = new ExtendedXMLExportSettings();
			// Frames and edge splines are added to the export only when their flags are present
			// and true.
			Object framesBoolResult = params.get("xslt.include.frames");
			if ( framesBoolResult != null && convertToBoolean(framesBoolResult) )
				exportSettings.setWantFrames(true);
			Object edgePathsBoolResult = params.get("xslt.include.edge.splines");
			if ( edgePathsBoolResult != null && convertToBoolean(edgePathsBoolResult) )
				exportSettings.setWantEdgePaths(true);
			DiagramXSLExporter exporter = new DiagramXSLExporter(xsltStream, document, exportSettings);
			FLDocumentController dc = document.myDocumentController();
			result = dc.exportDiagram(exporter, new File(filePath));
		}
		return result;
	}
	
	/**
	 * CSV and project imports return the registered wrapper of the new document through
	 * getDocument. A null result with a real path throws, while with a null path it returns null
	 * quietly. XSLT import goes to the scripting Application; any other command returns null.
	 */
	public Document importDocument(String commandId, String filePath, PyDictionary params) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		if ( "import.disgram.csv".equals(commandId) ) {
			FLDocumentController dc = document.myDocumentController();
			File file = filePath != null ? new File(filePath) : null;
			FLDocument imported = dc.importDiagramFromCSV(file, Application.buildCSVAttrs(params));
			if ( imported == null && file != null )
				throw new ScriptingException("CSV import failed for: " + filePath
						+ " \u2014 verify path, file format, and required parameters (see application console for details)");
			return imported != null ? getDocument(imported) : null;
		}
		if ( "import.disgram.project".equals(commandId) ) {
			FLDocumentController dc = document.myDocumentController();
			File file = filePath != null ? new File(filePath) : null;
			FLDocument imported = dc.importDiagramFromProject(file, Application.buildProjectAttrs(params));
			if ( imported == null && file != null )
				throw new ScriptingException("MS Project import failed for: " + filePath
						+ " \u2014 verify path, file format, and required parameters (see application console for details)");
			return imported != null ? getDocument(imported) : null;
		}
		if ( "import.disgram.xslt".equals(commandId) )
			return ScriptingManager.getManager().getApplication().importDocument("import.disgram.xslt", filePath, params);
		return null;
	}
	
	/**
	 * document.closeDocument(force) decides; if it declines, the wrapper stays open and false is
	 * returned. On success the undo group is ended, the display unlocked with false and the
	 * selection cache dropped; wrap later queues the window close. Calling again after a close
	 * just returns true.
	 */
	public boolean closeDocument(boolean force) {
		if ( !closed ) {
			closed = document.closeDocument(force);
			if ( closed ) {
				document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));
				undoName = null;
				document.unlockDisplay(false);
				selection = null;
			}
		}
		return closed;
	}
	
	// Accepts Python integers as well as Java booleans.
	static boolean convertToBoolean(Object o) throws ScriptingException {
		// Any nonzero integer is true, so 2 gives true and 0 false; floats, strings and None
		// throw.
		if ( o instanceof PyInteger ) {
			int i = ((PyInteger)o).getValue();
			return i == 0 ? false : true;
		} else if ( o instanceof Boolean ) {
			return ((Boolean)o).booleanValue();
		} else {
			throw new ScriptingException("Can't convert to boolean");
		}
	}
	
	/**
	 * Numbers are truncated by intValue, so 3.9 gives 3; anything that is not a number throws.
	 */
	static int convertToInteger(Object o) throws ScriptingException {
		if ( o instanceof PyInteger ) {
			return ((PyInteger)o).getValue();
		} else if ( o instanceof Number ) {
			return ((Number)o).intValue();
		} else {
			throw new ScriptingException("Can't convert to integer");
		}
	}
	
	/**
	 * Null params give null. Each option is recorded only when present and true, so false and
	 * absent both leave it out.
	 */
	private FindAttributes toFindAttributes(PyDictionary params) throws ScriptingException {
		FindAttributes attrs = null;
		if ( params != null ) {
			attrs = new FindAttributes();
			Object boolResult = params.get(Application.FIND_CASE_SENSITIVE);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_CASE_SENSITIVE, FindAttributes.StandardSettings.CASE_SENSITIVE);
			boolResult = params.get(Application.FIND_WHOLE_WORDS_ONLY);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_WHOLE_WORDS_ONLY, FindAttributes.StandardSettings.WHOLE_WORDS_ONLY);
			boolResult = params.get(Application.FIND_REGULAR_EXPRESSION);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_REGULAR_EXPRESSION, FindAttributes.StandardSettings.REGULAR_EXPRESSION);
			boolResult = params.get(Application.FIND_SEARCH_TITLES);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_SEARCH_TITLES, FLFind.FLFindSettings.SEARCH_TITLES);
			boolResult = params.get(Application.FIND_SEARCH_ANNOTATIONS);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_SEARCH_ANNOTATIONS, FLFind.FLFindSettings.SEARCH_ANNOTATIONS);
			boolResult = params.get(Application.FIND_SEARCH_ENTITY_ID);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_SEARCH_ENTITY_ID, FLFind.FLFindSettings.SEARCH_ENTITYID);
			boolResult = params.get(Application.FIND_SEARCH_ATTRIBUTE_NAMES);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_SEARCH_ATTRIBUTE_NAMES, FLFind.FLFindSettings.SEARCH_UDA_NAMES);
			boolResult = params.get(Application.FIND_SEARCH_ATTRIBUTE_VALUES);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_SEARCH_ATTRIBUTE_VALUES, FLFind.FLFindSettings.SEARCH_UDA_VALUES);
			boolResult = params.get(Application.FIND_SEARCH_RESOURCES);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_SEARCH_RESOURCES, FLFind.FLFindSettings.SEARCH_RESOURCES);
			boolResult = params.get(Application.FIND_SELECT_COLLAPSED_GROUPS);
			if ( boolResult != null && convertToBoolean(boolResult) )
				attrs.put(Application.FIND_SELECT_COLLAPSED_GROUPS, FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS);
		}
		return attrs;
	}
	
	/**
	 * Reports each option as True when the application's find attributes contain it; absent keys
	 * read as False.
	 */
	public PyDictionary getFindOptions() throws ScriptingException {
		recalculate();
		FindAttributes attrs = FLApplication.myApp().getFindAttributes();
		PyDictionary result = new PyDictionary();
		result.put(Application.FIND_CASE_SENSITIVE, attrs.get(Application.FIND_CASE_SENSITIVE) != null);
		result.put(Application.FIND_WHOLE_WORDS_ONLY, attrs.get(Application.FIND_WHOLE_WORDS_ONLY) != null);
		result.put(Application.FIND_REGULAR_EXPRESSION, attrs.get(Application.FIND_REGULAR_EXPRESSION) != null);
		result.put(Application.FIND_SEARCH_TITLES, attrs.get(Application.FIND_SEARCH_TITLES) != null);
		result.put(Application.FIND_SEARCH_ANNOTATIONS, attrs.get(Application.FIND_SEARCH_ANNOTATIONS) != null);
		result.put(Application.FIND_SEARCH_ENTITY_ID, attrs.get(Application.FIND_SEARCH_ENTITY_ID) != null);
		result.put(Application.FIND_SEARCH_ATTRIBUTE_NAMES, attrs.get(Application.FIND_SEARCH_ATTRIBUTE_NAMES) != null);
		result.put(Application.FIND_SEARCH_ATTRIBUTE_VALUES, attrs.get(Application.FIND_SEARCH_ATTRIBUTE_VALUES) != null);
		result.put(Application.FIND_SEARCH_RESOURCES, attrs.get(Application.FIND_SEARCH_RESOURCES) != null);
		result.put(Application.FIND_SELECT_COLLAPSED_GROUPS, attrs.get(Application.FIND_SELECT_COLLAPSED_GROUPS) != null);
		return result;
	}
	
	/**
	 * Replaces the application-wide find settings entirely, so options left out of params become
	 * off, and saves them to preferences. Null params leave the settings as they are.
	 */
	public void setFindOptions(PyDictionary params) throws ScriptingException {
		recalculate();
		FindAttributes attrs = toFindAttributes(params);
		if ( attrs != null ) {
			FindAttributes currentFindAttrs = FLApplication.myApp().getFindAttributes();
			currentFindAttrs.clear();
			currentFindAttrs.putAll(attrs);
			FLFind.saveToPreferences(FLApplication.myApp().getUserPreferenceNode(), currentFindAttrs);
		}
	}
	
	/**
	 * Uses the given options or, when params is null, the application's current find settings.
	 * Found EIDs map to Edge, Entity, Junctor or Group in the order document.find returns them,
	 * and other IDs are skipped.
	 */
	public PyList find(String text, PyDictionary params) throws ScriptingException {
		FindAttributes findAttrs = params != null ? toFindAttributes(params) : FLApplication.myApp().getFindAttributes();
		Vector foundItems;
		document.setIsScriptedOperate(true);
		try {
			foundItems = document.find(text, findAttrs);
		} finally {
			document.setIsScriptedOperate(false);
		}
		PyList result = new PyList();
		if ( foundItems != null ) {
			for ( Object o : foundItems ) {
				EID eid = (EID)o;
				GraphElem scriptingObject = null;
				if ( document.isEdge(eid) ) {
					scriptingObject = new Edge(document, eid);
				} else if ( document.isEntity(eid) ) {
					scriptingObject = new Entity(document, eid);
				} else if ( document.isJunctor(eid) ) {
					scriptingObject = new Junctor(document, eid);
				} else if ( document.isGroup(eid) ) {
					scriptingObject = new Group(document, eid);
				}
				if ( scriptingObject != null )
					result.add(scriptingObject);
			}
		}
		return result;
	}
	
	/**
	 * These selection helpers add to the document's selection and drop the selection cache so
	 * getSelection reflects the change.
	 */
	public void selectSuccessors() {
		document.addSuccessorsToSelection();
		selection = null;
	}
	
	public void selectPredecessors() {
		document.addPredecessorsToSelection();
		selection = null;
	}
	
	public void selectAllSuccessors() {
		document.addAllSuccessorsToSelection();
		selection = null;
	}
	
	public void selectAllPredecessors() {
		document.addAllPredecessorsToSelection();
		selection = null;
	}
	
	public void selectHeadEntity() {
		document.addEdgeHeadEntitySelection();
		selection = null;
	}
	
	public void selectTailEntity() {
		document.addEdgeTailEntitySelection();
		selection = null;
	}
	
	/**
	 * The edge and redaction operations that follow act on the document directly and leave the
	 * caches as they are.
	 */
	public void reverseSelectedEdges() {
		document.reverseSelectedEdges();
	}
	
	public void swapSelectedForwardAndBackEdges() {
		document.swapSelectedForwardAndBackEdges();
	}
	
	public void redactSelection() {
		document.redactSelection();
	}
	
	public void redactAll() {
		document.redactAll();
	}
	
	/**
	 * Builds a new list holding copies of every resource, keyed by resource ID, so scripts edit
	 * the copy and the document only sees the change when setResources receives it. The list is
	 * empty when the document has no resources.
	 */
	private GenericObjectList<com.lannetia.app.project.Resource> getResourcesDeepCopy() {
		GenericObjectList resources = document.getResources();
		GenericObjectList<com.lannetia.app.project.Resource> list = new GenericObjectList<com.lannetia.app.project.Resource>();
		if ( resources != null ) {
			for ( com.lannetia.app.project.Resource res : (Vector<com.lannetia.app.project.Resource>)resources.elements() ) {
				list.add(res.getResourceID(), new com.lannetia.app.project.Resource(res), null);
			}
		}
		return list;
	}
	
	/**
	 * Wraps each live resource together with the document.
	 */
	public PyList getResources() {
		PyList result = new PyList();
		GenericObjectList resources = document.getResources();
		if ( resources != null ) {
			for ( com.lannetia.app.project.Resource res : (Vector<com.lannetia.app.project.Resource>)resources.elements() ) {
				result.add(new Resource(res, document));
			}
		}
		return result;
	}
	
	/**
	 * Starts from the unnamed-resource label and, while some resource already has that name,
	 * formats the numbered label with 1, 2 and so on; with the plain label and number 1 taken,
	 * number 2 is used. The new resource gets the graph's next resource ID, 1.0 units and calendar
	 * ID 1, and the whole list goes back through setResources.
	 */
	public Resource createResource() {
		String rName = FLRes.r.get("fl.resource.list.unnamed.resource");
		int rNum = 0;
		GenericObjectList resources = getResourcesDeepCopy();
		while ( true ) {
			boolean hit = false;
			Vector<com.lannetia.app.project.Resource> rList;
			rList = (Vector<com.lannetia.app.project.Resource>)resources.elements();
			for ( com.lannetia.app.project.Resource res : rList ) {
				if ( res.getName().equals(rName) ) {
					hit = true;
					break;
				}
			}
			if ( !hit )
				break;
			rName = MessageFormat.format(FLRes.r.get("fl.resource.list.unnamed.resource.0"), ++rNum);
		}
		com.lannetia.app.project.Resource r = new com.lannetia.app.project.Resource(document.graph().nextRID(), rName, null, 1.0, 1);
		resources.add(r.getResourceID(), r, null);
		document.setResources(resources, null);
		return new Resource(r, document);
	}
	
	/**
	 * None for the name and negative units throw. A taken name is retried through the copy-N-of
	 * pattern with N counting from 1, and a null workweek gives calendar ID 1, the same default
	 * createResource() uses.
	 */
	public Resource createResource(String resourceName, String resourceNotes, double resourceUnits, com.lannetia.app.scripting.user.Workweek workweek) throws ScriptingException {
		if ( resourceName == null )
			throw new ScriptingException("name parameter cannot be None");
		if ( resourceUnits < 0.0 )
			throw new ScriptingException("units parameter out of range");
		String rName = resourceName;
		int rNum = 0;
		GenericObjectList resources = getResourcesDeepCopy();
		while ( true ) {
			boolean hit = false;
			Vector<com.lannetia.app.project.Resource> rList;
			rList = (Vector<com.lannetia.app.project.Resource>)resources.elements();
			for ( com.lannetia.app.project.Resource res : rList ) {
				if ( res.getName().equals(rName) ) {
					hit = true;
					break;
				}
			}
			if ( !hit )
				break;
			rName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), ++rNum, resourceName);
		}
		com.lannetia.app.project.Resource r = new com.lannetia.app.project.Resource(document.graph().nextRID(), rName, resourceNotes, resourceUnits, workweek != null ? workweek.getCalendarID() : 1);
		resources.add(r.getResourceID(), r, null);
		document.setResources(resources, null);
		return new Resource(r, document);
	}
	
	/**
	 * Starts from the copy-of name and counts up through copy-N-of until no current resource
	 * matches; the copy gets a fresh resource ID and then the chosen name.
	 */
	public Resource copyResource(Resource toCopy) {
		String rName = toCopy.getName();
		String nueName = MessageFormat.format(FLRes.r.get("fl.copy.of.0"), rName);
		int rNum = 0;
		GenericObjectList resources = getResourcesDeepCopy();
		while ( true ) {
			boolean hit = false;
			for ( com.lannetia.app.project.Resource res : (Vector<com.lannetia.app.project.Resource>)document.getResources().elements() ) {
				if ( res.getName().equals(nueName) ) {
					hit = true;
					break;
				}
			}
			if ( !hit )
				break;
			nueName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), ++rNum, rName);
		}
		com.lannetia.app.project.Resource r = new com.lannetia.app.project.Resource(document.graph().nextRID(), toCopy);
		r.setName(nueName);
		resources.add(r.getResourceID(), r, null);
		document.setResources(resources, null);
		return new Resource(r, document);
	}
	
	/**
	 * Replaces the resource with the same ID in a copied list and stores it; an ID not in the
	 * document does nothing.
	 */
	public void updateResource(Resource managedResource) {
		GenericObjectList resources = getResourcesDeepCopy();
		com.lannetia.app.project.Resource r = (com.lannetia.app.project.Resource)resources.get(managedResource.getResourceID());
		if ( r != null ) {
			resources.add(managedResource.getResourceID(), new com.lannetia.app.project.Resource(managedResource), null);
			document.setResources(resources, null);
		}
	}
	
	/**
	 * Removes the resource from a copied list and passes a map from its ID to 0 along with the
	 * list; unknown IDs do nothing.
	 */
	public void removeResource(Resource managedResource) {
		GenericObjectList resources = getResourcesDeepCopy();
		com.lannetia.app.project.Resource r = (com.lannetia.app.project.Resource)resources.get(managedResource.getResourceID());
		if ( r != null ) {
			resources.remove(r);
			HashMap resMap = new HashMap();
			resMap.put(managedResource.getResourceID(), 0); 
			document.setResources(resources, resMap);
		}
	}
	
	/**
	 * Returns the first resource with exactly that name, or null.
	 */
	public Resource getResourceByName(String name) {
		GenericObjectList resources = document.getResources();
		if ( resources != null ) {
			for ( com.lannetia.app.project.Resource res : (Vector<com.lannetia.app.project.Resource>)resources.elements() ) {
				if ( res.getName().equals(name) ) {
					return new Resource(res, document);
				}
			}
		}
		return null;
	}

	/**
	 * Kept for older scripts; performs the same lookup as getResourceByName.
	 */
	@Deprecated
	public Resource resourceByName(String name) {
		if ( document.getResources() != null ) {
			for ( com.lannetia.app.project.Resource o : (Vector<com.lannetia.app.project.Resource>)document.getResources().elements() ) {
				if ( o.getName().equals(name) )
					return new Resource(o, document);
			}
		}
		return null;
	}
	
	/**
	 * Copies each calendar keyed by calendar ID, so edits reach the document only through
	 * setCalendars.
	 */
	private GenericObjectList<Workweek> getCalendarsDeepCopy() {
		GenericObjectList calendars = document.getCalendars();
		GenericObjectList<Workweek> list = new GenericObjectList<Workweek>();
		if ( calendars != null ) {
			for ( Workweek cal : (Vector<Workweek>)calendars.elements() ) {
				list.add(cal.getCalendarID(), new Workweek(cal), null);
			}
		}
		return list;
	}
	
	/**
	 * Wraps copies of the calendars, not the live ones.
	 */
	public PyList getCalendars() {
		PyList result = new PyList();
		GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
		for ( Workweek cal : (Vector<Workweek>)calendars.elements() ) {
			result.add(new com.lannetia.app.scripting.user.Workweek(cal));
		}
		return result;
	}
	
	/**
	 * Calendars without a name are skipped when checking for clashes. The new calendar takes the
	 * next calendar ID and the application's default work hours per day.
	 */
	public com.lannetia.app.scripting.user.Workweek createCalendar() {
		String calName = FLRes.r.get("fl.calendar.list.unnamed.calendar");
		int calNum = 0;
		GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
		while ( true ) {
			boolean hit = false;
			for ( Workweek cal : (Vector<Workweek>)calendars.elements() ) {
				if ( cal.getName() != null && cal.getName().equals(calName) ) {
					hit = true;
					break;
				}
			}
			if ( !hit )
				break;
			calName = MessageFormat.format(FLRes.r.get("fl.calendar.list.unnamed.calendar.0"), ++calNum);
		}
		Workweek newCal = new Workweek(document.graph().nextCID(), calName);
		newCal.setHoursPerDay(FLApplication.myApp().getSettings().getDefaultWorkHours());
		calendars.add(newCal.getCalendarID(), newCal, null);
		document.setCalendars(calendars, null);
		return new com.lannetia.app.scripting.user.Workweek(newCal);
	}
	
	/**
	 * Zero days throws, and hours must lie between 1.0 and 23.0 inclusive. A calendar with no name
	 * is compared under the standard label, so asking for that label yields a copy-N-of name
	 * instead.
	 */
	public com.lannetia.app.scripting.user.Workweek createCalendar(String name, int days, double hours) throws ScriptingException {
		if ( name == null )
			throw new ScriptingException("name parameter cannot be None");
		if ( days == 0 )
			throw new ScriptingException("workdays parameter cannot be zero");
		if ( hours < 1.0 || hours > 23.0 )
			throw new ScriptingException("workhours parameter our of range");
		String newName = name;
		int calNum = 0;
		GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
		while ( true ) {
			boolean hit = false;
			for ( Workweek cal : (Vector<Workweek>)calendars.elements() ) {
				String calName = cal.getName();
				if ( calName == null )
					calName = FLRes.r.get("fl.standard");
				if ( newName.equals(calName) ) {
					hit = true;
					break;
				}
			}
			if ( !hit )
				break;
			newName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), ++calNum, name);
		}
		Workweek newCal = new Workweek(document.graph().nextCID(), newName, days, hours);
		calendars.add(newCal.getCalendarID(), newCal, null);
		document.setCalendars(calendars, null);
		return new com.lannetia.app.scripting.user.Workweek(newCal);
	}
	
	/**
	 * With null, copies the document's standard workweek. A parent with no name is labelled with
	 * the standard label, and the copy-of name is numbered until it clears every existing name,
	 * with nameless calendars again counted as standard.
	 */
	public com.lannetia.app.scripting.user.Workweek copyCalendar(com.lannetia.app.scripting.user.Workweek toCopy) {
		Workweek parent = toCopy != null ? toCopy : (Workweek)document.getStandardWorkweek();
		String calName = parent.getName();
		if ( calName == null )
			calName = FLRes.r.get("fl.standard");
		String nueName = MessageFormat.format(FLRes.r.get("fl.copy.of.0"), calName);
		int calNum = 0;
		GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
		while ( true ) {
			boolean hit = false;
			for ( Workweek cal : (Vector<Workweek>)calendars.elements() ) {
				String str = cal.getName();
				if ( str == null )
					str = FLRes.r.get("fl.standard");
				if ( nueName.equals(str) ) {
					hit = true;
					break;
				}
			}
			if ( !hit )
				break;
			nueName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), ++calNum, calName);
		}
		Workweek newCal = new Workweek(document.graph().nextCID(), parent);
		newCal.setName(nueName);
		calendars.add(newCal.getCalendarID(), newCal, null);
		document.setCalendars(calendars, null);
		return new com.lannetia.app.scripting.user.Workweek(newCal);
	}
	
	/**
	 * Replaces the calendar with the same ID in a copied list and stores it; unknown IDs do
	 * nothing.
	 */
	public void updateCalendar(com.lannetia.app.scripting.user.Workweek managedCalendar) {
		GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
		Workweek cal = (Workweek)calendars.get(managedCalendar.getCalendarID());
		if ( cal != null ) {
			calendars.add(managedCalendar.getCalendarID(), new Workweek(managedCalendar), null);
			document.setCalendars(calendars, null);
		}
	}
	
	/**
	 * Removes the calendar and passes a map from its ID to 1, the calendar ID given by default
	 * when resources are created here.
	 */
	public void removeCalendar(com.lannetia.app.scripting.user.Workweek managedCalendar) {
		GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
		Workweek cal = (Workweek)calendars.get(managedCalendar.getCalendarID());
		if ( cal != null ) {
			calendars.remove(cal);
			HashMap resMap = new HashMap();
			resMap.put(managedCalendar.getCalendarID(), 1);
			document.setCalendars(calendars, resMap);
		}
	}
	
	/**
	 * Nameless calendars never match; returns the first exact match or null.
	 */
	public com.lannetia.app.scripting.user.Workweek getCalendarByName(String name) {
		GenericObjectList calendars = document.getCalendars();
		if ( calendars != null ) {
			for ( Workweek cal : (Vector<Workweek>)calendars.elements() ) {
				if ( cal.getName() != null && cal.getName().equals(name) ) {
					return new com.lannetia.app.scripting.user.Workweek(cal);
				}
			}
		}
		return null;
	}

	@Deprecated
	public com.lannetia.app.scripting.user.Workweek calendarByName(String name) {
		GenericObjectList calendars = document.getCalendars();
		if ( calendars != null ) {
			for ( Workweek cal : (Vector<Workweek>)calendars.elements() ) {
				if ( cal.getName() != null && cal.getName().equals(name) ) {
					return new com.lannetia.app.scripting.user.Workweek(cal);
				}
			}
		}
		return null;
	}
	
	/**
	 * A path that is not an existing file throws, while null is passed on as is. Returns a list of
	 * the imported domains, or null when none were imported.
	 */
	public PyList importDomain(String fileName) throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		File f = null;
		if ( fileName != null ) {
			f = new File(fileName);
			if ( !f.isFile() )
				throw new ScriptingException("Not a file: " + fileName);
		}
		java.util.Set<com.lannetia.logicgraph.entityclass.Domain> s = document.myDocumentController().myWindow().getClassOperations().importDomain(f);
		if ( s != null && s.size() != 0 ) {
			PyList result = new PyList();
			for ( com.lannetia.logicgraph.entityclass.Domain d : s ) {
				com.lannetia.app.scripting.domain.Domain domain = new com.lannetia.app.scripting.domain.Domain(document, d);
				result.add(domain);
			}
			return result;
		}
		return null;
	}
	
	public void saveDomainsAsDefaults() throws ScriptingException {
		if ( closed )
			throw new ScriptingException("Document closed");
		document.saveDomainsAsDefaults();
	}
	
	/**
	 * Clears the project start date; getHasProjectManagement below tests that same date.
	 */
	public void eraseProjectManagement() {
		document.setProjectStartDate(null);
	}
	
	public boolean getHasProjectManagement() {
		return document.getProjectStartDate() != null;
	}
	
	/**
	 * Builds the library symbol directly from generator and ID rather than through the symbol
	 * manager, then asks the document whether it is used.
	 */
	public boolean isSymbolInUse(Symbol symParam) {
		com.lorrerel.symbol.Symbol sym = new com.lorrerel.symbol.Symbol(symParam.getSymbolGenerator(), symParam.getSymbolID());
		return document.symbolInUse(sym);
	}
	
	public void swapSelectedElements() {
		document.swapSelectedElements();
	}
	
	/**
	 * Ends the current coalesced group first, which also starts a new one, so the script's edits
	 * so far become undoable. If the undo system can undo, its presentation name is returned, its
	 * undo action is fired when enabled, and all three caches are dropped; otherwise null is
	 * returned.
	 */
	public String undo() {
		String result;
		endCoalesceUndo(); // need to force current activity out to undo system
		UndoSystem undoSystem = document.getUndoSystem();
		if ( undoSystem.canUndo() ) {
			result = undoSystem.getUndoPresentationName();
			javax.swing.Action a = undoSystem.getUndoAction();
			if ( a.isEnabled() )
				a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "undo"));
			selection = null;
			all = null;
			domains = null;
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Refuses while a coalesced group is open and returns null then, as it does when nothing can
	 * be redone. Otherwise it takes the redo name, ends coalescing with a null name, fires the
	 * redo action if enabled and drops all three caches.
	 */
	public String redo() {
		String result;
		UndoSystem undoSystem = document.getUndoSystem();
		if ( !document.isCoalescingUndo() && undoSystem.canRedo() ) {
			result = undoSystem.getRedoPresentationName();
			document.endCoalesceUndo(null);
			javax.swing.Action a = undoSystem.getRedoAction();
			if ( a.isEnabled() )
				a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "redo"));
			selection = null;
			all = null;
			domains = null;
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Walks the ordered vertices once, backward when bit 1 is set. Entities go to op when bit 2 is
	 * set and junctors when bit 4 is; groups are never passed. With bit 8, each vertex's outgoing
	 * edges in the internal acyclic graph go to op after it, whatever kind the vertex is, so 10 (2
	 * + 8) visits entities and all outgoing edges in forward order. A null op does nothing, and
	 * the flag is cleared in finally even when op throws.
	 */
	public void operate(GraphOperator op, int operationOrder) {
		if ( op == null )
			return;
		document.setIsScriptedOperate(true);
		try {
			LogicGraph g = document.graph();
			LinkedList<Vertex> vertices = g.orderedVertices();
			Iterator<Vertex> i;
			// bit 1: reverse order, 2: entities, 4: junctors, 8: outgoing edges
			if ( (operationOrder & 1) != 0 ) {
				i = vertices.descendingIterator();
			} else {
				i = vertices.listIterator();
			}
			while ( i.hasNext() ) {
				Vertex v = i.next();
				if ( (operationOrder & 2) != 0 && g.isEntity(v) ) {
					op.operate(new Entity(document, v.eid()));
				} else if ( (operationOrder & 4) != 0 && g.isJunctor(v) ) {
					op.operate(new Junctor(document, v.eid()));
				}
				if ( (operationOrder & 8) != 0 ) {
					for ( com.lorrerel.graph.Edge e : g.internalAcyclicGraph().outEdges(v) ) {
						op.operate(new Edge(document, e.eid()));
					}
				}
			}
		} finally {
			document.setIsScriptedOperate(false);  
		}
	}
	
	/**
	 * Kept for older scripts; only recalculates.
	 */
	@Deprecated
	public void operateAll() {
		recalculate();
	}
	
	/**
	 * Accepts a class name string, a (domain, class) tuple, or a one-item tuple with just the
	 * class. With a domain, the first class of that name in it is returned. Without one, a
	 * non-built-in match is returned at once, while a built-in match is held and returned after
	 * its domain is scanned, so a built-in found in an earlier domain wins over a user class in a
	 * later one. Returns null when nothing matches or params is another type.
	 */
	public EntityClass getEntityClassByName(PyObject params) {
		String domain = null, entityClass = null;
		if ( params instanceof PyString ) {
			entityClass = params.asString();
		} else if ( params instanceof PyTuple ) {
			PyTuple x = (PyTuple)params;
			if ( x.size() > 1 ) {
				domain = x.get(0).toString();
				entityClass = x.get(1).toString();
			} else {
				entityClass = x.get(0).toString();
			}
		}
		if ( entityClass != null ) {
			com.lannetia.logicgraph.entityclass.EntityClass icsEntityClass = null;
			for ( Domain d : document.getDomainManager().domains() ) {
				if ( domain == null || d.getName().equals(domain) ) {
					for ( com.lannetia.logicgraph.entityclass.EntityClass ec : d.classes() ) {
						if ( ec.getName().equals(entityClass) ) {
							if ( domain == null ) {
								if ( ec.isBuiltIn() ) {
									// save the built-in version and keep looking
									icsEntityClass = ec;
								} else {
									return new EntityClass(document, ec);
								}
							} else {
								return new EntityClass(document, ec);
							}
						}
					}
				}
				if ( icsEntityClass != null )
					// found a built-in version, return it, otherwise keep looking
					return new EntityClass(document, icsEntityClass);
			}
			if ( icsEntityClass != null )
				// found a built-in version, return it, otherwise null
				return new  EntityClass(document, icsEntityClass);
		}
		return null;
	}
	
	public String getExportPath() {
		return document.getExportPath();
	}
	
	/**
	 * Returns a new wrapper for the document's own user-defined attributes on each call.
	 */
	public GraphUserDefinedAttributes getUser() {
		return new GraphUserDefinedAttributes(document);
	}
	
	/**
	 * "none" and "inherited" map to the shared constants. Otherwise the text before the first
	 * colon names a class loaded by reflection whose static no-argument getInstance supplies the
	 * generator, and the rest is the symbol ID; any failure there throws. Without a colon the
	 * generator is null and the whole name is the ID.
	 */
	public Symbol getSymbolByName(String name) throws ScriptingException {
		if ( name.equals("none") ) {
			return Application.NO_SYMBOL;
		} else if ( name.equals("inherited") ) {
			return Application.INHERIT_SYMBOL;
		}
		SymbolGenerator symbolGenerator = null;
		String symbolID;
		int pos = name.indexOf(':');
		if ( pos >= 0 ) {
			String generatorName = name.substring(0, pos);
			try {
				Class sgclass = Class.forName(generatorName);
				java.lang.reflect.Method m = sgclass.getMethod("getInstance", new Class[]{});
				symbolGenerator = (SymbolGenerator)m.invoke(null, new Object[]{});
			} catch ( Exception e ) {
				throw new ScriptingException("Unknown symbol generator '" + generatorName + "'");
			}
			symbolID = name.substring(pos+1);
		} else {
			symbolID = name;
		}
		return new Symbol(symbolGenerator, symbolID);
	}
	
	public String getCanvasView() {
		return document.getCanvasMode();
	}
	
	/**
	 * Only "graph" and "chart" are accepted, and the change goes through the controller.
	 */
	public void setCanvasView(String view) throws ScriptingException {
		if ( view.equals("graph") || view.equals("chart") ) {
			document.myDocumentController().setCanvasMode(view);
		} else {
			throw new ScriptingException("Unknown canvas mode '" + view + "'");
		}
	}
	
	/**
	 * Null unless the canvas is in chart mode. The origin is the corner view's far corner (max x,
	 * max y) and the size is the display list frame's width and height.
	 */
	public PyTuple getChartFrame() {
		PyTuple result = null;
		if ( document.getCanvasMode().equals("chart") ) {
			Rectangle2D chrt = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
			Rect2i r = document.getCanvasComponent().getDisplayListScreenFrame();
			result = new PyTuple(
					new PyFloat(chrt.getMaxX()),
					new PyFloat(chrt.getMaxY()),
					new PyFloat(r.width()),
					new PyFloat(r.height()));
		}
		return result;
	}
	
	/**
	 * Null outside chart mode; gives the corner view's size with origin (0, 0).
	 */
	public PyTuple getChartCornerFrame() {
		PyTuple result = null;
		if ( document.getCanvasMode().equals("chart") ) {
			Rectangle2D chrt = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
			result = new PyTuple(
					new PyFloat(0),
					new PyFloat(0),
					new PyFloat(chrt.getWidth()),
					new PyFloat(chrt.getHeight()));
		}
		return result;
	}
	
	/**
	 * Null outside chart mode; the row view starts at x 0 just below the corner view.
	 */
	public PyTuple getChartRowFrame() {
		PyTuple result = null;
		if ( document.getCanvasMode().equals("chart") ) {
			Rectangle2D chrt = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
			Rectangle2D row = ((ChartComponent)document.getCanvasComponent()).getRowView().getBounds();
			result = new PyTuple(
					new PyFloat(0),
					new PyFloat(chrt.getMaxY()),
					new PyFloat(row.getWidth()),
					new PyFloat(row.getHeight()));
		}
		return result;
	}
	
	/**
	 * Null outside chart mode; the column view starts just right of the corner view at y 0.
	 */
	public PyTuple getChartColumnFrame() {
		PyTuple result = null;
		if ( document.getCanvasMode().equals("chart") ) {
			Rectangle2D chrt = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
			Rectangle2D col = ((ChartComponent)document.getCanvasComponent()).getColumnView().getBounds();
			result = new PyTuple(
					new PyFloat(chrt.getMaxX()),
					new PyFloat(0),
					new PyFloat(col.getWidth()),
					new PyFloat(col.getHeight()));
		}
		return result;
	}
	
	/**
	 * Null outside chart mode. Line positions come from the values of a HashMap, so their order in
	 * the tuple is unspecified.
	 */
	public PyTuple getChartColumnLines() {
		PyTuple result = null;
		if ( document.getCanvasMode().equals("chart") ) {
			HashMap<String, Integer> lines = ((ChartComponent)document.getCanvasComponent()).determineLines();
			PyObject[] ppp = new PyObject[lines.size()];
			int index = 0;
			for ( int i : lines.values() ) {
				ppp[index++] = new PyInteger(i);
			}
			result = new PyTuple(ppp);
		}
		return result;
	}
	
	/**
	 * Null outside chart mode. Recalculates and lays out, then reports label rectangles, with the
	 * row header taking the corner size less 2 in width. Slots 0 and 1 are always reported, while
	 * slots 2 to 7 appear only when their rectangle is not null.
	 */
	public PyDictionary getChartHeaderRects() {
		PyDictionary result = null;
		if ( document.getCanvasMode().equals("chart") ) {
			result = new PyDictionary();
			recalculate();
			document.layoutIfNeededButFrozen();
			ChartComponent c = (ChartComponent)document.getCanvasComponent();
			Rect2[] r = c.calcLabelRects();
			Dimension cornerSize = c.getCornerView().getBounds().getSize();
			Delta2 cornerDelta = new Delta2(cornerSize.getWidth() - 2.0, cornerSize.getHeight());
			Rect2 rect0 = new Rect2(Point2.ZERO, cornerDelta);
			result.put("chart-row", GraphElem.makePyTupleFromRect2(rect0));
			result.put("chart-index", GraphElem.makePyTupleFromRect2(r[0]));
			result.put("chart-title", GraphElem.makePyTupleFromRect2(r[1]));
			if ( r[2] != null )
				result.put("chart-class", GraphElem.makePyTupleFromRect2(r[2]));
			if ( r[3] != null )
				result.put("chart-entityid", GraphElem.makePyTupleFromRect2(r[3]));
			if ( r[4] != null )
				result.put("chart-effort", GraphElem.makePyTupleFromRect2(r[4]));
			if ( r[5] != null )
				result.put("chart-startdate", GraphElem.makePyTupleFromRect2(r[5]));
			if ( r[6] != null )
				result.put("chart-finishdate", GraphElem.makePyTupleFromRect2(r[6]));
			if ( r[7] != null )
				result.put("chart-resources", GraphElem.makePyTupleFromRect2(r[7]));
		}
		return result;
	}
	
	/**
	 * Reads titles from the canvas without checking the canvas mode, so the canvas must be a
	 * ChartComponent giving at least eight titles.
	 */
	public PyDictionary getChartHeaderTitles() {
		PyDictionary result = new PyDictionary();
		String[] ss = ((ChartComponent)document.getCanvasComponent()).getColumnHeaderTitles();
		result.put("chart-index", ss[0]);
		result.put("chart-title", ss[1]);
		result.put("chart-class", ss[2]);
		result.put("chart-entityid", ss[3]);
		result.put("chart-effort", ss[4]);
		result.put("chart-startdate", ss[5]);
		result.put("chart-finishdate", ss[6]);
		result.put("chart-resources", ss[7]);
		return result;
	}
	
	public boolean getChartClassVisible() {
		return document.isChartClassVisible();
	}
	
	public void setChartClassVisible(boolean value) {
		document.setChartClassVisible(value);
	}
	
	public boolean getChartStartDateVisible() {
		return document.isChartStartDateVisible();
	}
	
	public void setChartStartDateVisible(boolean value) {
		document.setChartStartDateVisible(value);
	}
	
	public boolean getChartFinishDateVisible() {
		return document.isChartEndDateVisible();
	}
	
	public void setChartFinishDateVisible(boolean value) {
		document.setChartEndDateVisible(value);
	}
	
	public boolean getChartEffortVisible() {
		return document.isChartEffortVisible();
	}
	
	public void setChartEffortVisible(boolean value) {
		document.setChartEffortVisible(value);
	}
	
	public boolean getChartResourceVisible() {
		return document.isChartResourceVisible();
	}
	
	public void setChartResourceVisible(boolean value) {
		document.setChartResourceVisible(value);
	}
	
	public boolean getChartCompletionVisible() {
		return document.isChartCompletionVisible();
	}
	
	public void setChartCompletionVisible(boolean value) {
		document.setChartCompletionVisible(value);
	}
	
	/**
	 * These keys differ from the chart-header keys above; setChartColumnsVisible accepts the same
	 * keys and applies only those present.
	 */
	public PyDictionary getChartColumnsVisible() {
		PyDictionary result = new PyDictionary();
		result.put("column-class", document.isChartClassVisible());
		result.put("column-start-date", document.isChartStartDateVisible());
		result.put("column-finish-date", document.isChartEndDateVisible());
		result.put("column-effort", document.isChartEffortVisible());
		result.put("column-resources", document.isChartResourceVisible());
		result.put("column-completion", document.isChartCompletionVisible());
		return result;
	}
	
	public void setChartColumnsVisible(PyDictionary params) throws ScriptingException {
		if ( params == null )
			return;
		Object o = params.get("column-class");
		if ( o != null )
			document.setChartClassVisible(convertToBoolean(o));
		o = params.get("column-start-date");
		if ( o != null )
			document.setChartStartDateVisible(convertToBoolean(o));
		o = params.get("column-finish-date");
		if ( o != null )
			document.setChartEndDateVisible(convertToBoolean(o));
		o = params.get("column-effort");
		if ( o != null )
			document.setChartEffortVisible(convertToBoolean(o));
		o = params.get("column-resources");
		if ( o != null )
			document.setChartResourceVisible(convertToBoolean(o));
		o = params.get("column-completion");
		if ( o != null )
			document.setChartCompletionVisible(convertToBoolean(o));
	}
	
	/**
	 * Null and empty strings come back as they are; maxWidth is truncated to an int before the
	 * font-metric truncation.
	 */
	public String truncateWithEllipsis(String s, FontSpec fe, double maxWidth) {
		if ( s == null || s.length() == 0 )
			return s;
		GraphFontSpec drawFont = new GraphFontSpec(fe.getFamily(), fe.getStyle(), fe.getSize());
		Font f = drawFont.generateFont(); // AWT call
		Graphics2D g2d = (Graphics2D)document.getCanvasComponent().getGraphics(); // AWT call
		FontRenderContext frc = g2d.getFontRenderContext(); // AWT call
		String c = StringUtils.truncateWithEllipsis(s, f, frc, (int)maxWidth);
		return c;
	}
	
	/**
	 * The map is built once on first call and the same FontSpec objects are returned every time,
	 * so a caller that changes one changes it for later calls. Metrics are filled by calcFont only
	 * when the spec has no extra data yet. Unknown names return null.
	 */
	public FontSpec findStaticFont(String decorationType) throws ScriptingException {
		if ( fontSpecMap == null ) {
			fontSpecMap = new HashMap<String, FontSpec>();
			fontSpecMap.put("spinnerLarge", new FontSpec(Spinner.numericFont()));
			fontSpecMap.put("spinnerSmall", new FontSpec(Spinner.smallNumericFont()));
			fontSpecMap.put("spinnerUndefined", new FontSpec(Spinner.undefinedFont()));
			fontSpecMap.put("noteIcon", new FontSpec(NoteIcon.NOTE_NUMBER_FONT));
			fontSpecMap.put("noteNumber", new FontSpec(AnnotationShape.NOTE_NUMBER_FONT));
			fontSpecMap.put("date", new FontSpec(EntityShape.getDefaultDateFont().generateFont()));
			fontSpecMap.put("dateBold", new FontSpec(EntityShape.getDefaultDateFont().generateFontWithStyle(Font.BOLD)));
			fontSpecMap.put("capEntityID", new FontSpec(EntityEdgeCapShape.getCapFont()));
			fontSpecMap.put("row", new FontSpec(ChartComponent.getRowFont()));
			fontSpecMap.put("rowBold", new FontSpec(ChartComponent.getRowBoldFont()));
			fontSpecMap.put("chartCalendar", new FontSpec(ChartComponent.getCalendarHeaderFont()));
			fontSpecMap.put("junctorLarge", new FontSpec(JunctorShape.SINGLE_CHAR_LABEL_FONT));
			fontSpecMap.put("junctorSmall", new FontSpec("SansSerif", Font.BOLD, 8));
			fontSpecMap.put("junctorChart", new FontSpec("SansSerif", Font.BOLD, 6));
		}
		FontSpec result = fontSpecMap.get(decorationType);
		if ( result != null && !result.hasExtraData() )
			calcFont(result);
		return result;
	}
	
	/**
	 * Cache of fixed decoration fonts, filled by findStaticFont.
	 */
	private HashMap<String, FontSpec> fontSpecMap = null;
	
	public double getZoomFraction() {
		return document.getZoomFraction();
	}
	
	public void setZoomFraction(double zoomFraction) {
		document.setZoomFraction(zoomFraction);
	}
	
	/**
	 * Returns (0, 0) without a window; coordinates are truncated to ints.
	 */
	public PyTuple getScrollPos() {
		FLDocumentWindow window = myWindow();
		if ( window == null )
			return new PyTuple(new PyInteger(0), new PyInteger(0));
		Point2 pt = window.getCanvasScrollPosition();
		return new PyTuple(new PyInteger((int)pt.x), new PyInteger((int)pt.y));
	}
	
	/**
	 * Takes any indexable pair, and a Python error reading it becomes ScriptingException. The
	 * position goes to whichever view is current, keeping that view's zoom; without a window
	 * nothing moves.
	 */
	public void setScrollPos(PyObject scrollPos) throws ScriptingException {
		try {
			int x = Py.py2int(scrollPos.__getitem__(new PyInteger(0)));
			int y = Py.py2int(scrollPos.__getitem__(new PyInteger(1)));
			FLDocumentWindow window = myWindow();
			if ( window != null ) {
				if ( "graph".equals(document.getCanvasMode()) ) {
					window.setGraphScrollAndZoom(new Point2i(x, y), document.getGraphZoomFraction());
				} else {
					window.setChartScrollAndZoom(new Point2i(x, y), document.getChartZoomFraction());
				}
			}
		} catch ( PyException e ) {
			throw new ScriptingException("scrollPos must be an (x, y) sequence of integers");
		}
	}
	
	public double getGraphZoomFraction() {
		return document.getGraphZoomFraction();
	}
	
	/**
	 * In graph mode the live zoom changes; otherwise the stored graph zoom is set instead.
	 */
	public void setGraphZoomFraction(double gZoom) {
		if ( "graph".equals(document.getCanvasMode()) ) {
			document.setZoomFraction(gZoom);
		} else {
			document.setGraphZoomFraction(gZoom);
		}
	}
	
	/**
	 * Coordinates are truncated to ints.
	 */
	public PyTuple getGraphScrollPos() {
		Point2 graphPos = document.getGraphScrollPos();
		return new PyTuple(new PyInteger((int)graphPos.x), new PyInteger((int)graphPos.y));
	}
	
	/**
	 * Scrolls the window when the graph view is showing; otherwise, or without a window, only the
	 * stored graph position is updated.
	 */
	public void setGraphScrollPos(PyObject gPos) throws ScriptingException {
		try {
			int x = Py.py2int(gPos.__getitem__(new PyInteger(0)));
			int y = Py.py2int(gPos.__getitem__(new PyInteger(1)));
			FLDocumentWindow window = myWindow();
			if ( "graph".equals(document.getCanvasMode()) && window != null ) {
				window.setGraphScrollAndZoom(new Point2i(x, y), document.getGraphZoomFraction());
			} else {
				document.setGraphScrollPos(new Point2(x, y));
			}
		} catch ( PyException e ) {
			throw new ScriptingException("graphScrollPos must be an (x, y) sequence of integers");
		}
	}
	
	public double getChartZoomFraction() {
		return document.getChartZoomFraction();
	}
	
	/**
	 * Chart counterpart of setGraphZoomFraction.
	 */
	public void setChartZoomFraction(double cZoom) {
		if ( "chart".equals(document.getCanvasMode()) ) {
			document.setZoomFraction(cZoom);
		} else {
			document.setChartZoomFraction(cZoom);
		}
	}
	
	public PyTuple getChartScrollPos() {
		Point2 chartPos = document.getChartScrollPos();
		return new PyTuple(new PyInteger((int)chartPos.x), new PyInteger((int)chartPos.y));
	}
	
	/**
	 * Chart counterpart of setGraphScrollPos.
	 */
	public void setChartScrollPos(PyObject cPos) throws ScriptingException {
		try {
			int x = Py.py2int(cPos.__getitem__(new PyInteger(0)));
			int y = Py.py2int(cPos.__getitem__(new PyInteger(1)));
			FLDocumentWindow window = myWindow();
			if ( "chart".equals(document.getCanvasMode()) && window != null ) {
				window.setChartScrollAndZoom(new Point2i(x, y), document.getChartZoomFraction());
			} else {
				document.setChartScrollPos(new Point2(x, y));
			}
		} catch ( PyException e ) {
			throw new ScriptingException("chartScrollPos must be an (x, y) sequence of integers");
		}
	}
	
	/**
	 * Reads the document's graphCompactness field directly rather than through a getter.
	 */
	public Double getGraphCompactness() {
		return document.graphCompactness;
	}
	
	public void setGraphCompactness(Double compactness) {
		document.setGraphCompactness(compactness);
	}
	
	/**
	 * Runs immediately on the calling thread and uses the controller's window directly, unlike the
	 * deferred, null-safe toFront.
	 */
	public void moveToTop() {
		FLDocument mydoc = document;
		FLDocumentController controller = mydoc.myDocumentController();
		controller.myWindow().moveToTop(mydoc);
	}
}
