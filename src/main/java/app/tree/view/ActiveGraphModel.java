/*
 * Records undoable edits on a hierarchical graph and tracks which graph is active, announcing
 * changes through an "activeGraph" property. applyEdit turns incoming edit events into Edit
 * objects, inner classes that act through the shared GraphHelper, and hands them to the inherited
 * undo support. Every graph event except the session markers passes its graph to setPendingGraph,
 * which outside undo or redo sets the active graph directly. During undo or redo it instead folds
 * the touched graphs into their nearest common ancestor, which undo and redo then apply and
 * announce once.
 */
package app.tree.view;

import app.view.hierarchy.GraphHelper;
import app.graph.model.Edge2;
import app.graph.model.Edit;
import app.graph.model.GraphEvent;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import app.view.UndoSupport;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ActiveGraphModel extends UndoSupport implements ActiveModel
{
    private GraphHelper context;
    
    public ActiveGraphModel(GraphHelper context)
    {
	this.context = context;
    }
    
    /**
     * Used only while an undo or redo collects graphs; null means no graph has been touched yet,
     * and undo and redo reset it to null before and after.
     */
    private Graph2 pendingGraph = null;

    /**
     * Each handled event type records exactly one Edit; any other type records nothing.
     */
    public void applyEdit(EditEvent e)
    {
	switch (e.getType())
	{
	    case 6: // node type toggled
	    {
		app.graph.model.Node2 node = (app.graph.model.Node2)e.getObject();
		app.graph.model.Graph2 graph = e.getGraph();
		// The action snapshots the node's normal, folder or group state as it is when the event
		// arrives.
		ReplaceEdgeAction edit = new ReplaceEdgeAction(node);
		this.addEdit(edit);
		this.setPendingGraph(graph);
		break;
	    }
	    case 7: // edge moved
	    {
		app.graph.model.Edge2 edge = (app.graph.model.Edge2)e.getObject();
		app.graph.model.Graph2 graph = e.getGraph();
		// Whether the edge is an inter-edge is read now, so the action knows which conversion to
		// reverse.
		MoveAction edit = new MoveAction(graph, edge, this.context.isInterEdge(edge));
		this.addEdit(edit);
		this.setPendingGraph(graph);
		break;
	    }
	    case 8: // nodes reordered
	    {
		app.graph.model.NodeList2 nodes = (app.graph.model.NodeList2)e.getObject();
		// An empty list records no action.
		if (!nodes.isEmpty())
		{
		    nodes.first().getGraph();
		    app.graph.model.Node2 node = (app.graph.model.Node2)e.getNode();
		    ReorderAction edit = new ReorderAction(node, nodes);
		    this.addEdit(edit);
		}
		break;
	    }
	}
    }
    
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addChangeListener(PropertyChangeListener listener)
    {
	this.changeSupport.addPropertyChangeListener(listener);
    }

    public void removeChangeListener(PropertyChangeListener listener)
    {
	this.changeSupport.removePropertyChangeListener(listener);
    }
    
    public Graph2 getActiveGraph() {
	return activeGraph;
    }
    
    /**
     * Null until setPendingGraph first assigns it outside an undo or redo.
     */
    private Graph2 activeGraph;

    /**
     * While undoing, graphs accumulate: a first call with G1 stores G1, a second call with G2
     * stores the nearest common ancestor of G1 and G2, so one graph covers every change. Otherwise
     * the graph becomes active at once, and passing the current one again does nothing.
     */
    public void setPendingGraph(Graph2 graph) {
	if (this.isUndoing()) {
	    if (this.pendingGraph == null) {
		this.pendingGraph = graph;
	    } else {
		this.pendingGraph = context.getNearestCommonAncestor(this.pendingGraph, graph);
	    }
	} else {
	    if (this.activeGraph == graph) {
		return;
	    }
	    this.activeGraph = graph;
	}
    }

    /**
     * The graph of every non-marker event is recorded before the event reaches the inherited
     * dispatch.
     */
    public void dispatchEvent(GraphEvent e) {
	byte type = e.getType();
	// 12 and 13 bracket an edit session
	if (type != 13 && type != 12) {
	    setPendingGraph(e.getGraph());
	}
	super.dispatchEvent(e);
    }

    public void redo()
    {
	// Cleared so only graphs touched by this redo are collected by setPendingGraph.
	this.pendingGraph = null;
	super.redo();
	if (this.pendingGraph != null)
	{
	    // Passes the collected graph back through setPendingGraph, which outside an undo or redo
	    // makes it the active graph.
	    this.setPendingGraph(pendingGraph);
	    // With an old value of null the property change always fires, even if the active graph did
	    // not change.
	    this.changeSupport.firePropertyChange("activeGraph", null, this.activeGraph);
	    this.pendingGraph = null;
	}
    }
    
    public void undo()
    {
	// Same collection pattern as redo: clear, run the inherited undo, then apply and announce the
	// collected graph.
	this.pendingGraph = null;
	super.undo();
	if (this.pendingGraph != null)
	{
	    this.setPendingGraph(pendingGraph);
	    this.changeSupport.firePropertyChange("activeGraph", null, this.activeGraph);
	    this.pendingGraph = null;
	}
    }
    
    /**
     * Base for the recorded edits; cleanup does nothing.
     */
    abstract class EditAction implements Edit
    {
	public void cleanup()
	{
	}
    }
    
    class InsertAction extends EditAction
    {
	Graph2 graph;
	Graph2 parent;
	NodeList2 nodes;
	
	public InsertAction(Graph2 graph, Graph2 parent, NodeList2 nodes)
	{
	    this.graph = graph;
	    this.parent = parent;
	    this.nodes = nodes;
	}
	
	/**
	 * Removes the inserted nodes, passing the anchor node of the graph they were inserted into;
	 * redo inserts them into that graph again.
	 */
	public void undo()
	{
	    context.removeNodes(this.nodes, context.getAnchorNode(this.graph));
	}
	    
	public void redo()
	{
	    context.insertNodes(this.graph, this.nodes);
	}
    }

    class RemoveAction extends EditAction
    {
	Graph2 graph;
	Graph2 parent;
	NodeList2 nodes;
	
	public RemoveAction(Graph2 graph, Graph2 parent, NodeList2 nodes)
	{
	    this.graph = graph;
	    this.parent = parent;
	    this.nodes = nodes;
	}
	
	/**
	 * Puts the nodes back into parent; redo removes them again using parent's anchor node.
	 */
	public void undo()
	{
	    context.insertNodes(this.parent, this.nodes);
	}
	    
	public void redo()
	{
	    context.removeNodes(this.nodes, context.getAnchorNode(this.parent));
	}
    }
    
    class SubgraphAction extends EditAction
    {
	Graph2 graph;
	Graph2 subgraph;
	Node2 node;
	boolean existing;
	
	/**
	 * existing says whether the node was a folder when recorded; only then is its inner graph
	 * saved up front so undo can reattach it.
	 */
	public SubgraphAction(Graph2 graph, Node2 node, boolean existing)
	{
	    this.graph = graph;
	    this.node = node;
	    this.existing = existing;
	    if (existing)
	    {
		this.subgraph = context.getInnerGraph(node);
	    }
	}
	
	/**
	 * Undo and redo swap the node between folder and normal; existing decides the direction, and
	 * the inner graph is saved before each conversion to normal so the reverse step can reattach
	 * it.
	 */
	public void undo()
	{
	    if (existing)
	    {
		context.convertToFolderNode(this.node, this.subgraph);
	    }
	    else // toggle saves previous subgraph.
	    {
		this.subgraph = context.getInnerGraph(this.node);
		context.convertToNormalNode(this.node);
	    }
	}
	    
	public void redo()
	{
	    if (existing)
	    { 
		this.subgraph = context.getInnerGraph(this.node);
		context.convertToNormalNode(this.node);
	    }
	    else
	    {
		context.convertToFolderNode(this.node, this.subgraph);
	    }
	}
    }
    
    class ReplaceEdgeAction extends EditAction
    {
	static final byte STATE_NONE = 0;
	static final byte STATE_GRAPH = 1;
	static final byte STATE_EXPANDED = 2;
	
	byte state;
	Graph2 subgraph;
	Node2 node;
	
	public ReplaceEdgeAction(Node2 node)
	{
	    this.node = node;
	    captureState();
	    if (state == STATE_GRAPH) {
		this.subgraph = context.getInnerGraph(node);
	    }
	}
	
	/**
	 * Group is tested before folder, so a node reporting both counts as expanded.
	 */
	void captureState()
	{
	    if (context.isGroupNode(node))
	    {
		this.state = STATE_EXPANDED;
	    }
	    else if (context.isFolderNode(node))
	    {
		this.state = STATE_GRAPH;
	    }	    
	    else
	    {
		this.state = STATE_NONE;
	    }
	}
	
	/**
	 * Swaps states: the current state replaces the stored one and the node is converted to the
	 * stored one. Example: recorded as folder, now normal; undo stores normal and turns the node
	 * back into a folder with the saved inner graph, and the next call turns it normal again.
	 */
	public void undo()
	{
	    byte previous = this.state;
	    captureState();
	    // save the inner graph if the node currently has one.
	    if (state == STATE_GRAPH)
	    {
		// Saved before the conversion below so a later call can restore this same inner graph.
		this.subgraph = context.getInnerGraph(this.node);
	    }
	    if (previous == STATE_GRAPH)
	    {
		context.convertToFolderNode(this.node, this.subgraph);
	    }
	    else if (previous == STATE_NONE)
	    {
		context.convertToNormalNode(this.node);
	    }
	    else if (previous == STATE_EXPANDED)
	    {
		context.convertToGroupNode(this.node);
	    }
	}
	    
	/**
	 * Because undo swaps the stored and current state, running it again reverses the previous
	 * call.
	 */
	public void redo()
	{
	    this.undo();
	}
    }
    
    class ReorderAction extends EditAction
    {
	Node2 node;
	NodeList2 nodes;
	
	ReorderAction(Node2 node, NodeList2 nodes)
	{
	    this.node = node;
	    this.nodes = nodes;
	}
	
	/**
	 * Same swap pattern: the first node's current parent is taken as where all nodes sit now, the
	 * nodes move under the stored node, and the old parent is stored for the next call.
	 */
	public void undo()
	{
	    Node2 parent = context.getParentNode(this.nodes.first());
	    context.moveNodesTo(this.nodes, node);
	    this.node = parent;
	}
	
	public void redo()
	{
	    this.undo();
	}
    }
    
    /**
     * interEdge tells whether the edge was an inter-edge when recorded. The real source and target
     * are read before converting to a normal edge, because converting back needs them.
     */
    class MoveAction extends EditAction
    {
	boolean interEdge;
	Graph2 graph;
	Edge2 edge;
	Graph2 copy;
	Node2 source;
	Node2 target;
	
	/**
	 * For an inter-edge the real endpoints are read now, so undo can rebuild it after it has
	 * become a normal edge.
	 */
	MoveAction(Graph2 graph, Edge2 edge, boolean interEdge)
	{
	    this.graph = graph;
	    this.edge = edge;
	    this.interEdge = interEdge;
	    if (interEdge) {
		this.source = context.getRealSource(edge);
		this.target = context.getRealTarget(edge);
	    }
	}
	
	/**
	 * Undo restores the recorded kind and redo reverses it; in the non-inter-edge case the
	 * endpoints are saved before converting to normal, so redo can convert back.
	 */
	public void undo()
	{
	    if (interEdge) {
		context.convertToInterEdge(this.edge, this.source, this.target);
	    }
	    else
	    {
		this.source = context.getRealSource(this.edge);
		this.target = context.getRealTarget(this.edge);
		context.convertToNormalEdge(this.edge);
	    }
	}
	
	public void redo()
	{
	    if (interEdge) {
		this.source = context.getRealSource(this.edge);
		this.target = context.getRealTarget(this.edge);
		context.convertToNormalEdge(this.edge);
	    }
	    else
	    {
		context.convertToInterEdge(this.edge, this.source, this.target);
	    }
	}
    }
}
