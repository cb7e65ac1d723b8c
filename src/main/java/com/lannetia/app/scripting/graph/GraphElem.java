/*
 * Wraps one graph element of an FLDocument, identified by its EID, and answers scripted queries by
 * handing that EID to the document. Equality and hashing rest on the EID alone. Annotation reads
 * and writes go through the TextEditor registered with ScriptingManager for the element when one
 * exists; otherwise they go to the document note, after the window's in-progress text for the
 * element is saved. Type flags, frame and part frames return false, zero or null defaults for
 * subclasses to override. Static helpers turn geometry into Python float tuples.
 */
package com.lannetia.app.scripting.graph;

import com.lorrerel.ObjectUtils;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.EID;
import com.lannetia.app.FLDocument;
import com.lannetia.app.UnknownAttributeException;
import com.lannetia.app.scripting.ElementUserDefinedAttributes;
import com.lannetia.app.scripting.ScriptingException;
import com.lannetia.app.scripting.ScriptingManager;
import com.lannetia.app.scripting.TextEditor;

import java.net.MalformedURLException;
import java.util.HashSet;

import javax.swing.text.BadLocationException;

import org.python.core.PyDictionary;
import org.python.core.PyFloat;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * Parent class for scripted graph elements.
 */
public class GraphElem {
	protected FLDocument document;
	protected EID eid;

	/**
	 * Built once when the class loads and shared by every instance that keeps the default
	 * getFrame.
	 */
	protected static final PyTuple zeroRectPyTuple = makePyTupleFromRect2(Rect2.ZERO);

	public GraphElem(FLDocument doc, EID eid) {
		document = doc;
		this.eid = eid;
	}

	/**
	 * Two wrappers for the same EID are equal whatever their concrete class, which matches
	 * hashCode below.
	 */
	public boolean equals(Object r) {
		if (r instanceof GraphElem) {
			return (eid.equals(((GraphElem) r).getEIDObj()));
		}
		return false;
	}

	public int hashCode() {
		return eid.hashCode();
	}

	public EID getEIDObj() {
		return eid;
	}

	public int getEid() {
		return eid.value();
	}

	public boolean getIsEntity() {
		return false;
	}

	public boolean getIsJunctor() {
		return false;
	}

	public boolean getIsGroup() {
		return false;
	}

	public boolean getIsEdge() {
		return false;
	}

	/**
	 * An element counts as destroyed once the document no longer finds it by its key.
	 */
	public boolean getDestroyed() {
		return (document.elementForKey(eid) == null);
	}

	public boolean getIsHiddenInCollapse() {
		return document.isHiddenInCollapse(eid);
	}

	public boolean getCanHaveParent() {
		return false;
	}

	public boolean getHasParent() {
		return false;
	}

	/**
	 * @return PyTuple The frame of the element; a zero rectangle by default
	 */
	public PyTuple getFrame() {
		return zeroRectPyTuple;
	}

	/**
	 * @return boolean
	 */
	public boolean getHasAnnotation() {
		return document.elementHasNote(eid);
	}

	/**
	 * @return int
	 */
	public int getAnnotationNumber() {
		// A null Integer fails the instanceof test, so an element without a note number yields 0.
		Integer o = document.noteNumberForElement(eid);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		} else {
			return 0;
		}
	}

	public int getDisplayAnnotationNumber() {
		Integer o = document.displayedNoteNumberForElement(eid);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		} else {
			return 0;
		}
	}

	/**
	 * @return String
	 */
	public String getAnnotation() {
		String value;
		// A registered editor may hold text not yet in the document, so its text wins. Without
		// one, the window's pending edit is saved first so the note read is current. This method
		// passes true to noteForElement, while getPlainAnnotation passes false.
		TextEditor textEditor = ScriptingManager.getManager().getTextEditor(eid);
		if (textEditor != null) {
			value = textEditor.getText();
		} else {
			document.myDocumentController().myWindow().saveTextBeingEdited(eid);
			value = (String) document.noteForElement(eid, true);
		}
		return value;
	}

	public void setAnnotation(String value) throws ScriptingException {
		try {
			TextEditor textEditor = ScriptingManager.getManager().getTextEditor(eid);
			// With an open editor, the value goes through it (reset, then flush) rather than
			// straight into the document.
			if (textEditor != null) {
				textEditor.reset((String) value);
				textEditor.flush();
			} else {
				document.setNoteForElement((String) value, eid);
			}
		} catch (RuntimeException re) {
			// The message comes from the wrapped cause when there is one, else from the runtime
			// exception itself.
			Throwable cause = re.getCause();
			throw new ScriptingException(
					"Invalid annotation: " + ((cause != null) ? cause.getMessage() : re.getMessage()));
		}
	}

	public String getPlainAnnotation() throws BadLocationException {
		String plainAnnotation;
		TextEditor textEditor = ScriptingManager.getManager().getTextEditor(eid);
		if (textEditor != null) {
			plainAnnotation = textEditor.getPlainText();
		} else {
			document.myDocumentController().myWindow().saveTextBeingEdited(eid);
			plainAnnotation = (String) document.noteForElement(eid, false);
		}
		return plainAnnotation;
	}

	public TextEditor getAnnotationEditor() {
		// Creates and registers an editor only on the first call for this EID, seeded with the
		// saved note or "" when there is none. Later calls get the same registered instance.
		TextEditor textEditor = ScriptingManager.getManager().getTextEditor(eid);
		if (textEditor == null) {
			document.myDocumentController().myWindow().saveTextBeingEdited(eid);
			Object existingNote = document.noteForElement(eid, true);
			textEditor = new TextEditor(document, eid, (existingNote != null) ? ((String) existingNote) : "");
			ScriptingManager.getManager().addTextEditor(eid, textEditor);
		}
		return textEditor;
	}

	public String appendAnnotation(String value) throws ScriptingException {
		try {
			// A null or empty value changes nothing and creates no editor. The current plain text
			// is returned, or "" if there is no note.
			if (value == null || value.length() == 0) {
				String plainAnnotation = getPlainAnnotation();
				return (plainAnnotation == null) ? ("") : (plainAnnotation);
			}
			TextEditor textEditor = getAnnotationEditor();
			// The selection start is moved to the end of the text so the insert appends rather
			// than replacing or prepending.
			textEditor.setSelectionStart(textEditor.getLength());
			textEditor.insert(value, new PyDictionary());
			textEditor.flush();
			return textEditor.getPlainText();
		} catch (BadLocationException | MalformedURLException | RuntimeException e) {
			Throwable cause = e.getCause();
			throw new ScriptingException(
					"Cannot append to annotation: " + ((cause != null) ? cause.getMessage() : e.getMessage()));
		}
	}

	public boolean getUserDefinedAttributesVisible() {
		return document.getUserDefinedAttributesVisibleForShape(eid);
	}

	public boolean isUserDefinedAttributesVisible() {
		return document.isUserDefinedAttributesVisible(eid);
	}

	public void setUserDefinedAttributesVisible(boolean value) throws ScriptingException {
		try {
			HashSet<EID> eids = new HashSet<>();
			eids.add(eid);
			// An UnknownAttributeException from the document is swallowed, so the call then
			// returns quietly.
			document.setCollectionUserDefinedAttrsVisible(eids, true, value);
		} catch (UnknownAttributeException e) {
			// N/A
		}
	}

	public boolean getOnCriticalPath() {
		// Only a stored Boolean.TRUE counts; null or FALSE yields false.
		return ObjectUtils.same(document.getCriticalPath(eid), Boolean.TRUE);
	}

	public ElementUserDefinedAttributes getUser() {
		return new ElementUserDefinedAttributes(document, eid, false);
	}

	/**
	 * Differs from getUser only by passing true instead of false for the last argument.
	 */
	public ElementUserDefinedAttributes getUserDisplayed() {
		return new ElementUserDefinedAttributes(document, eid, true);
	}

	public PyDictionary getPartFrames() {
		return null;
	}

	/**
	 * Packs xMin, yMin, width and height in that order. For example, a rect with xMin 10, yMin 20,
	 * width 30 and height 40 becomes (10.0, 20.0, 30.0, 40.0).
	 */
	public static PyTuple makePyTupleFromRect2(Rect2 rect) {
		PyTuple tup = new PyTuple(new PyObject[] { new PyFloat(rect.xMin()), new PyFloat(rect.yMin()),
				new PyFloat(rect.width()), new PyFloat(rect.height()) });
		return tup;
	}

	public static PyTuple makePyTupleFromPoint2(Point2 point) {
		PyTuple tup = new PyTuple(new PyObject[] { new PyFloat(point.x), new PyFloat(point.y) });
		return tup;
	}
}
