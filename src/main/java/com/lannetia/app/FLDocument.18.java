package com.lannetia.app;
import com.lorrerel.RKey;
import com.lorrerel.StringUtils;
import com.lorrerel.app.RDocument;
import com.lorrerel.geom.Bezier2;
import com.lorrerel.geom.Bezier2List;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.ExtendedXMLElementOutput;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.SplineShape;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.ui.RMenuItem;
import com.lorrerel.xml.XML;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.project.FLDate;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.EdgeShape;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FLDocument extends RDocument<FLDocument, FLDocumentController, FLDocumentWindow, EID> {
	private DecisionGraph graph;
	private boolean hoistingInProgress;
	private ResourceBundle bndl = FLRes.r.getBundle();
	private ExtendedXMLExportSettings extendedXMLExportSettings;
	
	private class EdgeMenuItem extends RMenuItem {
		private double weight;
		
		public EdgeMenuItem(String title, double weight) {
			super(title, true);
			this.weight = weight;
		}
		
		public double getWeight() {
			return weight;
		}
	}
	
	private class GraphAttributeEdit<T> extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private T oldValue, newValue;
		private String attrName;
		private String cmdKey;

		/**
		 * When doNow is true the new value is applied immediately. Otherwise the caller must
		 * already have set it on the graph.
		 */
		public GraphAttributeEdit(T oldValue, T newValue, String attrName, String cmdKey, boolean doNow) {
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.attrName = attrName;
			this.cmdKey = cmdKey;
			if (doNow)
				graph.setAttribute(attrName, newValue, null);
		}

		public T getOldValue() {
			return oldValue;
		}

		public T getNewValue() {
			return newValue;
		}

		/**
		 * At least one of oldValue and newValue must be non-null, or this throws
		 * NullPointerException.
		 */
		public Class getValueClass()
		{
			if (oldValue != null)
				return oldValue.getClass();
			else
				return newValue.getClass();
		}
		
		@Override
		public String getPresentationName() {
			return bndl.getString(cmdKey);
		}		
		
		@Override
		public void undo() throws CannotUndoException {
			// super.undo() throws first if this edit cannot be undone, so the graph is left
			// untouched in that case.
			super.undo();
			graph.setAttribute(attrName, oldValue, null);
		}

		@Override
		public void redo() throws CannotRedoException {
			super.redo();
			graph.setAttribute(attrName, newValue, null);
		}
	}

	private class ProjectDateEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private EID eid;
		private FLDate oldDate, newDate;
		private boolean isEndDate, isPreferDate;

		public ProjectDateEdit(EID eid, FLDate oldDate, FLDate newDate, boolean isEndDate, boolean isPreferDate) {
			this.eid = eid;
			this.oldDate = oldDate;
			this.newDate = newDate;
			this.isEndDate = isEndDate;
			this.isPreferDate = isPreferDate;
		}

		@Override
		public String getPresentationName() {
			return getClass().getSimpleName();
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			
			GraphElement e = graph.elementForEID(eid);
			
			// If the element has since been removed, the edit still changes undo state but changes
			// nothing and sends no notification.
			if (e != null) {
				// The two flags pick one of four fields: start or end date, each as a preferred or
				// actual date.
				if (isEndDate) {
					if (isPreferDate)
						graph.setPreferEndDate(e, oldDate, null);
					else
						graph.setEndDate(e, oldDate, null);
				} else {
					if (isPreferDate)
						graph.setPreferStartDate(e, oldDate, null);
					else
						graph.setStartDate(e, oldDate, null);
				}
				
				projectManagementChanged(eid);
			}
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			
			GraphElement e = graph.elementForEID(eid);
			
			if (e != null) {
				if (isEndDate) {
					if (isPreferDate)
						graph.setPreferEndDate(e, newDate, null);
					else
						graph.setEndDate(e, newDate, null);
				} else {
					if (isPreferDate)
						graph.setPreferStartDate(e, newDate, null);
					else
						graph.setStartDate(e, newDate, null);
				}
				
				projectManagementChanged(eid);
			}
		}
	}

	private class ProjectEffortEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private EID eid;
		private Object oldEffort, newEffort;

		public ProjectEffortEdit(EID eid, Object oldEffort, Object newEffort) {
			this.eid = eid;
			this.oldEffort = oldEffort;
			this.newEffort = newEffort;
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
				graph.setEffort(e, oldEffort, null);
				projectManagementChanged(eid);
			}
		}

		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			
			GraphElement e = graph.elementForEID(eid);
			
			if (e != null) {
				graph.setEffort(e, newEffort, null);
				projectManagementChanged(eid);
			}
		}
	}

	private class HTMLRedactIterator implements StringUtils.RedactIterator {
		DefaultStyledDocument mDoc;
		RHTMLEditorKit mKit;
		int mPos;
		int mLen;
		
		public HTMLRedactIterator(String theString) {
			try {
				mKit = new RHTMLEditorKit();
				mKit.setEditorFont(getDefaultNoteFont().generateFont());
				mDoc = (DefaultStyledDocument)mKit.createDefaultDocument();
				mKit.read(new StringReader(theString), mDoc, 0);
				
				mPos = 0;
				// mLen is captured once and never updated. This holds only because each
				// replacement swaps exactly one character for one character.
				mLen = mDoc.getLength();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public Character nextCharacter() {
			try {
				return mDoc.getText(mPos++, 1).charAt(0);
			}
			catch (Exception e) {
				e.printStackTrace();
				return ' ';
			}
		}
		
		/**
		 * nextCharacter post-increments mPos, so the character just read sits at mPos - 1.
		 * Replacing it with that position's own attributes keeps its styling, and replacing one
		 * character with one keeps mLen valid.
		 */
		public void replaceCharacter(Character character) {
			try {
				int pos = mPos - 1;
				mDoc.replace(pos, 1, character.toString(), mDoc.getCharacterElement(pos).getAttributes());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public boolean hasMoreCharacters() {
			return mPos < mLen;
		}
		
		public String getText() {
			try {
				((RHTMLEditorKit.MyStyledDocument)mDoc).redactLinks(FLRes.r.get("fl.redact.url"));
				StringWriter writer = new StringWriter();
				mKit.write(writer, mDoc, 0, mLen);
				return writer.toString();
			}
			catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}		
	}
	
	class FLExtendedXMLElementOutput implements ExtendedXMLElementOutput {
		private static final String EXPORT_ATTRIBUTES_TAG = "exportAttributes";
		private static final String EXPORT_ATTRIBUTE_TAG = "exportAttribute";
		private static final String KEY_ATTR = "key";
		
		@Override
		public Element toExtendedElement(Document document, EID eid) {
			GraphElement ge = graph.elementForEID(eid);
			if (ge instanceof Vertex) {
				if (extendedXMLExportSettings.getWantFrames()) {
					CanvasComponent cc = getCanvasComponent();
					AbstractShape s = cc.shapeForKey(eid);
					if (s != null) {
						Element ea = XML.newElement(document, EXPORT_ATTRIBUTES_TAG);
						addFrameToElement(document, ea, s.frame(), 0);
						return ea;
					}
				}
			} else if (ge instanceof Edge) {
				Vector<AbstractShape> shapes = getCanvasComponent().shapesForKey(eid);
				
				if (shapes != null) {
					Element eas = XML.newElement(document, EXPORT_ATTRIBUTES_TAG);
					// The shapes are reversed before being emitted, so each bezierList appears in
					// the opposite order from shapesForKey.
					ArrayList<AbstractShape> list = new ArrayList<AbstractShape>(shapes);
					Collections.reverse(list);
					
					Element eap = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
					XML.setAttribute(eap, KEY_ATTR, "path");
					eas.appendChild(eap);

					// Starts from the zero rect; unionWithEmpty is used so that the empty starting
					// frame is handled by that method rather than by this loop.
					Rect2 frameUnion = Rect2.ZERO;
					for (AbstractShape s : list) {
						frameUnion = frameUnion.unionWithEmpty(s.frame());
						if (s instanceof EdgeShape) {
							RKey headKey = ((EdgeShape)s).headKey();
							RKey tailKey = ((EdgeShape)s).tailKey();
							// An EID endpoint is attached directly to the target or source vertex.
							// Otherwise the endpoint's AID key must be a String, or this cast
							// throws.
							String head = (headKey instanceof EID) ? "target" : (String)((AID)headKey).key();
							String tail = (tailKey instanceof EID) ? "source" : (String)((AID)tailKey).key();
							if (extendedXMLExportSettings.getWantEdgePaths()) {
								// Every EdgeShape is assumed to be a SplineShape here.
								addBeziersToElement(document, eap, ((SplineShape)s).beziers(), head, tail);
							}
						}
					}

					if (extendedXMLExportSettings.getWantFrames()) {
						addFrameToElement(document, eas, frameUnion, 0);
					}
					
					return eas;
				}
			}
			
			// Null means no extended element: a vertex without frames wanted or without a shape,
			// an edge without shapes, or any other element.
			return null;
		}		
		
		/**
		 * Appends x, y, width and height as separate exportAttribute children of el. Offset shifts
		 * only x; the calls shown pass 0.
		 */
		void addFrameToElement(Document document, Element el, Rect2 frame, int offset) {
			Element eax = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eax, KEY_ATTR, "x");
			el.appendChild(eax);
			eax.appendChild(document.createTextNode(Double.toString(frame.origin.x + offset)));

			Element eay = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eay, KEY_ATTR, "y");
			el.appendChild(eay);
			eay.appendChild(document.createTextNode(Double.toString(frame.origin.y)));

			Element eaw = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eaw, KEY_ATTR, "width");
			el.appendChild(eaw);
			eaw.appendChild(document.createTextNode(Double.toString(frame.size.dx)));

			Element eah = XML.newElement(document, EXPORT_ATTRIBUTE_TAG);
			XML.setAttribute(eah, KEY_ATTR, "height");
			el.appendChild(eah);
			eah.appendChild(document.createTextNode(Double.toString(frame.size.dy)));
		}

		void addBeziersToElement(Document document, Element el, Bezier2List beziers, String head, String tail) {
			Element elist = XML.newElement(document, "bezierList");
			XML.setAttribute(elist, "head", head);
			XML.setAttribute(elist, "tail", tail);
			el.appendChild(elist);
			
			// Each bezier is written as its four control points, p1 through p4, as x1..y4
			// attributes.
			for (Bezier2 b : beziers) {
				Element ebez = XML.newElement(document, "bezier");
				XML.setAttribute(ebez, "x1", Double.toString(b.p1.x));
				XML.setAttribute(ebez, "y1", Double.toString(b.p1.y));
				XML.setAttribute(ebez, "x2", Double.toString(b.p2.x));
				XML.setAttribute(ebez, "y2", Double.toString(b.p2.y));
				XML.setAttribute(ebez, "x3", Double.toString(b.p3.x));
				XML.setAttribute(ebez, "y3", Double.toString(b.p3.y));
				XML.setAttribute(ebez, "x4", Double.toString(b.p4.x));
				XML.setAttribute(ebez, "y4", Double.toString(b.p4.y));
				elist.appendChild(ebez);
			}
		}		
	}
	
	private class HoistEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private EID newEID, oldEID;

		public HoistEdit(EID oldEID, EID newEID) {
			this.oldEID = oldEID;
			this.newEID = newEID;
		}

		@Override
		public String getPresentationName() {
			// A null newEID means this edit unhoists.
			return bndl.getString((newEID != null) ? "fl.command.hoist.group" : "fl.command.unhoist");
		}

		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			changeHoistKey(oldEID);
			// The flag is set before layout is requested, so the next layout knows it follows a
			// hoist change.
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
}
