/*
 * Extends the logic graph with project-scheduling data: per-element attributes such as dates,
 * effort, completion and confidence, graph-wide project dates, and keyed lists of resources and
 * calendars, all saved to and read from XML along with the entity and default-junctor operators.
 * operate() first runs the base evaluation. When a project start date is set, it then derives
 * completion flags and schedules vertices forward from the start date or backward from the end
 * date. Next it dates junctors and top-level groups, and marks critical-path vertices and edges.
 * Those steps pass data through transient attributes such as ranks, completion flags and
 * cumulative durations, so their order matters.
 */
package com.lannetia.decisiongraph;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.MathUtils;
import com.lorrerel.NamedCompoundEdit;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.xml.XML;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.BasicForwardScheduler;
import com.lannetia.app.project.BasicReverseScheduler;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Scheduler;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.EdgeOperator;
import com.lannetia.logicgraph.operator.OperatorFamily;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DecisionGraph extends LogicGraph {
	//
	// constants...
	//
	
	// edge weight constants
	public static final double MIN_EDGE_WEIGHT = -1.0;
	/**
	 * Weight that getEdgeWeight reports for an edge with no stored weight, and the value that
	 * setEdgeWeight drops on back edges.
	 */
	public static final double NEUTRAL_EDGE_WEIGHT = 0.0;
	public static final double MAX_EDGE_WEIGHT = 1.0;
	
	//
	// fields...
	//
	protected GenericObjectList<Resource> resources;
	/**
	 * Workweeks keyed by calendar ID; the list is created lazily, and getWorkweek inserts the
	 * standard calendar when it is absent.
	 */
	protected GenericObjectList<Workweek> calendars;
	protected Vector<Integer> layersOrder;	
	/**
	 * ID of the default workweek; nextCID starts one above it, so IDs handed out by nextCID()
	 * begin after the standard calendar.
	 */
	public static final int STANDARD_CALENDER_ID = 1;
	/**
	 * Counters for new calendar and resource IDs; the XML constructor moves each past the highest
	 * ID it reads.
	 */
	public int nextCID = STANDARD_CALENDER_ID + 1;
	public int nextRID = 1;
	
	//
	// undoable edits...
	//
	/**
	 *@label The SetDefaultJunctorOperatorEdit Undoable Edit
	 *
	 */
	private class SetDefaultJunctorOperatorEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;

		/**
		 * Operator in force before the change, put back on undo; newOperator is put back on redo.
		 */
		private VertexOperator oldOperator;
		private VertexOperator newOperator;

		public SetDefaultJunctorOperatorEdit(VertexOperator oldOperator,
				VertexOperator newOperator) {
			this.oldOperator = oldOperator;
			this.newOperator = newOperator;
		}

		/**
		 * Uses the inner class's simple name as the edit's display name.
		 */
		public String getPresentationName() {
			return getClass().getSimpleName();
		}

		/**
		 * super.undo() runs first so AbstractUndoableEdit throws CannotUndoException for an edit
		 * that cannot be undone, before the operator family is touched.
		 */
		public void undo() throws CannotUndoException {
			super.undo();
			// Only the family default is restored; per-vertex operators changed alongside it are
			// recorded by their own edits.
			operatorFamily().setForwardJunctorOperator(oldOperator);
		}

		public void redo() throws CannotUndoException {
			super.redo();
			operatorFamily().setForwardJunctorOperator(newOperator);
		}
	}

	/**
	 *@label The SetEntityOperatorEdit Undoable Edit
	 *
	 */
	private class SetEntityOperatorEdit extends AbstractUndoableEdit {

		private static final long serialVersionUID = 1L;

		private VertexOperator oldOperator;
		private VertexOperator newOperator;

		/**
		 * Same shape as SetDefaultJunctorOperatorEdit, but it switches the family's forward entity
		 * operator instead.
		 */
		public SetEntityOperatorEdit(VertexOperator oldOperator,
				VertexOperator newOperator) {
			this.oldOperator = oldOperator;
			this.newOperator = newOperator;
		}

		public String getPresentationName() {
			return getClass().getSimpleName();
		}

		public void undo() throws CannotUndoException {
			super.undo();
			operatorFamily().setForwardEntityOperator(oldOperator);
		}

		public void redo() throws CannotUndoException {
			super.redo();
			operatorFamily().setForwardEntityOperator(newOperator);
		}
	}

	//
	// constructors...
	//
	public DecisionGraph() {
		// Starts with a fresh DecisionGraphOperatorFamily, whose forward operators the setters and
		// the XML constructor later replace.
		super(new DecisionGraphOperatorFamily());
	}
	
	//
	// methods...
	//
	public int nextRID() {
		// Post-increment: returns the current ID and then advances, so two calls on a new graph
		// return 1 and then 2.
		return nextRID++;
	}
	
	public int nextCID() {
		// First call on a new graph returns STANDARD_CALENDER_ID + 1, that is 2.
		return nextCID++;
	}
	
	/**
	 * Deletes through the list so the removal can go into edit, then drops the list; getResources
	 * returns null afterwards.
	 */
	public void deleteAllResources(UndoableEdit edit) {
		if (resources != null)
			resources.deleteAll(edit);
		resources = null;
	}
	
	/**
	 * After this, the next getWorkweek or getCalendars call rebuilds the list with a fresh default
	 * calendar.
	 */
	public void deleteAllCalendars(UndoableEdit edit) {
		if (this.calendars != null)
			this.calendars.deleteAll(edit);
		this.calendars = null;
	}
	
	public Object getConfidence(GraphElement ge) {
		return getAttribute(ge, "confidence");
	}

	public void setConfidence(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "confidence", value, edit);
	}
	
	/**
	 * A missing completion reads as 0.0, so operate treats the element as incomplete unless it is
	 * a zero-effort entity.
	 */
	public Object getCompletion(GraphElement ge) {
		Object result = getAttribute(ge, "completion");
		if (result == null)
			result = 0.0;
		return result;
	}

	public void setCompletion(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "completion", value, edit);
	}
	
	/**
	 * Project-wide values are stored as graph attributes, without a GraphElement; operate reads
	 * and rewrites several of them.
	 */
	public Object getProjectStartDate() {
		return getAttribute("projectstartdate");
	}
	
	public void setProjectStartDate(Object value, UndoableEdit edit) {
		setAttribute("projectstartdate", value, edit);
	}
	
	public Object getProjectEndDate() {
		return getAttribute("projectenddate");
	}
	
	public void setProjectEndDate(Object value, UndoableEdit edit) {
		setAttribute("projectenddate", value, edit);
	}

	public Object getProjectStartTime() {
		return getAttribute("projectstarttime");
	}
	
	public void setProjectStartTime(Object value, UndoableEdit edit) {
		setAttribute("projectstarttime", value, edit);
	}
	
	public Object getProjectEndTime() {
		return getAttribute("projectendtime");
	}
	
	public void setProjectEndTime(Object value, UndoableEdit edit) {
		setAttribute("projectendtime", value, edit);
	}
	
	public Object getProjectActualStartDate() {
		return getAttribute("projectactualstartdate");
	}
	
	public void setProjectActualStartDate(Object value, UndoableEdit edit) {
		setAttribute("projectactualstartdate", value, edit);
	}
	
	public Object getProjectActualEndDate() {
		return getAttribute("projectendstartdate");
	}
	
	public void setProjectActualEndDate(Object value, UndoableEdit edit) {
		setAttribute("projectendstartdate", value, edit);
	}
	
	public Object getProjectEarliestDate() {
		return getAttribute("projectearliestdate");
	}
	
	public void setProjectEarliestDate(Object value, UndoableEdit edit) {
		setAttribute("projectearliestdate", value, edit);
	}
	
	public Object getProjectLatestDate() {
		return getAttribute("projectlatestdate");
	}
	
	public void setProjectLatestDate(Object value, UndoableEdit edit) {
		setAttribute("projectlatestdate", value, edit);
	}
	
	/**
	 * Returns calendar STANDARD_CALENDER_ID and creates it on first need, so callers such as
	 * operate always get a workweek back.
	 */
	public Object getWorkweek() {
		Workweek result = null;
		if (this.calendars != null)
			result = this.calendars.get(STANDARD_CALENDER_ID);		
		// Builds the default from the application's default work hours and the localized
		// "fl.standard" name.
		if (result == null) {
			// Generate the default standard workweek.
			result = new Workweek(
					STANDARD_CALENDER_ID, 
					62, 
					FLApplication.myApp().getSettings().getDefaultWorkHours(), 
					null,
					FLRes.r.get("fl.standard"));
			if (this.calendars == null)
				this.calendars = new GenericObjectList<Workweek>();
			// Stored with a null edit, so creating the default calendar is not recorded for undo.
			this.calendars.add(STANDARD_CALENDER_ID, result, null);
		}
		return result;
	}
	
	/**
	 * Stores the workweek under its own calendar ID, as setCalendar does; the assert requires a
	 * non-null argument when assertions are on.
	 */
	public void setWorkweek(Workweek workweek, UndoableEdit edit) {
		assert workweek != null && workweek instanceof Workweek;
		if (this.calendars == null)
			this.calendars = new GenericObjectList<Workweek>();
		this.calendars.add(workweek.getCalendarID(), workweek, edit);
	}
	
	/**
	 * Calls getWorkweek when no list exists, so the returned list is never null and holds the
	 * standard calendar.
	 */
	public GenericObjectList<Workweek> getCalendars() {
		if (this.calendars == null)
			getWorkweek();
		return this.calendars;
	}
		
	public void setCalendar(Workweek workweek, UndoableEdit edit) {
		if (this.calendars == null)
			this.calendars = new GenericObjectList<Workweek>();
		this.calendars.add(workweek.getCalendarID(), workweek, edit);
	}
	
	/**
	 * Clears the slot by storing null under the workweek's ID rather than removing it; nothing
	 * happens when no list exists.
	 */
	public void deleteCalendar(Workweek workweek, UndoableEdit edit) {
		if (this.calendars != null)
			this.calendars.add(workweek.getCalendarID(), null, edit);
	}
	
	/**
	 * Unlike getCalendars, this returns null when no resource was ever set or after
	 * deleteAllResources.
	 */
	public GenericObjectList<Resource> getResources() {
		return resources;
	}

	/**
	 * Creates the list on first use and stores the resource under its own resource ID.
	 */
	public void setResource(Resource res, UndoableEdit edit) {
		if (this.resources == null)
			this.resources = new GenericObjectList<Resource>();
		this.resources.add(res.getResourceID(), res, edit);
	}
	
	/**
	 * Stores null under the resource's ID; nothing happens when no list exists.
	 */
	public void deleteResource(Resource resource, UndoableEdit edit) {
		if (this.resources != null)
			this.resources.add(resource.getResourceID(), null, edit);
	}
	
	/**
	 * Per-element "resource" attribute, separate from the graph-wide resource list.
	 */
	public Object getResource(GraphElement ge) {
		return getAttribute(ge, "resource");
	}

	public void setResource(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "resource", value, edit);
	}

	/**
	 * Stored as its attribute name; when absent it falls back to START_DATE, which makes operate
	 * schedule forward.
	 */
	public ScheduleBasis getScheduleBasis() {
		Object result = getAttribute("schedulebasis");
		return (result != null ? ScheduleBasis.fromAttributeName(result.toString()) : ScheduleBasis.START_DATE);
	}
	
	public void setScheduleBasis(Object value, UndoableEdit edit) {
		setAttribute("schedulebasis", value, edit);
	}
	
	public Object getStartDate(GraphElement ge) {
		return getAttribute(ge, "startdate");
	}

	public void setStartDate(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "startdate", value, edit);
	}
	
	public Object getStartTime(GraphElement ge) {
		return getAttribute(ge, "starttime");
	}

	public void setStartTime(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "starttime", value, edit);
	}
	
	public Object getPreferStartDate(GraphElement ge) {
		return getAttribute(ge, "preferstartdate");
	}

	public void setPreferStartDate(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "preferstartdate", value, edit);
	}
	
	public Object getEndDate(GraphElement ge) {
		return getAttribute(ge, "enddate");
	}

	public void setEndDate(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "enddate", value, edit);
	}

	public Object getEndTime(GraphElement ge) {
		return getAttribute(ge, "endtime");
	}

	public void setEndTime(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "endtime", value, edit);
	}
	
	public Object getPreferEndDate(GraphElement ge) {
		return getAttribute(ge, "preferenddate");
	}

	public void setPreferEndDate(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "preferenddate", value, edit);
	}
	
	/**
	 * Anything other than a stored Boolean, null included, reads as false.
	 */
	public boolean getPreferDateError(GraphElement ge) {
		Object result = getAttribute(ge, "transient:preferdateerror");
		return (result instanceof Boolean ? ((Boolean)result).booleanValue() : false);
	}
	
	/**
	 * Stores null for false, so only an error leaves a value behind.
	 */
	public void setPreferDateError(GraphElement ge, boolean value, UndoableEdit edit) {
		setAttribute(ge, "transient:preferdateerror", (value ? Boolean.TRUE : null), edit);
	}

	/**
	 * Prefers the FLTimeInterval in "efforttime"; otherwise converts the numeric "effort" through
	 * fromSeconds with the same 8.0 argument that setEffort uses, and returns null when neither is
	 * set.
	 */
	public Object getEffort(GraphElement ge) {
		Object result = getAttribute(ge, "efforttime");
		if (result instanceof FLTimeInterval)
			return result;
		else {
			result = getAttribute(ge, "effort");
			if (result != null) 
				return FLTimeInterval.fromSeconds(((Number)result).doubleValue(), 8.0);
			else
				return null;
		}
	}

	/**
	 * Keeps "effort" and "efforttime" in step: an interval also stores its toTimeInterval(8)
	 * number, a Number also stores its fromSeconds interval, and any other value, null included,
	 * clears both.
	 */
	public void setEffort(GraphElement ge, Object value, UndoableEdit edit) {
		if (value instanceof FLTimeInterval) {
			setAttribute(ge, "efforttime", value, edit);
			setAttribute(ge, "effort", Double.valueOf(((FLTimeInterval)value).toTimeInterval(8)), edit);
		} else if (value instanceof Number) {
			setAttribute(ge, "efforttime", FLTimeInterval.fromSeconds(((Number)value).doubleValue(), 8.0), edit);
			setAttribute(ge, "effort", value, edit);
		} else {
			setAttribute(ge, "effort", null, edit);
			setAttribute(ge, "efforttime", null, edit);
		}	
	}
	
	public Object getActualDuration(GraphElement ge) {
		return getAttribute(ge, "transient:actualduration");
	}

	public void setActualDuration(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "transient:actualduration", value, edit);
	}

	public Object getUtilization(GraphElement ge) {
		return getAttribute(ge, "utilization");
	}

	public void setUtilization(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "utilization", value, edit);
	}

	/**
	 * Stored as the ResourceAssignment's attribute-name string and converted back on read; the
	 * cast means a non-String value throws.
	 */
	public Object getResourceAssignment(GraphElement ge) {
		String result = (String)getAttribute(ge, "assignment");
		return (result != null ? ResourceAssignment.fromAttributeName(result) : null);
	}

	/**
	 * Converts the ResourceAssignment to its attribute name before storing; null clears the
	 * attribute.
	 */
	public void setResourceAssignment(GraphElement ge, Object value, UndoableEdit edit) {
		if (value != null)
			value = ((ResourceAssignment)value).toAttributeName();
		setAttribute(ge, "assignment", value, edit);
	}
	
	public Object getCriticalPath(GraphElement ge) {
		return getAttribute(ge, "criticalpath");
	}

	public void setCriticalPath(GraphElement ge, Object value, UndoableEdit edit) {
		setAttribute(ge, "criticalpath", value, edit);
	}

	/**
	 * Edges without a stored weight read as NEUTRAL_EDGE_WEIGHT, 0.0.
	 */
	public Double getEdgeWeight(Edge edge) {
		Double result = (Double)getAttribute(edge, "weight");
		return (result != null ? result.doubleValue() : NEUTRAL_EDGE_WEIGHT);
	}

	/**
	 * A back edge needs a non-null value because it is unboxed for the comparison; a forward edge
	 * may take null, which clears the weight.
	 */
	public void setEdgeWeight(Edge edge, Double value, UndoableEdit edit) {
		if (isBackEdge(edge) && (value.doubleValue() == NEUTRAL_EDGE_WEIGHT)) 
			value = null;	// back edges with a neutral weight store no weight
		setAttribute(edge, "weight", value, edit); 
	}
	
	public VertexOperator entityOperator() {
		return operatorFamily().forwardEntityOperator();
	}

	/**
	 * edit must be non-null because the operator change is added to it directly. The call does
	 * nothing when the operator is unchanged. Otherwise it records the family change, sets the new
	 * default, and then gives every entity the same operator through edit.
	 */
	public void setEntityOperator(VertexOperator value, UndoableEdit edit) {
		if (!value.equals(entityOperator())) {
			edit.addEdit(new SetEntityOperatorEdit(entityOperator(), value));
			operatorFamily().setForwardEntityOperator(value);
			for (Vertex entity : entities())
				setForwardOperator(entity, value, edit);
		}
	}

	public VertexOperator defaultJunctorOperator() {
		return operatorFamily().forwardJunctorOperator();
	}

	/**
	 * Unlike setEntityOperator, this changes only the family default; existing junctors keep their
	 * current operators.
	 */
	public void setDefaultJunctorOperator(VertexOperator value, UndoableEdit edit) {
		if (!value.equals(defaultJunctorOperator())) {
			edit.addEdit(new SetDefaultJunctorOperatorEdit(
					defaultJunctorOperator(), value));
			operatorFamily().setForwardJunctorOperator(value);
		}
	}
	
	//
	// methods... (overridden)
	//
	@Override
	public Element toElement(Document doc, boolean saveOperators) {
		// Places the base logic-graph element inside a decisionGraph element, after the entity and
		// default-junctor operator elements, each tagged with its operator's class name.
		Element e = super.toElement(doc, saveOperators);
		VertexOperator vertexOperator = entityOperator();
		Element entityOperatorElem = XML.newElement(doc, ENTITY_OPERATOR_TAG, vertexOperator);
		XML.setAttribute(entityOperatorElem, CLASS_ATTR, vertexOperator.getClass().getName());
		vertexOperator = defaultJunctorOperator();
		Element junctorOperatorElem = XML.newElement(doc,
				DEFAULT_JUNCTOR_OPERATOR_TAG, vertexOperator);
		XML.setAttribute(junctorOperatorElem, CLASS_ATTR,
				vertexOperator.getClass().getName());
		e = XML.newElement(doc, DECISION_GRAPH_TAG, entityOperatorElem,
				junctorOperatorElem, e);
		// The resources and calendars elements are added only when their list exists and yields at
		// least one child. Otherwise reading finds no element and leaves that list null.
		if (resources != null) {
			Element resourcesElem = doc.createElement(RESOURCES_TAG);
			resources.appendElements(doc, resourcesElem);
			if (resourcesElem.hasChildNodes())
				e.appendChild(resourcesElem);
		}
		if (calendars != null) {
			Element calElem = doc.createElement(CALENDARS_TAG);
			calendars.appendElements(doc, calElem);
			if (calElem.hasChildNodes())
				e.appendChild(calElem);
		}
		return e;
	}

	/**
	 * Reads the nested logicGraph element through the base constructor. It then restores both
	 * operator defaults by class name and reassigns every vertex and edge operator without
	 * recording edits.
	 */
	public DecisionGraph(Element e) throws Exception {
		super(XML.childElement(e, "logicGraph"));
		OperatorFamily operatorFamily = operatorFamily();
		Element opElem = XML.childElement(e, ENTITY_OPERATOR_TAG);
		// The false argument is passed through to the family's lookup for the class name stored on
		// the element.
		VertexOperator newEntityOp = operatorFamily.entityOperatorForClassName(
				XML.getAttribute(opElem, CLASS_ATTR), false);
		operatorFamily.setForwardEntityOperator(newEntityOp);
		opElem = XML.childElement(e, DEFAULT_JUNCTOR_OPERATOR_TAG);
		operatorFamily.setForwardJunctorOperator(operatorFamily
				.junctorOperatorForClassName(XML.getAttribute(opElem,
						CLASS_ATTR), false));
		EdgeOperator edgeOperator = operatorFamily.forwardEdgeOperator();
		// Entities take the restored entity operator. Each junctor is looked up again in this
		// family by the class name of the operator loaded for it. Any other vertex gets null, and
		// every reverse operator is cleared.
		for (Vertex vertex : vertices()) {
			VertexOperator operator = null;
			if (isEntity(vertex))
				operator = newEntityOp;
			else if (isJunctor(vertex))
				operator = operatorFamily
						.junctorOperatorForClassName(getForwardOperator(vertex).getClass().getName(), false);
			setForwardOperator(vertex, operator, null);
			setReverseOperator(vertex, null, null);
		}
		// Every edge gets the family's forward edge operator and no reverse operator.
		for (Edge edge : edges()) {
			setForwardOperator(edge, edgeOperator, null);
			setReverseOperator(edge, null, null);
		}
		// read Resources
		opElem = XML.childElement(e, RESOURCES_TAG);
		// Resources are read only when the element exists; otherwise the list stays null.
		if (opElem != null) {
			this.resources = new GenericObjectList<Resource>(Resource.class, opElem);
			// Restarts at 1 and moves past the highest ID read; resource IDs 3, 7 and 2 leave
			// nextRID at 8.
			this.nextRID = 1;
			for (Resource r : this.resources.elements()) {
				if (r.getResourceID() >= this.nextRID)
					this.nextRID = r.getResourceID() + 1;
			}
		}
		// read Calendars
		opElem = XML.childElement(e, CALENDARS_TAG);
		if (opElem != null) {
			this.calendars = new GenericObjectList<Workweek>(Workweek.class, opElem);
			// Restarts just above the standard ID and moves past the highest calendar ID read; IDs
			// 1 and 4 leave nextCID at 5.
			this.nextCID = STANDARD_CALENDER_ID + 1;
			for (Workweek r : this.calendars.elements()) {
				if (r.getCalendarID() >= this.nextCID)
					this.nextCID = r.getCalendarID() + 1;
			}
		}
		// Recomputes schedule, completion and critical-path data for the loaded graph with no undo
		// recording.
		operate(null);
	}
	
	private static final String DECISION_GRAPH_TAG = "decisionGraph";

	private static final String ENTITY_OPERATOR_TAG = "entityOperator";

	private static final String DEFAULT_JUNCTOR_OPERATOR_TAG = "defaultJunctorOperator";

	private static final String CLASS_ATTR = "class";

	private static final String RESOURCES_TAG = "resources";
	private static final String CALENDARS_TAG = "calendars";

	@Override
	public Collection<String> duplicateSubgraph(LogicGraph src,
			LogicGraph.AttributeFilter filter, DomainManager srcDomainManager,
			DomainManager destDomainManager, EntityClass defaultEntityClass,
			Vertex root, Set<EID> eidsSrcSelected, Set<EID> eidsDestOut,
			UndoableEdit edit) {
		// Ensures a set exists to collect the duplicated EIDs even when the caller passed null,
		// because the loop below walks them.
		if (eidsDestOut == null)
			eidsDestOut = new HashSet<EID>();
		Collection<String> messages = super.duplicateSubgraph(src, filter,
				srcDomainManager, destDomainManager, defaultEntityClass, root,
				eidsSrcSelected, eidsDestOut, edit);
		boolean changedEntityOperator = false;
		VertexOperator desiredEntityOperator = entityOperator();
		// Any duplicated entity whose forward operator differs from this graph's entity operator
		// is switched to it. The message key "fl.did.adjust.entity.operators" is added once when
		// at least one entity changed.
		for (EID eidDup : eidsDestOut) {
			Vertex vDup = (Vertex) vertexForEID(eidDup);
			if (vDup != null && isEntity(vDup)) {
				VertexOperator vDupOp = (VertexOperator) getForwardOperator(vDup);
				if (!vDupOp.equals(desiredEntityOperator)) {
					changedEntityOperator = true;
					setForwardOperator(vDup, desiredEntityOperator, edit);
				}
			}
		}
		if (changedEntityOperator)
			messages.add("fl.did.adjust.entity.operators");
		return messages;
	}

	/**
	 * After the base cleanup, an entity with no incoming acyclic edges has its confidence clamped
	 * to [0, 1]. A value of 1.3 becomes FuzzyBoolean(1.0), and values already in range are not
	 * rewritten.
	 */
	@Override
	protected void cleanup(Vertex vertex, Set<EID> eidsAffected, UndoableEdit edit) {
		super.cleanup(vertex, eidsAffected, edit);
		if (isEntity(vertex) && internalAcyclicGraph().inDegree(vertex) == 0) {
			double confidenceValue = FuzzyBoolean.doubleValue(getConfidence(vertex));
			double clampedConfidenceValue = MathUtils.clamp(confidenceValue, 0.0, 1.0);
			if (confidenceValue != clampedConfidenceValue)
				setConfidence(vertex, new FuzzyBoolean(clampedConfidenceValue), edit);
		}
	}
	
	/**
	 * A new forward edge into an entity takes the weight set on the target's entity class. Back
	 * edges and edges into other vertices get no weight and read as neutral.
	 */
	@Override
	protected Edge addEdge(Vertex v1, Vertex v2, boolean backEdge, Set<EID> eidsAffected, UndoableEdit edit) {
		Edge edge = super.addEdge(v1, v2, backEdge, eidsAffected, edit);
		if (edge != null && !backEdge && isEntity(v2))
			setEdgeWeight(edge, getEntityClass(v2).getEdgeWeight(), edit);
		return edge;
	}
	
	/**
	 * When edit is given, the back-edge flag and operator changes go into one compound edit named
	 * "Change Edge" that is added at the end. With a null edit, ce stays null and a null edit is
	 * passed down.
	 */
	public void changeEdge(Edge edge, boolean makeBackEdge, Set<EID> eidsAffected, UndoableEdit edit) {
		CompoundEdit ce = null;
		if (edit != null) {
			ce = new NamedCompoundEdit("Change Edge");
		}
		// Becoming a back edge clears both operators and the confidence; becoming a forward edge
		// restores the family's forward and reverse edge operators.
		if (makeBackEdge) {
			setBackEdge(edge, true, ce);
			setForwardOperator(edge, null, ce);
			setReverseOperator(edge, null, ce);
			setConfidence(edge, null, edit);
		} else {
			setBackEdge(edge, false, ce);
			setForwardOperator(edge, operatorFamily().forwardEdgeOperator(), ce);
			setReverseOperator(edge, operatorFamily().reverseEdgeOperator(), ce);
		}
		if (edit != null) {
			ce.end();
			edit.addEdit(ce);
		}
		// The edge is reported as affected whether or not its state actually changed.
		if (eidsAffected != null)
			eidsAffected.add(edge.eid());
	}
	
	/**
	 * Ranks each vertex one above the highest rank among the sources of its inEdges(v, true);
	 * vertices with none get 0. It then sorts ascending by rank. For A→B, A→C and B→C, A gets 0, B
	 * gets 1 and C gets 2.
	 */
	private LinkedList<Vertex> projectManagementOrderedVerticesStart() {
		LinkedList<Vertex> result = orderedVertices();		
		ListIterator<Vertex> li = result.listIterator();
		while(li.hasNext()) {
			Vertex v = (Vertex)li.next();
			if (inDegree(v, true) != 0) {
				int highestRank = 0;
				for (Edge e : inEdges(v, true)) {
					Vertex rv = source(e);
					Object rank = getAttribute(rv, RANK_COUNT);
					// Walking orderedVertices is expected to rank a vertex's predecessors before
					// the vertex itself; the assert checks this for predecessors that have
					// predecessors of their own.
					assert inDegree(rv, true) == 0 || rank != null;
					if (rank != null) {
						int rankVal = ((Integer)rank).intValue();
						if (highestRank < rankVal)
							highestRank = rankVal;
					}
				}
				// Ranks are written with a null edit, since they are transient working data.
				setAttribute(v, RANK_COUNT, Integer.valueOf(highestRank+1), null);
			} else
				setAttribute(v, RANK_COUNT, Integer.valueOf(0), null);
		}		
		// Collections.sort is stable, so vertices of equal rank keep their orderedVertices order.
		Collections.sort(result, predCountVertexComparator);
		return result;
	}
	
	/**
	 * Mirror of projectManagementOrderedVerticesStart: ranks from successors while walking
	 * backwards, with 0 for vertices without outEdges(v, true). It sorts descending, so the
	 * vertices farthest from an end come first.
	 */
	private LinkedList<Vertex> projectManagementOrderedVerticesEnd() {
		LinkedList<Vertex> result = orderedVertices();
		for (Iterator<Vertex> di = result.descendingIterator(); di.hasNext(); ) {
			Vertex v = (Vertex)di.next();
			if (outDegree(v, true) != 0) {
				int highestRank = 0;
				for (Edge e : outEdges(v, true)) {
					Vertex rv = target(e);
					Object rank = getAttribute(rv, RANK_COUNT);
					assert outDegree(rv, true) == 0 || rank != null;
					if (rank != null) {
						int rankVal = ((Integer)rank).intValue();
						if (highestRank < rankVal)
							highestRank = rankVal;
					}
				}
				setAttribute(v, RANK_COUNT, Integer.valueOf(highestRank+1), null);
			} else
				setAttribute(v, RANK_COUNT, Integer.valueOf(0), null);
		}	
		Collections.sort(result, succCountVertexComparator);
		return result;		
	}
	
	/**
	 * Everything after the base evaluation depends on a project start date; without one the method
	 * returns with no schedule work, even when the basis is END_DATE.
	 */
	public void operate(UndoableEdit edit) {
		super.operate(edit);
		
		FLDate projectStartDate = (FLDate)getProjectStartDate();
		FLDate datePlan = projectStartDate;
		if (datePlan != null) {
			FLTimeInterval ti = (FLTimeInterval)getProjectStartTime();
			FLTimeInterval timePlan = ti;

			AbstractGraph acyclicGraph = internalAcyclicGraph();

			LinkedList<Vertex> forwardOrder = orderedVertices();
			ListIterator<Vertex> li;

			// Clears the critical-path flag on every acyclic edge before the search below sets new
			// ones.
			for (Edge e : acyclicGraph.edges())
				acyclicGraph.setAttribute(e, "criticalpath", null, edit);
			
			// Completion pass in forward order. An entity whose effort is missing or nonzero is
			// complete when its completion is at least 1.0. A zero-effort entity or a junctor is
			// complete only when each in-adjacent vertex was already flagged complete.
			li = forwardOrder.listIterator();
			while(li.hasNext()) {
				Vertex v = (Vertex)li.next();
				boolean complete = true;
				if (isEntity(v)) {
					Object effort = getEffort(v);
					if (effort == null || ((FLTimeInterval)effort).toSeconds() != 0) {
						Object completion = getCompletion(v);
						complete = (completion instanceof Number ? (((Number)completion).doubleValue() >= 1.0) : false);
					} else {
						// A zero-effort entity with no predecessors stays complete, so its
						// completion is written as 1.0.
						if (acyclicGraph.inDegree(v) > 0) {
							for (Vertex adj : acyclicGraph.inAdjacents(v)) {
								Boolean calculatedComplete = (Boolean)getAttribute(adj, "transient:calc-complete");
								if (calculatedComplete == null || !(calculatedComplete.booleanValue())) {
									complete = false;
									break;
								}
							}
						}
						setCompletion(v, (complete ? 1.0 : 0.0), edit);
					}
				} else if (isJunctor(v)) {
					for (Vertex adj : acyclicGraph.inAdjacents(v)) {
						Boolean calculatedComplete = (Boolean)getAttribute(adj, "transient:calc-complete");
						if (calculatedComplete == null || !(calculatedComplete.booleanValue())) {
							complete = false;
							break;
						}
					}
					setCompletion(v, (complete ? 1.0 : 0.0), edit);
				}
				// Every vertex gets the flag, including ones that are neither entity nor junctor
				// (those stay true), so later vertices can read their predecessors' state.
				setAttribute(v, "transient:calc-complete", Boolean.valueOf(complete), null);
			}
			
			// A missing start time counts as 0 seconds for the start-bound check in the forward
			// branch.
			if (ti == null) {
				ti = new FLTimeInterval(0);
			}
			FLTimeInterval timePlanInseconds = ti;

			Vector <Vertex> sinkVerteces = new Vector<Vertex>();
			LinkedList<Vertex> reverseOrder = null;
				
			// Backward scheduling from the project end date. A missing end time defaults to the
			// workweek's hours per day in seconds.
			if (getScheduleBasis() == ScheduleBasis.END_DATE) {
				_reverseScheduler.setup(this, true);
				FLDate pjStartDate = projectStartDate;
				FLTimeInterval pjStartTime;
				FLDate pjEndDate = (FLDate)getProjectEndDate();
				datePlan = pjEndDate;
				FLTimeInterval ti2 = (FLTimeInterval)getProjectEndTime();
				if (ti2 == null) {
					Workweek workweek = (Workweek)getWorkweek();
					ti2 = new FLTimeInterval(workweek.getHoursPerDayInSeconds());
				}
				FLTimeInterval pjEndTime = ti2;
				acyclicGraph = internalAcyclicGraph();
				reverseOrder = projectManagementOrderedVerticesEnd();
				// First pass, from the end of the descending ranking so vertices nearest an end
				// come first. Entities with a preferred start or end date are scheduled; every
				// other vertex has its start date cleared for the next pass.
				for (Iterator<Vertex> di = reverseOrder.descendingIterator(); di.hasNext(); ) {
					Vertex v = (Vertex)di.next();
					if (isEntity(v) && (getPreferStartDate(v) != null || getPreferEndDate(v) != null))
						_reverseScheduler.schedule(acyclicGraph, v, edit);
					else
						setStartDate(v, null, edit);
				}
				// Second pass. It collects schedulable vertices with no incoming acyclic edges
				// into sinkVerteces and schedules any vertex still without a start date. A false
				// result from the scheduler skips the end-bound check.
				for (Iterator<Vertex> di = reverseOrder.descendingIterator(); di.hasNext(); ) {
					Vertex v = (Vertex)di.next();
					if (_forwardScheduler.canSchedule(v)) {
						if (acyclicGraph.inDegree(v) == 0)
							sinkVerteces.add(v);
					}
					if (getStartDate(v) == null) {
						if (!_reverseScheduler.schedule(acyclicGraph, v, edit))
							continue;
					}
					// Flags a vertex whose end falls after the project end date, or on that date
					// after the project end time.
					FLDate d = (FLDate)getEndDate(v);
					FLTimeInterval t = (FLTimeInterval)getEndTime(v);
					if (d.isLaterThanDate(pjEndDate) ||
							(d.isEqualToDate(pjEndDate) && t.isLaterThan(pjEndTime)))
						setPreferDateError(v, true, edit);
				}
				// The project start becomes the earliest start the reverse scheduler recorded;
				// when it recorded none, start and end are taken to coincide at the project end.
				if (_reverseScheduler.mActualProjectStartDate != null) {
					datePlan = _reverseScheduler.mActualProjectStartDate;
					timePlan = _reverseScheduler.mActualProjectStartTime;
					pjStartDate = datePlan;
					pjStartTime = timePlan;
				} else {
					_reverseScheduler.mActualProjectStartDate = pjEndDate;
					datePlan = pjEndDate;
					timePlan = pjEndTime;
					pjStartDate = datePlan;
					pjStartTime = timePlan;
				}
				setProjectStartDate(pjStartDate, edit);
				setProjectStartTime(pjStartTime, edit);
				setProjectActualStartDate(_reverseScheduler.mActualProjectStartDate, edit);
				setProjectActualEndDate(_reverseScheduler.mActualProjectFinishDate, edit);
			} else {
				// Forward scheduling from the project start date and time; the same two passes run
				// in ascending rank order.
				FLDate pjEndDate = projectStartDate;
				datePlan = pjEndDate;
				FLTimeInterval pjEndTime = ti;
				timePlan = pjEndTime;
				_forwardScheduler.setup(this, false);
				forwardOrder = projectManagementOrderedVerticesStart();
				li = forwardOrder.listIterator();
				while(li.hasNext()) {
					Vertex v = (Vertex)li.next();
					if (isEntity(v) && (getPreferStartDate(v) != null || getPreferEndDate(v) != null))
						_forwardScheduler.schedule(acyclicGraph, v, edit);
					else
						setStartDate(v, null, edit);
				}
				// Collects schedulable vertices with no outgoing acyclic edges as path ends,
				// schedules vertices still without a start date, and flags starts before the
				// project start.
				li = forwardOrder.listIterator();
				while(li.hasNext()) {
					Vertex v = (Vertex)li.next();
					if (_forwardScheduler.canSchedule(v)) {
						if (acyclicGraph.outDegree(v) == 0)
							sinkVerteces.add(v);
					}
					if (getStartDate(v) == null) {
						if (!_forwardScheduler.schedule(acyclicGraph, v, edit))
							continue;
					}
					FLDate d = (FLDate)getStartDate(v);
					FLTimeInterval t = (FLTimeInterval)getStartTime(v);
					if (d.isEarlierThanDate(projectStartDate) ||
							(d.isEqualToDate(projectStartDate) && t.isEarlierThan(timePlanInseconds)))
						setPreferDateError(v, true, edit);
				}
				// The project end becomes the latest finish the forward scheduler recorded, or the
				// project start when it recorded none.
				if (_forwardScheduler.mActualProjectFinishDate != null) {
					datePlan = _forwardScheduler.mActualProjectFinishDate;
					timePlan = _forwardScheduler.mActualProjectFinishTime;
					pjEndDate = datePlan;
					pjEndTime = timePlan;
				} else {
					_forwardScheduler.mActualProjectFinishDate = projectStartDate;
					datePlan = projectStartDate;
					timePlan = timePlanInseconds;
					pjEndDate = datePlan;
					pjEndTime = timePlan;
				}
				setProjectEndDate(pjEndDate, edit);
				setProjectEndTime(pjEndTime, edit);
				setProjectActualStartDate(_forwardScheduler.mActualProjectStartDate, edit);
				setProjectActualEndDate(_forwardScheduler.mActualProjectFinishDate, edit);
			}
			
			// Junctors are dated after all entities are scheduled, because each takes the latest
			// end among its in-adjacent entities.
			Iterator<Vertex> vi = junctors().iterator();
			while (vi.hasNext()) {
				Vertex v = (Vertex)vi.next();
				makeProjectDataForJunctor(v, edit);
			}
			
			// Drift checks cover entities and junctors. Vertices reported as able to drift go into
			// rejectedPredecessors, and the first search pass skips any start vertex in that set.
			HashSet<Vertex> rejectedPredecessors = new HashSet<Vertex>();
			ArrayList<Vertex> criticalNodes = new ArrayList<Vertex>();
			ArrayList<ArrayList<Edge>> nodesEdges = new ArrayList<ArrayList<Edge>>();
			ArrayList<Edge> nextEdges = new ArrayList<Edge>();
			if (getScheduleBasis() == ScheduleBasis.END_DATE) {
				for (Vertex v : reverseOrder) {
					if (_driftFilter.canSchedule(v))
						if (_reverseScheduler.driftEarlier(acyclicGraph, v, isJunctor(v), edit))
							rejectedPredecessors.add(v);
				}
				// At most two passes. Each pass picks start vertices from sinkVerteces and walks
				// the graph, keeping for each critical vertex the neighbours with the smallest
				// score. A pass that ends without reaching a vertex that has no further edges goes
				// on to pass 2, which does not skip rejected vertices.
				int pass =0;
				__STOP:
				do {	// find critical path
					pass++;
					criticalNodes.clear();
					nodesEdges.clear();
					nextEdges.clear();
					Double highScore = null;
					// Start vertices are those with the highest transient:cumulativeduration, with
					// ties all kept. Values 5, 8 and 8 give two start vertices.
					Iterator<Vertex> vertexItr = sinkVerteces.iterator();
					while (vertexItr.hasNext()) {
						Vertex svtx = (Vertex)vertexItr.next();
						if (pass == 1 && rejectedPredecessors.contains(svtx))
							continue;
						if (criticalNodes.isEmpty()) {
							criticalNodes.add(svtx);
							Double current = (Double)acyclicGraph.getAttribute(svtx, "transient:cumulativeduration");
							highScore = current;
							continue;
						} else {
							// default case.
							Double current = (Double)acyclicGraph.getAttribute(svtx, "transient:cumulativeduration");
							if (current > highScore) {
								criticalNodes.clear();
								criticalNodes.add(svtx);
								highScore = current;
							} else if (current.doubleValue() == highScore.doubleValue())
								criticalNodes.add(svtx);
						}
					}
					int below = 0;
					int caIdx = 0;
					int predCount = criticalNodes.size();
					// edge lists in nodesEdges belong to the nodes added after the initial sinks
					int above = predCount;
					// Each round processes the vertices added in the previous round, from caIdx up
					// to predCount, and then widens predCount to include the new ones.
					while (true) {
						while(caIdx < predCount) {
							Vertex critical = (Vertex)criticalNodes.get(caIdx);
							Double cmd = (Double)acyclicGraph.getAttribute(critical, "transient:mexpredduration");
							boolean foundEdge = false;
							boolean hasIncoming = false;
							double picky = Double.MAX_VALUE;
							Iterator<Edge> predItr = acyclicGraph.outEdges(critical).iterator();
							while (predItr.hasNext()) {
								Edge e = (Edge)predItr.next();
								Vertex predecessor = (Vertex)acyclicGraph.target(e);
								hasIncoming = true;
								Double mcd = (Double)acyclicGraph.getAttribute(predecessor, "transient:cumulativeduration");
								// Score is this vertex's transient:mexpredduration minus the
								// neighbour's cumulative duration. With 10 and neighbours at 10
								// and 7, the scores are 0 and 3, so only the first neighbour is
								// critical.
								double score = cmd-mcd;
								if (score < picky)
									picky = score;
							}
							predItr = acyclicGraph.outEdges(critical).iterator();
							while (predItr.hasNext()) {
								Edge e1 = (Edge)predItr.next();
								Vertex predecessor = (Vertex)acyclicGraph.target(e1);
								Double mcd = (Double)acyclicGraph.getAttribute(predecessor, "transient:cumulativeduration");
								double score = cmd-mcd;
								if (pass == 1 && (score != picky && rejectedPredecessors.contains(predecessor)))
									continue;
								// A neighbour already on the path only gains another edge in its
								// list; a new one is appended together with a fresh edge list.
								if (score == picky) {
									int predecessorIdx = criticalNodes.indexOf(predecessor);
									if (predecessorIdx>=0) {
										nodesEdges.get(predecessorIdx-above).add(e1);
									} else {
										criticalNodes.add(predecessor);
										ArrayList<Edge> predEdges = new ArrayList<Edge>();
										predEdges.add(e1);
										nodesEdges.add(predEdges);
									}
									foundEdge = true;
								}
							}
							// below records that some critical vertex had no further edges,
							// meaning the walk reached an end of the graph.
							below |= (hasIncoming == false ? 1 : 0);
							// A vertex that has edges but chose none is dropped. Its incoming
							// critical edges move to nextEdges for pruning, and the index steps
							// back so the next vertex is not skipped.
							if (hasIncoming == true && foundEdge == false) {
								criticalNodes.remove(caIdx);
								if (caIdx-above>=0) {
									nextEdges.addAll(nodesEdges.get(caIdx-above));
									nodesEdges.remove(caIdx-above);
								}
								caIdx--;
								predCount--;
							}
							caIdx++;
						}
						// When a round adds no new vertices, the walk is finished. With an end
						// reached, the search prunes and stops; otherwise it moves to the next
						// pass.
						if (predCount == criticalNodes.size()) {
							if (below !=0) {
								ArrayList<Edge> tmpEdgeArray;
								// Pruning repeats until no edges are left. A vertex reached
								// through an edge in nextEdges is removed when no critical
								// neighbour lies beyond it. Its own edge list then becomes the
								// next set to check.
								while(!nextEdges.isEmpty()) {
									tmpEdgeArray = new ArrayList<Edge>();
									for (int k = nextEdges.size()-1;k>=0;k--) {
										Edge g = (Edge)nextEdges.get(k);
										Vertex v1 = (Vertex)acyclicGraph.source(g);
										if (criticalNodes.contains(v1)) {
											boolean checkSucc = false;
											Iterator<Edge> predItr = acyclicGraph.outEdges(v1).iterator();
											while (predItr.hasNext()) {
												Edge e1 = (Edge)predItr.next();
												Vertex v2 = (Vertex)acyclicGraph.target(e1);
												if (criticalNodes.contains(v2))
													checkSucc = true;
											}
											if (!checkSucc) {
												int si = criticalNodes.indexOf(v1);
												criticalNodes.remove(si);
												if (si-above>=0) {
													tmpEdgeArray.addAll(nodesEdges.get(si-above));
													nodesEdges.remove(si-above);
												}
											}
										}
									}
									nextEdges = tmpEdgeArray;
								}
								break __STOP;
							}
							continue __STOP;
						}
						predCount = criticalNodes.size();
					}
				} while (pass != 2);
				// Marks the surviving vertices and their chosen edges on the acyclic graph.
				for (Vertex critical : criticalNodes)
					acyclicGraph.setAttribute(critical, "criticalpath", Boolean.TRUE, edit);
				for (ArrayList<Edge> predEdgeArray : nodesEdges) {
					for (Edge edge : predEdgeArray)
						acyclicGraph.setAttribute(edge, "criticalpath", Boolean.TRUE, edit);
				}
			} else {
				// Forward-basis drift check, using vertices in ascending start rank.
				li = projectManagementOrderedVerticesStart().listIterator();
				while (li.hasNext()) {
					Vertex v = (Vertex)li.next();
					if (_driftFilter.canSchedule(v)) {
						if (_forwardScheduler.couldDriftLater(acyclicGraph, v))
							rejectedPredecessors.add(v);
					}
				}
				// Same critical-path search as the END_DATE branch, but it walks inEdges toward
				// sources instead of outEdges toward targets.
				int pass =0;
				__STOP:
				do {	// find critical path
					pass++;
					criticalNodes.clear();
					nodesEdges.clear();
					nextEdges.clear();
					Double highScore = null;
					Iterator<Vertex> vertexItr = sinkVerteces.iterator();
					while (vertexItr.hasNext()) {
						Vertex svtx = (Vertex)vertexItr.next();
						if (pass == 1 && rejectedPredecessors.contains(svtx))
							continue;
						if (criticalNodes.isEmpty()) {
							criticalNodes.add(svtx);
							Double current = (Double)acyclicGraph.getAttribute(svtx, "transient:cumulativeduration");
							highScore = current;
							continue;
						} else {
							// default case.
							Double current = (Double)acyclicGraph.getAttribute(svtx, "transient:cumulativeduration");
							if (current > highScore) {
								criticalNodes.clear();
								criticalNodes.add(svtx);
								highScore = current;
							} else if (current.doubleValue() == highScore.doubleValue())
								criticalNodes.add(svtx);
						}
					}
					int below = 0;
					int caIdx = 0;
					int predCount = criticalNodes.size();
					// edge lists in nodesEdges belong to the nodes added after the initial sinks
					int above = predCount;
					while (true) {
						while(caIdx < predCount) {
							Vertex critical = (Vertex)criticalNodes.get(caIdx);
							Double cmd = (Double)acyclicGraph.getAttribute(critical, "transient:mexpredduration");
							boolean foundEdge = false;
							boolean hasIncoming = false;
							double picky = Double.MAX_VALUE;
							Iterator<Edge> predItr = acyclicGraph.inEdges(critical).iterator();
							while (predItr.hasNext()) {
								Edge e = (Edge)predItr.next();
								Vertex predecessor = (Vertex)acyclicGraph.source(e);
								hasIncoming = true;
								Double mcd = (Double)acyclicGraph.getAttribute(predecessor, "transient:cumulativeduration");
								double score = cmd-mcd;
								if (score < picky)
									picky = score;
							}
							predItr = acyclicGraph.inEdges(critical).iterator();
							while (predItr.hasNext()) {
								Edge e1 = (Edge)predItr.next();
								Vertex predecessor = (Vertex)acyclicGraph.source(e1);
								Double mcd = (Double)acyclicGraph.getAttribute(predecessor, "transient:cumulativeduration");
								double score = cmd-mcd;
								if (pass == 1 && score != picky && rejectedPredecessors.contains(predecessor))
									continue;
								if (score == picky) {
									int predecessorIdx = criticalNodes.indexOf(predecessor);
									if (predecessorIdx>=0) {
										nodesEdges.get(predecessorIdx-above).add(e1);
									} else {
										criticalNodes.add(predecessor);
										ArrayList<Edge> predEdges = new ArrayList<Edge>();
										predEdges.add(e1);
										nodesEdges.add(predEdges);
									}
									foundEdge = true;
								}
							}
							below |= (hasIncoming == false ? 1 : 0);
							if (hasIncoming == true && foundEdge == false) {
								criticalNodes.remove(caIdx);
								Iterator<Edge> predItr2 = acyclicGraph.inEdges(critical).iterator();
								while (predItr2.hasNext()) {
									Edge e1 = (Edge)predItr2.next();
									Vertex predecessor = (Vertex)acyclicGraph.source(e1);
									
								}
								if (caIdx-above>=0) {
									nextEdges.addAll(nodesEdges.get(caIdx-above));
									nodesEdges.remove(caIdx-above);
								}
								caIdx--;
								predCount--;
							}
							caIdx++;
						}
						if (predCount == criticalNodes.size()) {
							if (below !=0) {
								ArrayList<Edge> tmpEdgeArray;
								while(!nextEdges.isEmpty()) {
									tmpEdgeArray = new ArrayList<Edge>();
									for (int k = nextEdges.size()-1;k>=0;k--) {
										Edge g = (Edge)nextEdges.get(k);
										Vertex v1 = (Vertex)acyclicGraph.target(g);
										if (criticalNodes.contains(v1)) {
											boolean checkSucc = false;
											Iterator<Edge> predItr = acyclicGraph.inEdges(v1).iterator();
											while (predItr.hasNext()) {
												Edge e1 = (Edge)predItr.next();
												Vertex v2 = (Vertex)acyclicGraph.source(e1);
												if (criticalNodes.contains(v2))
													checkSucc = true;
											}
											if (!checkSucc) {
												int si = criticalNodes.indexOf(v1);
												criticalNodes.remove(si);
												if (si-above>=0) {
													tmpEdgeArray.addAll(nodesEdges.get(si-above));
													nodesEdges.remove(si-above);
												}
											}
										}
									}
									nextEdges = tmpEdgeArray;
								}
								break __STOP;
							}
							continue __STOP;
						}
						predCount = criticalNodes.size();
					}
				} while (pass != 2);
				for (Vertex critical : criticalNodes)
					acyclicGraph.setAttribute(critical, "criticalpath", Boolean.TRUE, edit);
				for (ArrayList<Edge> predEdgeArray : nodesEdges) {
					for (Edge edge : predEdgeArray)
						acyclicGraph.setAttribute(edge, "criticalpath", Boolean.TRUE, edit);
				}
			}

			// Only top-level groups are processed here, since makeProjectDataForGroup recurses
			// into nested groups.
			Iterator<Vertex> li2 = groups().iterator();
			while(li2.hasNext()) {
				Vertex tmpVtx = (Vertex)li2.next();
				if (parent(tmpVtx) == null) 
					makeProjectDataForGroup(tmpVtx, edit);
			}           
		}
	}

	/**
	 * Spans a group over its children: the earliest child start date and time and the latest child
	 * end date and time. Child groups are dated first so their values exist. A
	 * GroupRequiredException keeps the bounds found so far.
	 */
	public void makeProjectDataForGroup(Vertex vtx, UndoableEdit edit) {
		FLDate lowBound = null;
		FLDate highBound = null;
		FLTimeInterval lowTime = null;
		FLTimeInterval highTime = null;
		Double shortSpan = null;
		Double longSpan = null;
		try {
			Iterator<Vertex> i = internalAcyclicGraph().children(vtx).iterator();
			while(i.hasNext()) {
				Vertex tmpVtx = (Vertex)i.next();
				if (isGroup(tmpVtx)) {
					makeProjectDataForGroup(tmpVtx, edit);
				}

				// For an entity child, the duration read at the start side is cumulative under
				// END_DATE and mexpred otherwise; other children contribute no duration.
				FLDate d = (FLDate)getStartDate(tmpVtx);
				FLTimeInterval tt = (FLTimeInterval)getStartTime(tmpVtx);
				Double pd;
				if (isEntity(tmpVtx))
					pd = ((getScheduleBasis() == ScheduleBasis.END_DATE)
							? (Double)getAttribute(tmpVtx, "transient:cumulativeduration") 
									: (Double)getAttribute(tmpVtx, "transient:mexpredduration")
					);
				else
					pd = null;
				// Children missing a date or a time are ignored for that bound; on the same date,
				// the earlier time wins.
				if (d != null && tt != null) {
					if (lowBound != null) {
						if (d.isEarlierThanDate(lowBound)) {
							lowBound = d;
							lowTime = tt;
							if (pd != null)
								shortSpan = pd;
						} else if (d.isEqualToDate(lowBound) && tt.isEarlierThan(lowTime)) {
							lowTime = tt;
							if (pd != null)
								shortSpan = pd;
						} else if (shortSpan ==null || pd != null && pd<shortSpan) {
							shortSpan = pd;
						}
					} else {
						lowBound = d;
						lowTime = tt;
						shortSpan = pd;
					}
				}

				// The end side reads the opposite duration attribute from the start side and keeps
				// the latest date and time.
				d = (FLDate)getEndDate(tmpVtx);
				tt = (FLTimeInterval)getEndTime(tmpVtx);
				if (isEntity(tmpVtx))
					pd = ((getScheduleBasis() == ScheduleBasis.END_DATE)
							? (Double)getAttribute(tmpVtx, "transient:mexpredduration")
									: (Double)getAttribute(tmpVtx, "transient:cumulativeduration"));
				else
					pd = null;
				if (d != null && tt != null) {
					if (highBound != null) {
						if (d.isLaterThanDate(highBound)) {
							highBound = d;
							highTime = tt;
							if (pd != null)
								longSpan = pd;
						} else if (d.isEqualToDate(highBound) && tt.isLaterThan(highTime)) {
							highTime = tt;
							if (pd != null)
								longSpan = pd;
						} else if (shortSpan ==null || pd != null && (longSpan ==null || pd>longSpan))
							longSpan = pd;
					} else {
						highBound = d;
						highTime = tt;
						longSpan = pd;
					}
				}
			}
		} catch(GroupRequiredException gre) {
		}
		setStartDate(vtx, lowBound, edit);
		setEndDate(vtx, highBound, edit);
		setStartTime(vtx, lowTime, edit);
		setEndTime(vtx, highTime, edit);
		// The actual duration is the difference of the two tracked values, 0 when either is
		// missing. In forward mode, 12 at the latest end and 4 at the earliest start give 8.
		Double aprd = Double.valueOf(0);
		if (shortSpan != null && longSpan != null)
			aprd = (getScheduleBasis() == ScheduleBasis.END_DATE ? Double.valueOf(shortSpan.doubleValue() - longSpan.doubleValue())
					: Double.valueOf(longSpan.doubleValue() - shortSpan.doubleValue()));
		setActualDuration(vtx, aprd, edit);
	}

	/**
	 * Collapses a junctor to one point: start and end both become the latest end among the
	 * in-adjacent entities the forward scheduler finds. Dates are compared first, then end-time
	 * seconds on equal dates.
	 */
	public void makeProjectDataForJunctor(Vertex vtx, UndoableEdit edit) {
		Vector<Vertex> va = new Vector<Vertex>();
		// Starts from FLDate.distantPast(), so with no usable entity the junctor gets that date
		// and null times.
		FLDate highBound = FLDate.distantPast();
		FLTimeInterval highTime = null;
		int highSecs = 0;
		AbstractGraph acyclicGraph = internalAcyclicGraph();
		Iterator<Vertex> i = _forwardScheduler.appendInAdjacentEntities(acyclicGraph, vtx, va).iterator();
		while(i.hasNext()) {
			Vertex tmpVtx = (Vertex)i.next();
			FLDate d = (FLDate)getEndDate(tmpVtx);
			FLTimeInterval tt = (FLTimeInterval)getEndTime(tmpVtx);
			// Entities without an end time are skipped entirely.
			if (tt == null) {
				continue;
			}
			int secs = tt.toSeconds();
			// On equal dates the larger seconds value wins: end times of 36000 and 50400 seconds
			// on one day pick 50400.
			if (highBound.isEarlierThanDate(d)) {
				highBound = d;
				highSecs = secs;
				highTime = tt;
			} else if (highBound.equals(d) && highSecs < secs) {
				highSecs = secs;
				highTime = tt;
			}
		}
		setStartDate(vtx, highBound, edit);
		setStartTime(vtx, highTime, edit);
		setEndDate(vtx, highBound, edit);
		setEndTime(vtx, highTime, edit);
	}
	
	/**
	 * Ascending by RANK_COUNT, with missing ranks read as 0; used to sort the start ordering.
	 */
	private PredCountVertexComparator predCountVertexComparator = new PredCountVertexComparator();
	private class PredCountVertexComparator implements Comparator<Vertex> {
		public int compare(Vertex v1, Vertex v2) {			
			Object obj1 = getAttribute(v1, RANK_COUNT);
			Object obj2 = getAttribute(v2, RANK_COUNT);
			return (obj1 != null ? ((Integer)obj1).intValue() : 0)-(obj2 != null ? ((Integer)obj2).intValue() : 0);
		}
	}

	/**
	 * Descending by RANK_COUNT, with missing ranks read as 0; used to sort the end ordering.
	 */
	private SuccCountVertexComparator succCountVertexComparator = new SuccCountVertexComparator();
	private class SuccCountVertexComparator implements Comparator<Vertex> {
		public int compare(Vertex v1, Vertex v2) {
			Object obj1 = getAttribute(v1, RANK_COUNT);
			Object obj2 = getAttribute(v2, RANK_COUNT);
			return (obj2 != null ? ((Integer)obj2).intValue() : 0)-(obj1 != null ? ((Integer)obj1).intValue() : 0);
		}
	}

	//
	// fields...
	//

	private Scheduler.GraphElementFilter _schedulerFilter = new Scheduler.GraphElementFilter() {
		// Both schedulers schedule only entity vertices; junctors get their dates from
		// makeProjectDataForJunctor instead.
		public boolean canSchedule(GraphElement g) {
			return (g instanceof Vertex && isEntity((Vertex)g));
		}
	};

	private Scheduler.GraphElementFilter _driftFilter = new Scheduler.GraphElementFilter() {
		// The drift checks also include junctors, so a junctor can be recorded in
		// rejectedPredecessors.
		public boolean canSchedule(GraphElement g) {
			return (g instanceof Vertex && (isEntity((Vertex)g) || isJunctor((Vertex)g)));
		}
	};

	/**
	 * One instance of each scheduler is kept per graph and reused, with setup called at the start
	 * of each scheduling run in operate.
	 */
	private BasicForwardScheduler _forwardScheduler = new BasicForwardScheduler(_schedulerFilter);
	private BasicReverseScheduler _reverseScheduler = new BasicReverseScheduler(_schedulerFilter);
	/**
	 * Transient attribute key for the ranks the two ordering methods compute and the comparators
	 * read.
	 */
	private String RANK_COUNT = "transient:rank_count";
}
