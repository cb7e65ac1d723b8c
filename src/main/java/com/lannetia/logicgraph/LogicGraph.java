/*
 * Wraps a general graph as a logic graph of entities, junctors and groups, keeping each element's
 * kind, title, notes, operators and flags as undoable attributes on the wrapped graph. An edge
 * that would close a cycle is kept but flagged as a back edge. A filtered view that hides back
 * edges supplies the topological order used by operate, note numbering and type ID assignment.
 * Mutators such as addEntity, connect and removeVertex group their steps into a named compound
 * edit when the caller passes an edit, and add touched EIDs to an optional set; removing or moving
 * edges also deletes junctors left without both a non-back input and a non-back output. The class
 * also reads and writes itself as XML, duplicates subgraphs from another logic graph, and sorts
 * vertices by titles that start with dotted numbers.
 */
package com.lannetia.logicgraph;

import com.lorrerel.AbstractImmutableIterator;
import com.lorrerel.Attributes;
import com.lorrerel.CDATAElement;
import com.lorrerel.CollectionUtils;
import com.lorrerel.Iteration;
import com.lorrerel.NamedCompoundEdit;
import com.lorrerel.ObjectFilter;
import com.lorrerel.ObjectUtils;
import com.lorrerel.StringUtils;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.FilterEdgesAdaptor;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.GraphAlgorithm;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupCycleException;
import com.lorrerel.graph.GroupNotAllowedException;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.RHTMLEditorKit;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementOutput;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.Operator;
import com.lannetia.logicgraph.operator.OperatorFamily;

import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogicGraph implements XMLElementOutput {
	private static final String TYPE						= "type";
	public static final String TYPE_ENTITY					= "entity";
	private static final String TYPE_JUNCTOR				= "junctor";
	private static final String TITLE						= "title";
	public static final String SYMBOL						= "symbol";
	private static final String NOTE						= "note";
	private static final String NOTE_HTML					= "noteHTML";
	private static final String WEIGHT_VISIBLE				= "weightVisible";
	private static final String USER_DEFINED_ATTRIBUTES_VISIBLE = "userDefinedAttrsVisible";
	private static final String DOC_USER_DEFINED_ATTRIBUTES_VISIBLE = "docUserDefinedAttrsVisible";
	private static final String NOTE_VISIBLE				= "noteVisible";
	private static final String NOTE_NUMBER					= "noteNumber";
	private static final String FORWARD_OPERATOR			= "forwardOperator";
	private static final String REVERSE_OPERATOR			= "reverseOperator";
	private static final String ENTITY_CLASS				= "entityClass";
	private static final String COLOR						= "color";
	private static final String TYPE_ID						= "typeid";
	public static final String BACK_EDGE					= "backEdge";
	
	public static final String ORDER						= "transient:order";

	public static final boolean STYLED_TOOLTIPS				= true;
	public static final String TRANSIENT_NOTE_TOOLTIP		= "transient:noteTooltip";

	/**
	 * Keys of the two filled result maps that graphComplexity returns; the tree result is a map
	 * with neither key.
	 */
	public static final String GROUP_NOT_TREE_KEY			= "GroupNotTree";
	public static final String GRAPH_NOT_TREE_KEY			= "GraphNotTree";

	/**
	 * Holds every vertex, edge, group and attribute; acyclicGraph is built over it in
	 * setupAcyclicGraph, so it must be assigned before that call.
	 */
	private Graph graph;
	private AbstractGraph acyclicGraph;
	private OperatorFamily operatorFamily;
	/**
	 * Last type ID handed out; getNextEntityID pre-increments it, so the first ID is 1 and 0 is
	 * left to mean no ID, which is also what getTypeID returns when the attribute is absent.
	 */
	private int nextEntityID = 0;
	/**
	 * When true, addEntity and duplicateSubgraph give each new entity a fresh type ID;
	 * addTypeIDIfNeeded switches it on, fixupTypeID does so when a loaded graph already carries
	 * IDs, and undoing NextEntityIDEdit switches it off.
	 */
	private boolean shouldAddEntityID = false;
	/**
	 * Shared static results for graphComplexity: this map is left empty and the other two get one
	 * TRUE entry each in the static block below, and callers receive these same instances on every
	 * call.
	 */
	private static HashMap<String, Object> _graphIsTree = new HashMap<String, Object>();
	private static HashMap<String, Object> _graphIsTreeButGroupIsNot = new HashMap<String, Object>();
	private static HashMap<String, Object> _graphIsNotTree;
	
	/**
	 * Builds the view without back edges: the filter returns the edge unchanged unless isBackEdge
	 * flags it, in which case it returns null so the adaptor leaves that edge out.
	 */
	private void setupAcyclicGraph() {
		ObjectFilter<Edge> o = new ObjectFilter<Edge>() {
			public Edge filter(Edge edge) {
				return isBackEdge(edge) ? null : edge;
			}
		};
		acyclicGraph = new FilterEdgesAdaptor(graph, o);
	}
	
	/**
	 * Starts from an empty graph; the acyclic view is set up only after graph is assigned because
	 * the adaptor is built over it.
	 */
	public LogicGraph(OperatorFamily operatorFamily) {
		graph = new Graph();
		this.operatorFamily = operatorFamily;
		
		setupAcyclicGraph();
	}
	
	public AbstractGraph internalGraph() {
		return graph;
	}
	
	public AbstractGraph internalAcyclicGraph() {
		return acyclicGraph;
	}
	
	public com.lannetia.logicgraph.operator.OperatorFamily operatorFamily() {
		return operatorFamily;
	}
		
	/**
	 * Back edges are left out so that a topological order exists even when flagged edges close
	 * cycles; operate, renumberNotes and the type ID numbering all walk this order.
	 */
	public LinkedList<Vertex> orderedVertices() {
		return GraphAlgorithm.topologicalSort(acyclicGraph);
	}
	
	public LinkedList<Vertex> reverseOrderedVertices() {
		return GraphAlgorithm.reverseTopologicalSort(acyclicGraph);
	}
	
	public LinkedList<Vertex> orderedGroups() {
		return graph.orderedGroups();
	}
	
	static {
		_graphIsTreeButGroupIsNot.put(GROUP_NOT_TREE_KEY, Boolean.TRUE);
		_graphIsNotTree = new HashMap<String, Object>();
		_graphIsNotTree.put(GRAPH_NOT_TREE_KEY, Boolean.TRUE);
	}

	/**
	 * Returns the not-tree map as soon as any non-group vertex has more than one non-back out-edge
	 * (when outward is true) or more than one non-back in-edge (when it is false); && binds
	 * tighter than ||, so each side tests only its own direction. Otherwise groups are scanned for
	 * edges crossing their boundary, and the empty tree map is returned when no group fails.
	 */
	public HashMap<String, Object> graphComplexity(boolean outward) {
		for (Vertex v : vertices()) {
			if (!isGroup(v)) {
				if ((outward && outDegree(v, true) > 1) || !outward && inDegree(v, true) > 1) {
					return _graphIsNotTree;
				}
			}
		}
		// A GroupRequiredException from children or vertexDescendsFromGroup ends the scan, and the
		// method then reports a tree.
		try {
			for (Vertex g : groups()) {
				// Reset for each group, so crossings are counted per group: the second in-edge or
				// out-edge of a child whose other end lies outside the group returns the
				// group-not-tree map. Example: one edge in from outside plus one edge out to
				// outside is two crossings and is reported.
				boolean groupCycle = false;
				for (Vertex v : children(g)) {
					for (Edge e : inEdges(v)) {
						Vertex root = source(e);
						if (!vertexDescendsFromGroup(root, g)) {
							if (groupCycle) {
								return _graphIsTreeButGroupIsNot;
							}
							groupCycle = true;
						}
					}
					for (Edge e : outEdges(v)) {
						Vertex leaf = target(e);
						if (!vertexDescendsFromGroup(leaf, g)) {
							if (groupCycle) {
								return _graphIsTreeButGroupIsNot;
							}
							groupCycle = true;
						}
					}
				}
			}
		} catch (GroupRequiredException e) {
		}
		return _graphIsTree;
	}

	/**
	 * Prints kind and remapped EID without a newline; a vertex matching none of the three kinds
	 * prints null as its kind.
	 */
	private void printVertex(Vertex v, Graph.EIDRemap eidRemap) {
		String type = null;
		if (isGroup(v)) {
			type = "group";
		} else if (isEntity(v)) {
			type = TYPE_ENTITY;
		} else if (isJunctor(v)) {
			type = "junctor";
		}
		System.out.print(type + " [" + eidRemap.remap(v.eid()).value() + "]");
	}
	
	/**
	 * Walks the topological order and lists each vertex's out-edges from the full graph, so back
	 * edges are printed too, with every EID passed through eidRemap.
	 */
	public void printOrderedGraph(Graph.EIDRemap eidRemap) {
		/* for debugging */
		for (Vertex v : orderedVertices()) {
			printVertex(v, eidRemap);
			System.out.println();
			for (Edge e : outEdges(v)) {
				System.out.print("     edge [" + eidRemap.remap(e.eid()).value() + "] -> ");
				printVertex(target(e), eidRemap);
				System.out.println();
			}
		}
	}
	
	public void printOrderedGraph() {
		printOrderedGraph(Graph.neutralRemap);
	}

	public void beginOverlay() throws OverlayException {
		graph.beginOverlay();
	}

	public void rollbackOverlay() throws OverlayException {
		graph.rollbackOverlay();
	}

	public void commitOverlay(UndoableEdit edit) throws OverlayException {
		graph.commitOverlay(edit);
	}

	public boolean hasOverlay() {
		return graph.hasOverlay();
	}

	public void requireOverlay() throws OverlayException {
		graph.requireOverlay();
	}
	
	public Map attributes() {
		return graph.attributes();
	}

	public Object getAttribute(String attr) {
		return graph.getAttribute(attr);
	}

	public void setAttribute(String attr, Object value, UndoableEdit edit) {
		graph.setAttribute(attr, value, edit);
	}
	
	public void setAttributes(Attributes attributes, UndoableEdit edit) {
		graph.setAttributes(attributes, edit);
	}
	
	public Map<String, Object> attributes(GraphElement element) {
		return graph.attributes(element);
	}

	public Object getAttribute(GraphElement element, String attr) {
		return graph.getAttribute(element, attr);
	}
	
	public void setAttribute(GraphElement element, String attr, Object value, UndoableEdit edit) {
		graph.setAttribute(element, attr, value, edit);
	}
	
	public void setAttributes(GraphElement element, Attributes attributes, UndoableEdit edit) {
		graph.setAttributes(element, attributes, edit);
	}

	public void clear(UndoableEdit edit) {
		graph.clear(edit);
	}
	
	/**
	 * Adds an entity with a unique title, an optional type ID, the operator family's default
	 * attributes and operators, then the entity class and last the caller's attributes, so attr
	 * can override anything set before it.
	 */
	public Vertex addEntity(EntityClass ec, Set<EID> eids, Attributes attr, UndoableEdit edit) {
		// The sub-steps are grouped into one named compound edit only when the caller records
		// undo; with a null edit, compound stays null and every setter receives null.
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Add Entity");
		}
		Vertex entity = graph.addVertex(compound);
		// The type is set before the title is generated; the new vertex has no title yet, so it
		// cannot match the name being searched for.
		setType(entity, TYPE_ENTITY, compound);
		String title = generateUniqueEntityTitle();
		setTitle(entity, title, compound);
		if (shouldAddEntityID) {
			setTypeID(entity, getNextEntityID(), compound);
		}
		setAttributes(entity, operatorFamily.entityAttributes(), compound);
		setForwardOperator(entity, operatorFamily.forwardEntityOperator(), compound);
		setReverseOperator(entity, operatorFamily.reverseEntityOperator(), compound);
		
		if (ec != null) {
			setEntityClass(entity, ec, compound);
		}
		
		if (attr != null) {
			setAttributes(entity, attr, compound);
		}
		
		// end must be called before the compound is added, because a Swing CompoundEdit that is
		// still in progress reports that it cannot be undone.
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		// eids may be null when the caller does not track changed elements.
		if (eids != null) {
			eids.add(entity.eid());
		}
		
		return entity;
	}
	
	/**
	 * Same pattern as addEntity, but a junctor gets no title, type ID or entity class, only the
	 * junctor defaults from the operator family.
	 */
	public Vertex addJunctor(Set<EID> eids, UndoableEdit edit) {
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Add Junctor");
		}
		Vertex junctor = graph.addVertex(compound);
		setType(junctor, TYPE_JUNCTOR, compound);
		setAttributes(junctor, operatorFamily.junctorAttributes(), compound);
		setForwardOperator(junctor, operatorFamily.forwardJunctorOperator(), compound);
		setReverseOperator(junctor, operatorFamily.reverseJunctorOperator(), compound);

		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		if (eids != null) {
			eids.add(junctor.eid());
		}
		
		return junctor;
	}
	
	/**
	 * Creates a plain vertex and makes it a group; if makeGroup refuses, the stack trace is
	 * printed and the plain vertex is still returned and recorded.
	 */
	public Vertex addGroup(Set<EID> eids, UndoableEdit edit) {
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Add Group");
		}
		Vertex group = graph.addVertex(compound);
		try {
			graph.makeGroup(group, compound);
		} catch (GroupNotAllowedException e) {
			e.printStackTrace();
		}
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		if (eids != null) {
			eids.add(group.eid());
		}
		
		return group;
	}
	
	/**
	 * Disconnects every edge of the vertex, removes a group's children first when removeChildren
	 * is set, and then removes the vertex itself.
	 */
	public void removeVertex(Vertex vertex, boolean removeChildren, Set<EID> eids, UndoableEdit edit) {
		// Returns at once when the vertex is no longer in the graph, which happens when a
		// recursive cleanup or an earlier removal in the same operation has already taken it out.
		if (graph.vertexForEID(vertex.eid()) == null) return;
		
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Remove Vertex");
		}
		
		// disconnecting the edges also removes junctors left without in or out edges
		while (graph.outDegree(vertex) > 0) {
			// Each pass asks for whichever edge remains rather than iterating the edge set, since
			// disconnect removes from that set.
			Edge edge = graph.anyOutEdge(vertex);
			disconnect(edge, eids, compound);
		}
		// In-edges are cleared after out-edges; at the far end of either kind, a junctor left
		// dangling is removed by cleanup along the way.
		while (graph.inDegree(vertex) > 0) {
			Edge edge = graph.anyInEdge(vertex);
			disconnect(edge, eids, compound);
		}
		
		if (isGroup(vertex) && removeChildren) {
			try {
				// Children are copied to a list first because removing each one changes the
				// group's child collection.
				for (Vertex child : CollectionUtils.toArrayList(children(vertex))) {
					removeVertex(child, removeChildren, eids, compound);
				}
			} catch (GroupRequiredException e) {
				e.printStackTrace();
			}
		}
		
		graph.removeVertex(vertex, false, compound);
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		// The vertex's own EID is added last, after the EIDs of its edges, children and any
		// cleaned-up junctors.
		if (eids != null) {
			eids.add(vertex.eid());
		}
	}
	
	/**
	 * Removes an edge and then any junctor at either end that has lost its last non-back input or
	 * output; returns at once if the edge is already gone.
	 */
	public void disconnect(Edge edge, Set<EID> eids, UndoableEdit edit) {
		if (graph.edgeForEID(edge.eid()) == null) return;
		
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Remove Edge");
		}
		// Both ends are read before removeEdge so that cleanup can still be given each of them.
		Vertex targetVertex = graph.target(edge);
		Vertex sourceVertex = graph.source(edge);
		graph.removeEdge(edge, compound);
		
		// garbage collect the vertexes at either end.
		cleanup(targetVertex, eids, compound);
		cleanup(sourceVertex, eids, compound);
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		if (eids != null) {
			eids.add(edge.eid());
		}
	}
	
	protected void cleanup(Vertex vertex, Set<EID> eids, UndoableEdit edit) {
		/*
		 * garbage collect the vertex if it's a junctor without both input and output edges.
		 */
		if (isJunctor(vertex)) {
			// Degrees come from the acyclic view, so a junctor whose only input or only output is
			// a back edge also counts as dangling and is removed.
			if (acyclicGraph.inDegree(vertex) == 0 || acyclicGraph.outDegree(vertex) == 0) {
				removeVertex(vertex, false, eids, edit);
			}
		}			
	}
	
	/**
	 * Dispatches on element kind, passing recurse as removeChildren; any element that is neither a
	 * Vertex nor an Edge is ignored.
	 */
	public void remove(GraphElement element, boolean recurse, Set<EID> eids, UndoableEdit edit) {
		if (element instanceof Vertex) {
			removeVertex((Vertex) element, recurse, eids, edit);
		} else if (element instanceof Edge) {
			disconnect((Edge) element, eids, edit);
		}
	}
	
	/**
	 * Adds an edge carrying the family's default edge attributes. A back edge is flagged and gets
	 * no forward or reverse operator; a normal edge gets the family's edge operators.
	 */
	protected Edge addEdge(Vertex sourceVertex, Vertex targetVertex, boolean backEdge, Set<EID> eids, UndoableEdit edit) {
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Add Edge");
		}
		Edge edge = graph.addEdge(sourceVertex, targetVertex, compound);
		
		if (backEdge) {
			setAttributes(edge, operatorFamily.edgeAttributes(), compound);
			setBackEdge(edge, true, compound);
		} else {
			setAttributes(edge, operatorFamily.edgeAttributes(), compound);
			setForwardOperator(edge, operatorFamily.forwardEdgeOperator(), compound);
			setReverseOperator(edge, operatorFamily.reverseEdgeOperator(), compound);
		}
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		if (eids != null) {
			eids.add(edge.eid());
		}
		
		return edge;
	}
	
	/**
	 * Joins two elements, first splitting an edge endpoint with a new junctor. Groups and back
	 * edges cannot be endpoints, the same element twice is reported as a cycle, and a parallel
	 * edge is refused; an edge that would close a cycle in the acyclic view is not refused but
	 * created as a back edge.
	 */
	public Edge connect(GraphElement element0, GraphElement element1, Set<EID> eids, UndoableEdit edit) throws WouldCreateCycleException, WouldCreateParallelEdgeException, NotConnectableException {
		assertIsConnectable(graph, element0);
		assertIsConnectable(graph, element1);
		
		if (element0 == element1) {
			throw new WouldCreateCycleException();
		}

		if (isBackEdge(element0) || isBackEdge(element1)) {
			throw new NotConnectableException();
		}
		
		// are we attemting to create parallel edges?
		GraphAlgorithm.assertWouldNotCreateParallelEdge(graph, element0, element1);
		
		// does this operation create a cycle in the acyclic graph?
		// if so, note the edge as a back edge, otherwise it's not
		boolean backEdge = GraphAlgorithm.wouldCreateCycle(acyclicGraph, element0, element1);
		
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Connect");
		}

		// Edges are converted to junctors only after every check has passed, so a refused connect
		// leaves no stray junctor behind.
		Vertex vertex0 = prepareForConnect(element0, eids, compound);
		Vertex vertex1 = prepareForConnect(element1, eids, compound);

		Edge edge = addEdge(vertex0, vertex1, backEdge, eids, compound);
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
				
		return edge;
	}
	
	private Vertex prepareForConnect(GraphElement element, Set<EID> eids, UndoableEdit edit) {
		Vertex v;
		if (element instanceof Vertex) {
			v = (Vertex)element;
		} else {
			v = insertJunctor((Edge)element, eids, edit);
		}
		return v;
	}
	
	public boolean isConnectable(GraphElement elt) {
		return isConnectable(graph, elt);
	}
	
	/**
	 * Makes the same checks as connect except for group endpoints; a cycle is not tested because
	 * connect turns such an edge into a back edge instead of failing.
	 */
	public boolean canConnect(GraphElement element0, GraphElement element1) {
		return element0 != element1 && !isBackEdge(element0) && !isBackEdge(element1) && !GraphAlgorithm.wouldCreateParallelEdge(graph, element0, element1);
	}
	
	/**
	 * Only group vertices are unconnectable; every edge and every other vertex passes.
	 */
	private static boolean isConnectable(AbstractGraph g, GraphElement elt) {
		boolean r = true;
		if (elt instanceof Vertex) {
			Vertex vertex = (Vertex)elt;
			r = !g.isGroup(vertex);
		}
		return r;
	}
	
	private static void assertIsConnectable(AbstractGraph g, GraphElement elt) throws NotConnectableException {
		if (!isConnectable(g, elt)) {
			throw new NotConnectableException();
		}
	}

	/**
	 * Keeping the current target is always allowed and attaching an edge to itself never is.
	 * Otherwise a parallel edge from the current source is refused, a non-back edge must also not
	 * close a cycle in the acyclic view, and a back edge may attach anywhere else.
	 */
	public boolean canReconnectTarget(Edge edge, GraphElement target) {
		boolean can = false;
		if (target == graph.target(edge)) {
			can = true;
		} else if (edge == target) {
			/*
			 * do nothing but we don't want to get to the else if tests
			 * in case connecting an edge to itself shows up as a legal 
			 * backedge.
			 */
		} else {
			Vertex source = graph.source(edge);
			
			// parallel edges are right out
			if (!GraphAlgorithm.wouldCreateParallelEdge(graph, source, target)) {
				if (this.isBackEdge(edge)) {
					// if we're currently a back edge, anything goes
					can = true;
				} else {
					// not a back edge so we better not form a cycle
					can = !GraphAlgorithm.wouldCreateCycle(acyclicGraph, source, target);
				}
			}
		}
		return can;
	}
	
	/**
	 * Mirror of canReconnectTarget, with the edge's target held fixed and its source tested.
	 */
	public boolean canReconnectSource(Edge edge, GraphElement source) {
		boolean can = false;
		if (source == graph.source(edge)) {
			can = true;
		} else if (edge == source) {
			/*
			 * do nothing but we don't want to get to the else if tests
			 * in case connecting an edge to itself shows up as a legal 
			 * backedge.
			 */
		} else {
			Vertex target = graph.target(edge);
			
			// parallel edges are right out
			if (!GraphAlgorithm.wouldCreateParallelEdge(graph, source, target)) {
				if (this.isBackEdge(edge)) {
					// if we're currently a back edge, anything goes
					can = true;
				} else {
					// not a back edge so we better not form a cycle
					can = !GraphAlgorithm.wouldCreateCycle(acyclicGraph, source, target);
				}
			}
		}
		return can;
	}

	/**
	 * Moves the edge's target to element, splitting element with a junctor when it is an edge.
	 * Unlike connect, a cycle is refused rather than made into a back edge; a back edge is refused
	 * only when the new target is its own source. EIDs from cleaning up the old target go to
	 * oldEIDs, not eids.
	 */
	public void reconnectTarget(Edge edge, GraphElement element, Set<EID> eids, Set<EID> oldEIDs, UndoableEdit edit) throws WouldCreateCycleException, WouldCreateParallelEdgeException {
		if (edge == element) {
			throw new WouldCreateCycleException();
		}
		
		if (graph.target(edge) == element) {
			// nothing to do
			return;
		}
		
		Vertex sourceVertex = graph.source(edge);
		Vertex oldTargetVertex = graph.target(edge);
		
		// are we attemting to create parallel edges?
		GraphAlgorithm.assertWouldNotCreateParallelEdge(graph, sourceVertex, element);

		if (isBackEdge(edge)) {
			// we allow any attachment as long as the source and
			// target do not overlap.
			if (element == sourceVertex) {
				throw new WouldCreateCycleException();
			}
		} else {
			GraphAlgorithm.assertWouldNotCreateCycle(acyclicGraph, sourceVertex, element);
		}
		
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Reconnect Target");
		}

		// The junctor, if any, is created before moveEdge so the edge has a vertex to attach to;
		// the old target is cleaned up only after the move, once it has lost this edge.
		Vertex newTargetVertex = prepareForConnect(element, eids, compound);
		graph.moveEdge(edge, sourceVertex, newTargetVertex, compound);
		cleanup(oldTargetVertex, oldEIDs, compound);
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
	}
	
	/**
	 * Mirror of reconnectTarget with the target held fixed; here reattaching an edge to itself
	 * throws WouldCreateParallelEdgeException rather than WouldCreateCycleException.
	 */
	public void reconnectSource(Edge edge, GraphElement element, Set<EID> eids, Set<EID> oldEIDs, UndoableEdit edit) throws WouldCreateCycleException, WouldCreateParallelEdgeException {
		if (edge == element) {
			throw new WouldCreateParallelEdgeException();
		}
		
		if (graph.source(edge) == element) {
			// nothing to do
			return;
		}
		
		Vertex oldSourceVertex = graph.source(edge);
		Vertex targetVertex = graph.target(edge);
		
		// are we attemting to create parallel edges?
		GraphAlgorithm.assertWouldNotCreateParallelEdge(graph, element, targetVertex);

		if (isBackEdge(edge)) {
			// we allow any attachment as long as the source and
			// target do not overlap.
			if (element == targetVertex) {
				throw new WouldCreateCycleException();
			}
		} else {
			// not a back edge so we better not form a cycle
			GraphAlgorithm.assertWouldNotCreateCycle(acyclicGraph, element, targetVertex);
		}
		
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Reconnect Source");
		}

		Vertex newSourceVertex = prepareForConnect(element, eids, compound);
		graph.moveEdge(edge, newSourceVertex, targetVertex, compound);
		cleanup(oldSourceVertex, oldEIDs, compound);

		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
	}

	public void addEdgePair(HashSet<EID> pairSet) {
		/*
		 * adds to the set the reverse edges of the edges it contains.
		 */
		
		HashSet<EID> supplementSet = new HashSet<EID>();
		// Reverse edges found go into a separate set and are merged after the loop, since adding
		// to pairSet while iterating it would fail; every EID in pairSet is expected to name an
		// existing edge.
		for (EID eid : pairSet) {
			Edge edge = edgeForEID(eid);
			Vertex source = graph.source(edge);
			Vertex target = graph.target(edge);
			
			// For an edge A→B, an edge B→A not already in the set is looked for among A's edges.
			// Example: with A→B in pairSet and B→A in the graph, B→A's EID is added.
			for (Edge ie : graph.edges(source)) {
				if (!pairSet.contains(ie.eid())) {
					if (graph.target(ie) == source && graph.source(ie) == target) {
						supplementSet.add(ie.eid());
					}
				}
			}
		}
		for (EID eid : supplementSet) {
			pairSet.add(eid);
		}
	}
	
	/**
	 * Checks an edge whose ends have already been changed: its ends must not form a parallel edge
	 * or close a cycle, and a junctor at either end must still have a non-back in-edge and a
	 * non-back out-edge.
	 */
	public void validAlteredEdge(Edge edge) throws WouldCreateCycleException, WouldCreateParallelEdgeException, InvalidJunctorException {
		Vertex sourceVertex = graph.source(edge);
		Vertex targetVertex = graph.target(edge);

		// The edge is taken out briefly so the checks do not find the edge itself as the parallel
		// edge or as part of the cycle; the finally block puts it back even when a check throws.
		boolean edgeWasDisconnected = edge.quickDisconnect();
		try {
			GraphAlgorithm.assertWouldNotCreateParallelEdge(graph, sourceVertex, targetVertex);
			GraphAlgorithm.assertWouldNotCreateCycle(acyclicGraph, sourceVertex, targetVertex);
		} finally {
			edge.quickReconnect(edgeWasDisconnected);
		}
		
		if (isJunctor(sourceVertex)) {
			// no in edges or no out edges.
			if (acyclicGraph.inDegree(sourceVertex) == 0 || acyclicGraph.outDegree(sourceVertex) == 0) {
				throw new InvalidJunctorException();
			}
		}

		if (isJunctor(targetVertex)) {
			// no in edges or no out edges.
			if (acyclicGraph.inDegree(targetVertex) == 0 || acyclicGraph.outDegree(targetVertex) == 0) {
				throw new InvalidJunctorException();
			}
		}
	}
	
	/**
	 * Swaps the ends in place, without any parallel-edge, cycle or back-edge check.
	 */
	public void reverseEdge(Edge edge, UndoableEdit edit) {
		graph.moveEdge(edge, graph.target(edge), graph.source(edge), edit);
	}
	
	/**
	 * Exchanges the places of two vertices: each takes over the other's edges and group children,
	 * and their parents are exchanged.
	 */
	public void swapVertices(Vertex v0, Vertex v1, UndoableEdit edit) {
		// Edge lists are snapshotted before any move, because moving edges changes the live in and
		// out collections.
		ArrayList<Edge> inEdgesV0 = new ArrayList<Edge>();

		for (Edge edge : graph.inEdges(v0)) {
			inEdgesV0.add(edge);
		}

		ArrayList<Edge> inEdgesV1 = new ArrayList<Edge>();
		for (Edge edge : graph.inEdges(v1)) {
			inEdgesV1.add(edge);
		}

		ArrayList<Edge> outEdgesV0 = new ArrayList<Edge>();
		for (Edge edge : graph.outEdges(v0)) {
			outEdgesV0.add(edge);
		}

		ArrayList<Edge> outEdgesV1 = new ArrayList<Edge>();
		for (Edge edge : graph.outEdges(v1)) {
			outEdgesV1.add(edge);
		}

		Vertex opV0 = graph.parent(v0);
		Vertex opV1 = graph.parent(v1);
		
		ArrayList<Vertex> cV0 = null;
		ArrayList<Vertex> cV1 = null;
		
		// Children are copied only when both vertices are groups; each list skips the other
		// vertex, so a group that contains the other is never set as its own parent.
		if (isGroup(v0) && isGroup(v1)) {
			try {
				cV0 = new ArrayList<Vertex>();
				for (Vertex child : graph.children(v0)) {
					if (child == v1) continue;
					cV0.add(child);
				}
				cV1 = new ArrayList<Vertex>();
				for (Vertex child : graph.children(v1)) {
					if (child == v0) continue;
					cV1.add(child);
				}
			} catch (GroupRequiredException e) {
				// this shouldn't throw...
			}
		}
		
		// first move the edges...
		for (Edge edge : inEdgesV0) {
			// An edge v0→v1 is in inEdgesV1 and outEdgesV0: the in-edge passes turn it into v0→v0,
			// and the out-edge pass into v1→v0, so edges between the two end up reversed.
			graph.moveEdge(edge, graph.source(edge), v1, edit);
		}
		
		for (Edge edge : inEdgesV1) {
			graph.moveEdge(edge, graph.source(edge), v0, edit);
		}
		
		for (Edge edge : outEdgesV0) {
			graph.moveEdge(edge, v1, graph.target(edge), edit);
		}
		
		for (Edge edge : outEdgesV1) {
			graph.moveEdge(edge, v0, graph.target(edge), edit);
		}

		// then un-parent everything
		if (opV0 != opV1) {
			setParentNothrow(v0, null, edit);
			setParentNothrow(v1, null, edit);
		}

		if (cV0 != null) for (Vertex child : cV0) {
			setParentNothrow(child, null, edit);
		}
		if (cV1 != null) for (Vertex child : cV1) {
			setParentNothrow(child, null, edit);
		}
		
		// parent children to their new parent
		if (cV0 != null) for (Vertex child : cV0) {
			setParentNothrow(child, v1, edit);
		}
		if (cV1 != null) for (Vertex child : cV1) {
			setParentNothrow(child, v0, edit);
		}

		// setup new parents.
		if (opV0 == v1) {
			setParentNothrow(v1, v0, edit);
			setParentNothrow(v0, opV1, edit);
		} else if (opV1 == v0) {
			setParentNothrow(v0, v1, edit);
			setParentNothrow(v1, opV0, edit);
		} else if (opV0 != opV1) {
			setParentNothrow(v0, opV1, edit);
			setParentNothrow(v1, opV0, edit);
		}
	}
	
	/**
	 * Swaps the source and target of two edges. 
	 */
	public void swapEdges(Edge e0, Edge e1, UndoableEdit edit) {
		Vertex source0 = graph.source(e0), target0 = graph.target(e0);
		Vertex source1 = graph.source(e1), target1 = graph.target(e1);
		
		graph.moveEdge(e0, source1, target1, edit);
		graph.moveEdge(e1, source0, target0, edit);
	}
	
	/**
	 * Reparents, and on a group cycle or a missing group only prints the stack trace, so the
	 * caller carries on as if the call had succeeded.
	 */
	private void setParentNothrow(Vertex vertex, Vertex parent, UndoableEdit edit) {
		try {
			setParent(vertex, parent, edit);
		} catch (GroupCycleException e) {
			e.printStackTrace();
		} catch (GroupRequiredException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits edge e with a new junctor. The junctor is first put under the parent of e's target,
	 * but insertVertex then reparents it under the parent of e's source, and that parent is the
	 * one that remains.
	 */
	public Vertex insertJunctor(Edge e, Set<EID> eids, UndoableEdit edit) {
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Insert Junctor");
		}

		Vertex junctor = addJunctor(eids, compound);
		setParentNothrow(junctor, parent(target(e)), compound);
		insertVertex(junctor, e, eids, compound);
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		return junctor;
	}
	
	/**
	 * Same as insertJunctor, but with a new entity built by addEntity from ec and attr.
	 */
	public Vertex insertEntity(EntityClass ec, Edge e, Set<EID> eids, Attributes attr, UndoableEdit edit) {
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Insert Entity");
		}
					
		Vertex vertex = addEntity(ec, eids, attr, compound);
		setParentNothrow(vertex, parent(target(e)), compound);
		insertVertex(vertex, e, eids, compound);
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
		
		return vertex;
	}
	
	/**
	 * Splits e at vertex: a new normal edge vertex→target is added, then e itself is moved to run
	 * source→vertex. Example: A→B with new vertex V becomes A→V, which is still e, plus a new V→B
	 * with the family's default edge operators.
	 */
	private void insertVertex(Vertex vertex, Edge e, Set<EID> eids, UndoableEdit edit) {
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Insert Vertex");
		}

		Vertex source = graph.source(e);
		Vertex target = graph.target(e);
				
		setParentNothrow(vertex, parent(source), compound);
		
		// The new edge is added before e is moved.
		addEdge(vertex, target, false, eids, compound);
		
		graph.moveEdge(e, source, vertex, compound);
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}
	}
	
	/**
	 * Runs two passes over the topological order of the acyclic view. Forward, it applies each
	 * vertex's forward operator and then those of its out-edges; backward, from the last vertex,
	 * each vertex's reverse operator and then those of its in-edges. Elements without an operator
	 * are skipped, and back edges never take part.
	 */
	public void operate(UndoableEdit edit) {
		ListIterator<Vertex> vertices = orderedVertices().listIterator();
		
		while (vertices.hasNext()) {
			Vertex vertex = vertices.next();
			
			Operator operator = getForwardOperator(vertex);
			if (operator != null) {
				operator.operate(acyclicGraph, vertex, edit);
			}
			
			for (Edge edge : acyclicGraph.outEdges(vertex)) {
				operator = getForwardOperator(edge);
				if (operator != null) {
					operator.operate(acyclicGraph, edge, edit);
				}
			}			
		}

		// The forward loop leaves the iterator past the last vertex, so stepping back visits the
		// same list in reverse order.
		while (vertices.hasPrevious()) {
			Vertex vertex = vertices.previous();
			
			Operator operator = getReverseOperator(vertex);
			if (operator != null) {
				operator.operate(acyclicGraph, vertex, edit);
			}
			
			for (Edge edge : acyclicGraph.inEdges(vertex)) {
				operator = getReverseOperator(edge);
				if (operator != null) {
					operator.operate(acyclicGraph, edge, edit);
				}
			}
		}
	}
	
	public Vertex vertexForEID(EID vertexEID) {
		return graph.vertexForEID(vertexEID);
	}
	
	public Edge edgeForEID(EID edgeEID) {
		return graph.edgeForEID(edgeEID);
	}
	
	public Vertex groupForEID(EID groupEID) {
		return graph.groupForEID(groupEID);
	}

	/**
	 * Returns null both for an unknown EID and for a vertex of another kind; junctorForEID works
	 * the same way.
	 */
	public Vertex entityForEID(EID entityEID) {
		Vertex vertex = vertexForEID(entityEID);
		if (vertex == null) return null;
		return isEntity(vertex) ? vertex : null;
	}
	
	public Vertex junctorForEID(EID junctorEID) {
		Vertex vertex = vertexForEID(junctorEID);
		if (vertex == null) return null;
		return isJunctor(vertex) ? vertex : null;
	}
	
	public GraphElement elementForEID(EID eid) {
		return graph.elementForEID(eid);
	}
	
	public Edge anyInEdge(Vertex vertex) {
		return graph.anyInEdge(vertex);
	}
	
	public Edge anyOutEdge(Vertex vertex) {
		return graph.anyOutEdge(vertex);
	}
	
	public Edge outEdgeForEID(Vertex vertex, EID eid) {
		return graph.outEdgeForEID(vertex, eid);
	}
	
	public Edge inEdgeForEID(Vertex vertex, EID eid) {
		return graph.inEdgeForEID(vertex, eid);
	}
	
	/**
	 * This reads the acyclic view when excludeBackEdges is true, otherwise the full graph.
	 */
	public Edge anyInEdge(Vertex vertex, boolean excludeBackEdges) {
		return excludeBackEdges ? acyclicGraph.anyInEdge(vertex) : graph.anyInEdge(vertex);
	}
	
	/**
	 * This reads the acyclic view when excludeBackEdges is true, otherwise the full graph.
	 */
	public Edge anyOutEdge(Vertex vertex, boolean excludeBackEdges) {
		return excludeBackEdges ? acyclicGraph.anyOutEdge(vertex) : graph.anyOutEdge(vertex);
	}
	
	public Vertex source(Edge edge) {
		return graph.source(edge);
	}
	
	public Vertex target(Edge edge) {
		return graph.target(edge);
	}
	
	public Vertex source(Edge edge, boolean excludeBackEdges) {
		return excludeBackEdges ? acyclicGraph.source(edge) : graph.source(edge); 
	}
	
	public Vertex target(Edge edge, boolean excludeBackEdges) {
		return excludeBackEdges ? acyclicGraph.target(edge) : graph.target(edge);
	}
	
	/**
	 * Counts flagged in-edges in the full graph; inDegree subtracts this count when back edges are
	 * excluded.
	 */
	public int inBackEdgeDegree(Vertex vertex) {
		int degree = 0;
		for (Edge edge : inEdges(vertex)) {
			if (isBackEdge(edge)) degree++;
		} 
		return degree;
	}
	
	public int outBackEdgeDegree(Vertex vertex) {
		int degree = 0;
		for (Edge edge : outEdges(vertex)) {
			if (isBackEdge(edge)) degree++;
		} 
		return degree;
	}
	
	/**
	 * Example: three in-edges, one of them a back edge, give 3 with excludeBackEdges false and 2
	 * with it true.
	 */
	public int inDegree(Vertex vertex, boolean excludeBackEdges) {
		int degree = graph.inDegree(vertex);
		if (excludeBackEdges) degree -= inBackEdgeDegree(vertex);
		return degree;
	}
	
	public int outDegree(Vertex vertex, boolean excludeBackEdges) {
		int degree = graph.outDegree(vertex);
		if (excludeBackEdges) degree -= outBackEdgeDegree(vertex);
		return degree;
	}
	
	public int degree(Vertex vertex, boolean excludeBackEdges) {
		return inDegree(vertex, excludeBackEdges) + outDegree(vertex, excludeBackEdges);
	}
	
	public Graph groupTree() {
		return graph.groupTree();
	}
	
	public boolean isGroup(Vertex vertex) {
		return graph.isGroup(vertex);
	}
	
	public Vertex parent(Vertex vertex) {
		return graph.parent(vertex);
	}
	
	public Collection<Vertex> ancestry(Vertex vertex) {
		return graph.ancestry(vertex);
	}
	
	public Vertex leastCommonParent(Vertex vertex0, Vertex vertex1) {
		return graph.leastCommonParent(vertex0, vertex1);
	}
	
	public boolean vertexDescendsFromGroup(Vertex vertex, Vertex group) throws GroupRequiredException {
		return graph.vertexDescendsFromGroup(vertex, group);
	}
	
	public boolean canSetParent(Vertex vertex, Vertex newParent) {
		return graph.canSetParent(vertex, newParent);
	}
	
	public void setParent(Vertex vertex, Vertex parent, UndoableEdit edit) throws GroupCycleException, GroupRequiredException {
		graph.setParent(vertex, parent, edit);
	}
	
	public int childCount(Vertex vertex) throws GroupRequiredException {
		return graph.childCount(vertex);
	}
	
	public Vertex leastCommonParent(Set<Vertex> vertexes) {
		return graph.leastCommonParent(vertexes);
	}
	
	
	public boolean isGroupCollapsed(Vertex vertex) throws GroupRequiredException {
		return graph.isGroupCollapsed(vertex);
	}

	public void setGroupCollapsed(Vertex group, boolean collapsed, boolean alsoChildren, UndoableEdit edit) throws GroupRequiredException {
		graph.setGroupCollapsed(group, collapsed, alsoChildren, edit);
	}

	public Vertex greatestCollapsedAncestorGroup(Vertex vertex) {
		return graph.greatestCollapsedAncestorGroup(vertex);
	}
	
	public Vertex collapseProxy(Vertex vertex) {
		return graph.collapseProxy(vertex);
	}

	public boolean isHiddenInCollapse(Vertex vertex) {
		return graph.isHiddenInCollapse(vertex);
	}
	
	public boolean isHiddenInCollapse(Edge edge) {
		return graph.isHiddenInCollapse(edge);
	}
	
	/**
	 * Any element that is not a Vertex is cast to Edge.
	 */
	public boolean isHiddenInCollapse(GraphElement element) {
		boolean rc;
		if (element instanceof Vertex) {
			rc = isHiddenInCollapse((Vertex) element);
		} else {
			rc = isHiddenInCollapse((Edge) element);
		}
		return rc;
	}

	public Iterable<Vertex> vertices() {
		return graph.vertices();
	}
	
	public Iterable<Edge> edges() {
		return graph.edges();
	}
	
	public Iterable<Vertex> groups() {
		return graph.groups();
	}
	
	public Iterable<GraphElement> elements() {
		return graph.elements();
	}
	
	public Iterable<Edge> outEdges(Vertex vertex) {
		return graph.outEdges(vertex);
	}
	
	public Iterable<Edge> inEdges(Vertex vertex) {
		return graph.inEdges(vertex);
	}
	
	public Iterable<Vertex> outAdjacents(Vertex vertex) {
		return graph.outAdjacents(vertex);
	}
	
	public Iterable<Vertex> inAdjacents(Vertex vertex) {
		return graph.inAdjacents(vertex);
	}
	
	public Iterable<Vertex> children(Vertex group) throws GroupRequiredException {
		return graph.children(group);
	}
	
	/**
	 * Both are lazy filters over vertices(), testing each vertex's kind as the iteration reaches
	 * it.
	 */
	public Iterable<Vertex> junctors() {
		return new Iteration<Vertex>(new JunctorsIterator());
	}
	
	public Iterable<Vertex> entities() {
		return new Iteration<Vertex>(new EntitiesIterator());
	}

/*************************************************************************/

/**
 * 
 * ACYCLIC GRAPH FILTERS
 * 
 */
	public Iterable<Edge> edges(boolean excludeBackEdges) {
		return excludeBackEdges ? acyclicGraph.edges() : graph.edges();
	}

	public Iterable<Vertex> children(Vertex group, boolean excludeBackEdges) throws GroupRequiredException {
		return excludeBackEdges ? acyclicGraph.children(group) : graph.children(group);
	}

	public Iterable<Edge> outEdges(Vertex vertex, boolean excludeBackEdges) {
		return excludeBackEdges ? acyclicGraph.outEdges(vertex) : graph.outEdges(vertex);
	}
	
	public Iterable<Edge> inEdges(Vertex vertex, boolean excludeBackEdges) {
		return excludeBackEdges ? acyclicGraph.inEdges(vertex) : graph.inEdges(vertex);
	}
	

/*************************************************************************/

	
	public String getType(Vertex vertex) {
		return (String)graph.getAttribute(vertex, TYPE);
	}
	
	/**
	 * Kind is set only by addEntity and addJunctor, and by copied attributes in duplicateSubgraph;
	 * addGroup sets none.
	 */
	private void setType(Vertex vertex, String type, UndoableEdit edit) {
		graph.setAttribute(vertex, TYPE, type, edit);
	}
	
	/**
	 * A vertex with no type, such as one made by addGroup, is neither an entity nor a junctor.
	 */
	public boolean isEntity(Vertex vertex) {
		String type = getType(vertex);
		return type == null ? false : type.equals(TYPE_ENTITY);
	}
	
	public boolean isJunctor(Vertex vertex) {
		String type = getType(vertex);
		return type == null ? false : type.equals(TYPE_JUNCTOR);
	}
	
	public String getTitle(Vertex vertex) {
		return (String)graph.getAttribute(vertex, TITLE);
	}
	
	/**
	 * Titles are stored trimmed; null clears the title.
	 */
	public void setTitle(Vertex vertex, String title, UndoableEdit edit) {
		if (title != null) title = title.trim();
		graph.setAttribute(vertex, TITLE, title, edit);
	}
	
	/**
	 * The symbol passes through Symbol's inherit conversions on both get and set, so what is
	 * stored can differ from what callers pass in and get back.
	 */
	public Symbol getSymbol(Vertex vertex) {
		return Symbol.inheritSymbolFromNull((Symbol)graph.getAttribute(vertex, SYMBOL));
	}
	
	public void setSymbol(Vertex vertex, Symbol symbol, UndoableEdit edit) {
		graph.setAttribute(vertex, SYMBOL, Symbol.inheritSymbolToNull(symbol), edit);
	}

	public ColorRGB getColor(Vertex vertex) {
		return (ColorRGB)graph.getAttribute(vertex, COLOR);
	}
	
	public void setColor(Vertex vertex, ColorRGB color, UndoableEdit edit) {
		graph.setAttribute(vertex, COLOR, color, edit);
	}

	public String getNote(GraphElement element) {
		return getNote(element, true);
	}
	
	/**
	 * With plainText true, the string form of the stored NOTE_HTML value is tried first; when that
	 * is absent or empty, or plainText is false, the NOTE value is read, and an empty string comes
	 * back as null.
	 */
	public String getNote(GraphElement element, boolean plainText) {
		String note = null;
		if (plainText) {
			Object noteHTML = graph.getAttribute(element, NOTE_HTML);
			if (noteHTML != null) {
				note = noteHTML.toString();
			}
		}
		if (note == null || note.length() == 0) {
			note = (String)graph.getAttribute(element, NOTE);
			if (note != null && note.length() == 0) {
				note = null;
			}
		}
		return note;
	}  
	
	/**
	 * Trims the note and derives plain text from it. If that text is non-empty, the trimmed input
	 * is kept as CDATA under NOTE_HTML and the text under NOTE; otherwise both are cleared, so
	 * markup with no visible text removes the note. The cached tooltip is dropped so it is rebuilt
	 * from the new note.
	 */
	public void setNote(GraphElement element, String note, UndoableEdit edit) {
		if (note != null) note = note.trim();
		
		String pt = makePlainText(note);
		
		graph.setAttribute(element, NOTE_HTML, pt != null && pt.length() > 0 ? new CDATAElement(note) : null, edit);
		graph.setAttribute(element, NOTE, pt != null && pt.length() > 0 ? pt : null, edit);
		graph.setAttribute(element, TRANSIENT_NOTE_TOOLTIP, null, edit);
	}
	
	public boolean hasNote(GraphElement element) {
		return getNote(element) != null;
	}
	
	/**
	 * The tooltip is held through a SoftReference, so the collector may clear it, and this then
	 * returns null even though a tooltip was set.
	 */
	public String getNoteTooltip(GraphElement element) {
		Object value = graph.getAttribute(element, TRANSIENT_NOTE_TOOLTIP);
		return value != null ? ((SoftReference<String>)value).get() : null;
	}
	
	public void setNoteTooltip(GraphElement element, String noteTooltip, UndoableEdit edit) {
		graph.setAttribute(element, TRANSIENT_NOTE_TOOLTIP, noteTooltip != null ? new SoftReference<String>(noteTooltip) : null, edit);
	}
	
	public Integer getNoteNumber(GraphElement element) {
		return (Integer)graph.getAttribute(element, NOTE_NUMBER);
	}
	
	public void setNoteNumber(GraphElement element, Integer noteNumber, UndoableEdit edit) {
		graph.setAttribute(element, NOTE_NUMBER, noteNumber, edit);
	}
	
	/**
	 * Gives element the next number only if it has a note, else no number, and returns the counter
	 * advanced by one only in the first case. The element is written and listed as changed only
	 * when its number differs; e.g. a noted element already numbered 3, with nextNumber 3, is left
	 * alone and 4 is returned.
	 */
	private int assignNoteNumber(GraphElement element, int nextNumber, List<GraphElement> changedElements, UndoableEdit edit) {
		Integer noteNumber = null;
		if (hasNote(element)) {
			noteNumber = nextNumber++;
		}
		if (ObjectUtils.different(getNoteNumber(element), noteNumber)) {
			setNoteNumber(element, noteNumber, edit);
			changedElements.add(element);
		}
		return nextNumber;
	}
	
	/**
	 * Numbers notes from 1: non-group vertices in topological order, each followed by its
	 * out-edges from the full graph so back edges are numbered too, then all groups. Only elements
	 * whose number changed are returned. Example: A→B with notes on A, the edge and B gives A 1,
	 * the edge 2 and B 3.
	 */
	public List<GraphElement> renumberNotes(UndoableEdit edit) {
		int nextNoteNumber = 1;
		List<GraphElement> changedElements = new ArrayList<GraphElement>();
		List<Vertex> vertices = orderedVertices();
		for (Vertex vertex: vertices) {
			if (!isGroup(vertex)) {
				nextNoteNumber = assignNoteNumber(vertex, nextNoteNumber, changedElements, edit);
				for (Edge edge : outEdges(vertex)) {
					nextNoteNumber = assignNoteNumber(edge, nextNoteNumber, changedElements, edit);
				}
			}
		}
		for (Vertex group : groups()) {
			nextNoteNumber = assignNoteNumber(group, nextNoteNumber, changedElements, edit);
		}
		return changedElements;
	}
		
	/**
	 * A missing flag reads as false; the other visibility getters below use the same default.
	 */
	public boolean getEdgeWeightVisible(Edge edge) {
		Boolean b = (Boolean)graph.getAttribute(edge, WEIGHT_VISIBLE);
		return b != null ? b.booleanValue() : false;
	}
	
	public void setEdgeWeightVisible(Edge edge, boolean visible, UndoableEdit edit) {
		graph.setAttribute(edge, WEIGHT_VISIBLE, visible, edit);
	}
	
	public boolean getUserDefinedAttributesVisible(GraphElement element) {
		Boolean b = (Boolean)graph.getAttribute(element, USER_DEFINED_ATTRIBUTES_VISIBLE);
		return b != null ? b.booleanValue() : false;
	}
	
	public void setUserDefinedAttributesVisible(GraphElement element, boolean visible, UndoableEdit edit) {
		graph.setAttribute(element, USER_DEFINED_ATTRIBUTES_VISIBLE, visible, edit);
	}

	public boolean getDocUserDefinedAttributesVisible() {
		Boolean b = (Boolean)graph.getAttribute(DOC_USER_DEFINED_ATTRIBUTES_VISIBLE);
		return b != null ? b.booleanValue() : false;
	}
	
	public void setDocUserDefinedAttributesVisible(boolean visible, UndoableEdit edit) {
		graph.setAttribute(DOC_USER_DEFINED_ATTRIBUTES_VISIBLE, visible, edit);
	}

	public boolean getEdgeNoteVisible(Edge edge) {
		Boolean b = (Boolean)graph.getAttribute(edge, NOTE_VISIBLE);
		return b != null ? b.booleanValue() : false;
	}
	
	public void setEdgeNoteVisible(Edge edge, boolean visible, UndoableEdit edit) {
		graph.setAttribute(edge, NOTE_VISIBLE, visible, edit);
	}

	/**
	 * Returns 0 when the attribute is missing or is not a Number.
	 */
	public int getTypeID(Vertex vertex) {
		Object o = graph.getAttribute(vertex, TYPE_ID);
		return o instanceof Number ? ((Number)o).intValue() : 0;
	}
	
	public void setTypeID(Vertex vertex, int typeID, UndoableEdit edit) {
		graph.setAttribute(vertex, TYPE_ID, typeID, edit);
	}
	
	/**
	 * Pre-increment: after the counter is reset to 0, the next ID is 1.
	 */
	private int getNextEntityID() {
		return ++nextEntityID;
	}
	
	/**
	 * Switches entity type IDs on the first time it is asked for the entity type, numbering
	 * existing entities from the current counter in topological order. The NextEntityIDEdit is
	 * added before the setTypeID edits, so when edit is a CompoundEdit its reverse-order undo
	 * removes those IDs first and then switches IDs off. edit must not be null, as addEdit is
	 * called on it directly.
	 */
	public void addTypeIDIfNeeded(String type, UndoableEdit edit) {
		if (!TYPE_ENTITY.equals(type)) return;
		
		if (shouldAddEntityID) return;

		edit.addEdit(new NextEntityIDEdit());
		
		shouldAddEntityID = true;
		for (Vertex vertex : orderedVertices()) {
			if (isEntity(vertex)) {
				setTypeID(vertex, getNextEntityID(), edit);
			}
		}
	}
	
	/**
	 * Renumbers every entity from 1 in topological order, whether or not IDs are switched on, and
	 * returns whether any entity was found. Example: three entities get 1, 2 and 3, and the
	 * counter is left at 3.
	 */
	public boolean regenerateTypeID(String type, UndoableEdit edit) {
		if (!TYPE_ENTITY.equals(type)) return false;
		
		nextEntityID = 0;
		for (Vertex vertex : orderedVertices()) {
			if (isEntity(vertex)) {
				setTypeID(vertex, getNextEntityID(), edit);
			}
		}
		
		return nextEntityID != 0 ? true : false;
	}
	
	/**
	 * Called from the XML constructor. If no entity has a positive ID, IDs stay off. Otherwise the
	 * counter starts at the highest ID, IDs are switched on, and among entities sorted by ID the
	 * first of each value is kept while zeros and repeats get new IDs past the maximum. Example:
	 * IDs 0, 2, 2, 5 become 6, 2, 7, 5. These changes are not recorded for undo.
	 */
	private void fixupTypeID(String type) {
		if (!TYPE_ENTITY.equals(type)) return;
		Vector<Vertex> entitiesToFixup = new Vector<Vertex>();
		int maxInUse = 0;
		for (Vertex entity : entities()) {
			entitiesToFixup.add(entity);
			int typeID = getTypeID(entity);
			if (typeID > maxInUse) {
				maxInUse = typeID;
			}
		}
		if (maxInUse == 0) return;
		nextEntityID = maxInUse;
		shouldAddEntityID = true;
		Collections.sort(entitiesToFixup, new Comparator<Vertex>() {

			public int compare(Vertex v0, Vertex v1) {
				return getTypeID(v0) - getTypeID(v1);
			}
			
			public boolean equals(Comparator<Vertex> comparator) {
				return false;
			}});
		// lastSeenID is not updated for renumbered vertices, so only an original ID equal to the
		// previous original ID counts as a repeat.
		int lastSeenID = 0;
		for (Vertex vertex : entitiesToFixup) {
			int typeID = getTypeID(vertex);
			if (typeID == 0 || typeID == lastSeenID) {
				setTypeID(vertex, getNextEntityID(), null);
			} else {
				lastSeenID = typeID;
			}
		}
	}
	
	public Operator getForwardOperator(GraphElement element) {
		return (Operator)graph.getAttribute(element, FORWARD_OPERATOR);
	}
	
	public void setForwardOperator(GraphElement element, Operator forwardOperator, UndoableEdit edit) {
		graph.setAttribute(element, FORWARD_OPERATOR, forwardOperator, edit);
	}
	
	public Operator getReverseOperator(GraphElement element) {
		return (Operator)graph.getAttribute(element, REVERSE_OPERATOR);
	}
	
	public void setReverseOperator(GraphElement element, Operator reverseOperator, UndoableEdit edit) {
		graph.setAttribute(element, REVERSE_OPERATOR, reverseOperator, edit);
	}
	
	/**
	 * An absent attribute reads as false; setBackEdge stores null rather than false, so an
	 * ordinary edge carries no flag at all.
	 */
	public boolean isBackEdge(Edge edge) {
		Boolean b = (Boolean)graph.getAttribute(edge, BACK_EDGE);
		return b == null ? false : b.booleanValue();
	}
	
	/**
	 * Only an edge can be a back edge; vertices always give false.
	 */
	public boolean isBackEdge(GraphElement element) {
		return element instanceof Edge ? isBackEdge((Edge)element) : false;
	}
	
	public void setBackEdge(Edge edge, boolean isBackEdge, UndoableEdit edit) {
		graph.setAttribute(edge, BACK_EDGE, isBackEdge ? true : null, edit);
	}
	
	/**
	 * The assert runs only when assertions are enabled; otherwise the attribute of any vertex is
	 * returned.
	 */
	public EntityClass getEntityClass(Vertex entity) {
		assert isEntity(entity);
		return (EntityClass)graph.getAttribute(entity, ENTITY_CLASS);
	}
	
	public void setEntityClass(Vertex entity, EntityClass entityClass, UndoableEdit edit) {
		assert isEntity(entity);
		graph.setAttribute(entity, ENTITY_CLASS, entityClass, edit);
	}
	
	/**
	 * Scans every vertex and stops at the first entity whose title matches according to
	 * ObjectUtils.same.
	 */
	private boolean anyEntityHasName(String name) {
		boolean r = false;
		for (Vertex vertex : graph.vertices()) {
			if (isEntity(vertex)) {
				String title = getTitle(vertex);
				if (ObjectUtils.same(title, name)) {
					r = true;
					break;
				}
			}
		}
		return r;
	}
	
	/**
	 * Tries StringUtils.letterCodeFromUnsignedInt for 0, 1, 2 and so on until no entity already
	 * has the result as its title; each try scans all vertices, so the cost grows with the number
	 * of entities already named in this sequence.
	 */
	private String generateUniqueEntityTitle() {
		String name;
		boolean unique = false;
		int id = 0;
		do {
			name = StringUtils.letterCodeFromUnsignedInt(id++);
			if (!anyEntityHasName(name)) unique = true;
		} while (!unique);
		return name;
	}

	/**
	 * Parses s as styled text with RHTMLEditorKit and returns the document's text, trimmed. If
	 * parsing fails, the input is returned trimmed, unless it starts with '<', in which case the
	 * failure is rethrown as a RuntimeException. null gives null.
	 */
	private String makePlainText(String s) {
		if (s == null) return null;
		try {
			StringReader in = new StringReader(s);
			StyledEditorKit kit = new RHTMLEditorKit();
			DefaultStyledDocument doc = (DefaultStyledDocument)kit.createDefaultDocument();
			kit.read(in, doc, 0);
			s = doc.getText(0, doc.getLength());
		} catch (Exception e) {
			/*
			 * If it exceptions it's okay to just assume
			 * it was plain text to begin with and ignore
			 * the exception... unless the string starts
			 * with "<".
			 */
			if (s.startsWith("<")) {
				throw new RuntimeException(e);
			}
		}
		return s.trim();
	}
	
	public String stringRepresentation() {
		return GraphAlgorithm.stringRepresentation(graph);
	}

	/**
	 * Writes the operator family and then the graph as children of one element; the Element
	 * constructor reads them back by the child names operatorFamily and graph.
	 */
	@Override
	public Element toElement(Document document, boolean okToReference) {
		Element e = XML.newElement(document, LOGIC_GRAPH_TAG);
		e.appendChild(operatorFamily.toElement(document, false));
		e.appendChild(graph.toElement(document, false));
		return e;
	}
	
	/**
	 * Restores from the element that toElement writes. The acyclic view is set up only after graph
	 * has been read, and fixupTypeID runs last, once all entities are present.
	 */
	public LogicGraph(Element e) throws Exception {
		this.operatorFamily = OperatorFamily.newInstance(XML.childElement(e, "operatorFamily"));
		Element ge = XML.childElement(e, "graph");
		graph = new Graph(ge);
		
		setupAcyclicGraph();
		
		/*
		 * Fix up old files that don't have a type ID.
		 */
		fixupTypeID(TYPE_ENTITY);
	}
	
	public static final boolean SORT_EDGES					= false;
	public static final String LOGIC_GRAPH_TAG				= "logicGraph";
	
	/**
	 * Lets duplicateSubgraph rewrite or drop each vertex attribute while copying; returning null
	 * drops that attribute. Edge attributes are not passed through it.
	 */
	public static interface AttributeFilter {
		Object filterAttribute(LogicGraph originalGraph, String attrName, Object attrValue);
	}
	
	/**
	 * Copies the elements named in duplicates from originalGraph into this graph in three passes:
	 * vertices, then edges between the copies, then parenting. Each duplicated edge needs both its
	 * ends in duplicates too, since its new ends are found through vertexMap. EIDs of the new
	 * elements are added to originalEIDs. Returns a list holding one warning key when some entity
	 * class had to be replaced, else an empty list.
	 */
	public Collection<String> duplicateSubgraph(LogicGraph originalGraph, AttributeFilter attributeFilter, DomainManager oldDomainManager, DomainManager newDomainManager, EntityClass defaultEntityClass, Vertex vertex, Set<EID> duplicates, Set<EID> originalEIDs, UndoableEdit edit) {
		boolean useGenerifiedClass = false;
		CompoundEdit compound = null;
		if (edit != null) {
			compound = new NamedCompoundEdit("Duplicate Subgraph");
		}
		// Maps each original vertex EID to its copy's EID; the edge and parent passes read it, so
		// all vertices are copied first.
		Map<EID, EID> vertexMap = new HashMap<EID, EID>();

		// Copy the vertexes.
		for (EID eid : duplicates) {
			GraphElement elt = originalGraph.elementForEID(eid);
			if (elt instanceof Vertex) {
				Vertex oldVertex = (Vertex)elt;
				Vertex newVertex = graph.addVertex(compound);
				if (originalEIDs != null) originalEIDs.add(newVertex.eid());
				vertexMap.put(oldVertex.eid(), newVertex.eid());
				Map attrs = originalGraph.attributes(oldVertex);
				if (attrs != null) {
					for (Iterator<String> i = attrs.keySet().iterator(); i.hasNext(); ) {
						String attrName = i.next();
						Object attrValue = attrs.get(attrName);
						// Entity classes are looked up in newDomainManager by UUID, falling back
						// to defaultEntityClass and setting the warning flag; this happens before
						// attributeFilter, which therefore sees the replacement class.
						if (attrValue instanceof EntityClass) {
							EntityClass oldEntityClass = (EntityClass)attrValue;
							EntityClass newEntityClass = newDomainManager.entityClassForUUID(oldEntityClass.getUUID());
							if (newEntityClass == null) {
								newEntityClass = defaultEntityClass;
								useGenerifiedClass = true;
							}
							attrValue = newEntityClass;
						}
						if (attributeFilter != null) {
							attrValue = attributeFilter.filterAttribute(originalGraph, attrName, attrValue);
							if (attrValue == null) continue;
						}
						setAttribute(newVertex, attrName, attrValue, compound);
					}
				}
				// When IDs are on, the type ID copied from the original is overwritten, so the
				// copy gets a new ID instead of its original's.
				if (shouldAddEntityID && isEntity(newVertex)) {
					setTypeID(newVertex, getNextEntityID(), compound);
				}
				// Group status is set after the attributes have been copied.
				if (originalGraph.isGroup(oldVertex)) {
					try {
						graph.makeGroup(newVertex, compound);
					} catch (GroupNotAllowedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Add the new edges.
		for (EID eid : duplicates) {
			GraphElement elt = originalGraph.elementForEID(eid);
			if (elt instanceof Edge) {
				Edge oldEdge = (Edge)elt;
				Vertex oldSourceVertex = originalGraph.source(oldEdge);
				Vertex oldTargetVertex = originalGraph.target(oldEdge);
				
				EID oldSourceEID = oldSourceVertex.eid();
				EID oldTargetEID = oldTargetVertex.eid();
				
				EID newSourceEID = vertexMap.get(oldSourceEID);
				EID newTargetEID = vertexMap.get(oldTargetEID);
				
				Vertex newSourceVertex = vertexForEID(newSourceEID);
				Vertex newTargetVertex = vertexForEID(newTargetEID);
				
				Edge newEdge = graph.addEdge(newSourceVertex, newTargetVertex, compound);
				if (originalEIDs != null) originalEIDs.add(newEdge.eid());
				Map attrs = originalGraph.attributes(oldEdge);
				if (attrs != null) {
					for (Iterator<String> i = attrs.keySet().iterator(); i.hasNext(); ) {
						String attrName = i.next();
						Object attrValue = attrs.get(attrName);
						// Edge attributes, including any back-edge flag and operators, are copied
						// as they are, without attributeFilter; the edge itself is added with
						// graph.addEdge, so no cycle or parallel-edge check runs.
						setAttribute(newEdge, attrName, attrValue, compound);
					}
				}
			}
		}
		// A copy goes under its original parent's copy when that parent was duplicated too,
		// otherwise under vertex; setParent is skipped when vertex is null.
		for (EID eid : duplicates) {
			GraphElement elt = originalGraph.elementForEID(eid);
			if (elt instanceof Vertex) {
				Vertex oldVertex = (Vertex)elt;
				Vertex newVertex = vertexForEID(vertexMap.get(eid));
				
				Vertex oldParent = originalGraph.parent(oldVertex);
				Vertex newParent = null;
				
				if (oldParent != null) {
					EID eid2 = vertexMap.get(oldParent.eid());
					if (eid2 != null) {
						newParent = vertexForEID(eid2);
					}
				}
				
				if (newParent == null) {
					newParent = vertex;
				}
				
				if (newParent != null) {
					try {
						graph.setParent(newVertex, newParent, compound);
					} catch (GroupCycleException e) {
						e.printStackTrace();
					} catch (GroupRequiredException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (edit != null) {
			compound.end();
			edit.addEdit(compound);
		}

		ArrayList<String> warnings = new ArrayList<String>();
		if (useGenerifiedClass) {
			warnings.add("fl.did.generify.entities");
		}
		return warnings;
	}
	
	/**
	 * Shared empty result marking a title that does not start with a dotted number;
	 * TitleComparitor tests for it by identity, and a successful parse always yields at least one
	 * number, so the two cannot be confused.
	 */
	private static final int[] notWBS = new int[0];
	
	/**
	 * Reads a leading dotted number from s, e.g. "1.2.3 Title" gives [1, 2, 3] and "4, x" gives
	 * [4]. Tokens alternate between a number and a separator, and parsing stops at any separator
	 * other than '.'. A non-numeric token where a number is expected, as in "3a" or "1..2", gives
	 * notWBS. s must be non-empty.
	 */
	private int[] calcWBSLikeValue(String s) {
		int[] result = notWBS;
		char c = s.charAt(0);
		if (Character.isDigit(c)) {
			Vector<Integer> values = new Vector<Integer>();
			StringTokenizer st = new StringTokenizer(s, " .:;,", true);
			try {
				boolean needNum = false;
				while (st.hasMoreTokens()) {
					String part = st.nextToken();
					if (needNum) {
						if (!part.equals(".")) break;
					} else {
						// A space where a number should be, as in "1. Foo", ends the value there,
						// giving [1].
						if (part.charAt(0) == ' ') break;
						values.add(Integer.parseInt(part));
					}
					needNum = !needNum;
				}
			} catch (NumberFormatException e) {
				return notWBS;
			}
			result = new int[values.size()];
			int i = 0;
			for (Integer x : values) {
				result[i++] = x.intValue();
			}
		}
		return result;
	}

	/**
	 * Orders junctors first by EID, then vertices with empty titles by EID, then titles starting
	 * with a dotted number compared number by number, and last all other titles alphabetically;
	 * ties fall back to EID order. Every non-junctor passed in must have a non-null title, since
	 * it is trimmed.
	 */
	private class TitleComparitor implements Comparator<Vertex> {
		/**
		 * Parsed numbers per trimmed title, kept for the life of one comparator, which sortByTitle
		 * creates anew on each call.
		 */
		private HashMap<String, int[]> cache;
		
		TitleComparitor() {
			cache = new HashMap<String, int[]>();
		}
		
		public int compare(Vertex v0, Vertex v1) {
			if (isJunctor(v0)) {
				if (isJunctor(v1)) {
					return v0.eid().value() - v1.eid().value(); 
				} else {
					return -1;
				}
			} else if (isJunctor(v1)) {
				return 1;
			}
			String s0 = getTitle(v0).trim();
			String s1 = getTitle(v1).trim();
			
			final int l0 = s0.length();
			final int l1 = s1.length();
			
			if (l0 == 0) {
				if (l1 == 0) {
					return v0.eid().value() - v1.eid().value();
				} else {
					return -1;
				}
			} else if (l1 == 0) {
				return 1;
			}
			
			int[] arg0 = cache.get(s0);
			if (arg0 == null) {
				arg0 = calcWBSLikeValue(s0);
				cache.put(s0, arg0);
			}
			int[] arg1 = cache.get(s1);
			if (arg1 == null) {
				arg1 = calcWBSLikeValue(s1);
				cache.put(s1, arg1);
			}
			if (arg0 == notWBS && arg1 == notWBS) {
				int r = s0.compareTo(s1);
				return r == 0 ? v0.eid().value() - v1.eid().value() : r;
			}
			if (arg0 == notWBS) return 1;
			if (arg1 == notWBS) return -1;

			// Numbers are compared pairwise; when one list is a prefix of the other, the shorter
			// comes first, e.g. [1, 2] sorts before [1, 2, 1].
			int i;
			for (i = 0; i != arg0.length; ++i) {
				if (i == arg1.length) return 1;
				int x = arg0[i];
				int y = arg1[i];
				if (x < y) return -1;
				if (x > y) return 1;
			}
			return i == arg1.length ? v0.eid().value() - v1.eid().value() : -1;
		}
	}
	
	public ArrayList<Vertex> sortByTitle(Iterable<Vertex> vertexes) {
		ArrayList<Vertex> sortedVertices = CollectionUtils.toArrayList(vertexes);
		Collections.sort(sortedVertices, new TitleComparitor());
		return sortedVertices;
	}

	/**
	 * Look-ahead filter: nextVertex holds the next entity, or null once none remain, and advance
	 * refills it by skipping vertices of other kinds.
	 */
	private class EntitiesIterator extends AbstractImmutableIterator<Vertex> {
		private Iterator<Vertex> vertices;
		private Vertex nextVertex;
		
		private EntitiesIterator() {
			super();
			vertices = vertices().iterator();
			advance();
		}
		
		public boolean hasNext() {
			return nextVertex != null;
		}
		
		public Vertex next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Vertex v = nextVertex;
			// Cleared before advance, whose loop only runs while nextVertex is null.
			nextVertex = null;
			advance();
			return v;
		}

		private void advance() {
			while (nextVertex == null && vertices.hasNext()) {
				Vertex v = vertices.next();
				if (isEntity(v)) {
					nextVertex = v;
				}
			}
		}
	}

	/**
	 * Same look-ahead scheme as EntitiesIterator, keeping junctors instead.
	 */
	private class JunctorsIterator extends AbstractImmutableIterator<Vertex> {
		private Iterator<Vertex> vertices;
		private Vertex nextVertex;
		
		private JunctorsIterator() {
			super();
			vertices = vertices().iterator();
			advance();
		}
		
		public boolean hasNext() {
			return nextVertex != null;
		}
		
		public Vertex next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Vertex v = nextVertex;
			nextVertex = null;
			advance();
			return v;
		}

		private void advance() {
			while (nextVertex == null && vertices.hasNext()) {
				Vertex v = vertices.next();
				if (isJunctor(v)) {
					nextVertex = v;
				}
			}
		}
	}
	
	/**
	 * Undo record for switching entity type IDs on. Undo saves the current counter, switches IDs
	 * off and resets the counter to 0; redo switches them on again and restores the saved counter,
	 * so later IDs continue from where they were.
	 */
	private class NextEntityIDEdit extends AbstractUndoableEdit {
		private static final long serialVersionUID = 1L;
		private int savedNextEntityID;

		public NextEntityIDEdit() {
			super();
		}

		@Override
		public String getPresentationName() {
			return "<NextEntityIDEdit>";
		}
		
		@Override
		public void undo() throws CannotUndoException {
			super.undo();
			savedNextEntityID = nextEntityID;
			shouldAddEntityID = false;
			nextEntityID = 0;
		}
		
		@Override
		public void redo() throws CannotUndoException {
			super.redo();
			shouldAddEntityID = true;
			nextEntityID = savedNextEntityID;
		}
	}
}
