/*
 * Copies a set of nodes, with their folder contents, group membership and edges, into a private
 * hierarchy held by its own GraphHelper, and later copies that hierarchy into a target graph.
 * loadHierarchy replaces the stored copy and fires an "empty" property change when emptiness
 * flips; pasteHierarchy and pasteHierarchyAt copy it out. Both directions use copyInto, which
 * recurses into folder inner graphs and shares one node map across all levels. Nodes and edges are
 * created through the editor's partition when one is set, otherwise by copying realizers.
 */
package app.tree.view;

import app.view.hierarchy.GraphHelper;
import app.graph.model.Edge2;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.graph.model.Partition;
import app.graph.model.EdgeCursor;
import app.view.BaseEditor;
import app.view.MouseTool;
import app.view.NestedGraphRealizer;
import app.view.RealizedGraph;

import java.util.HashMap;
import java.util.Map;

/**
 * Editor that keeps a copy of a node hierarchy and copies it back
 * into a graph.
 */
public class HierarchyEditor extends BaseEditor
{
    GraphHelper hierarchyManager;
    
    public HierarchyEditor(MouseTool controller)
    {
	super(controller);
    }
    
    public boolean isEmptyHierarchy()
    {
	// No hierarchy loaded counts as empty.
	if (this.hierarchyManager == null)
	{
	    return true;
	}
	return hierarchyManager.getRootGraph().isEmpty();
    }
    
    public void loadHierarchy(Graph2 parent, NodeCursor cursor)
    {
	GraphHelper helper = GraphHelper.forGraph(parent);
	// An empty cursor leaves the stored hierarchy and its empty state untouched.
	if (cursor.ok())
	{
	    boolean old = this.isEmptyHierarchy();
	    if (this.hierarchyManager != null)
	    {
		// The old hierarchy is cleared and disposed before a new helper replaces it.
		this.hierarchyManager.getRootGraph().clear();
		this.hierarchyManager.dispose();
	    }
	    this.hierarchyManager = new GraphHelper(new RealizedGraph());
	    // Folder graphs created in the copy come from the same graph factory as in the source.
	    this.hierarchyManager.setGraphFactory(helper.getGraphFactory());
	    RealizedGraph copy = (RealizedGraph)hierarchyManager.getRootGraph();
	    copyInto(helper, (RealizedGraph)parent, hierarchyManager, copy, cursor, new HashMap());
	    // Example: loading into an editor with no hierarchy turns old true into false, so "empty"
	    // fires with true then false.
	    if (old != this.isEmptyHierarchy())
	    {
		this.propertyChangeSupport.firePropertyChange("empty", old, !old);
	    }
	}
    }
    
    /**
     * With a partition the node is created through it; otherwise the copy gets a copy of the
     * node's realizer.
     */
    Node2 mapNode(RealizedGraph graph, Node2 node, RealizedGraph copy)
    {
	Partition partition = this.getPartition();
	if (partition != null)
	{
	    return partition.createNode(copy, node);
	}
	else
	{
	    return copy.addNodeFromModel(graph.getNodeRealizer(node).copy());
	}
    }
    
    Edge2 mapEdge(RealizedGraph graph, Edge2 edge, RealizedGraph copy, Node2 source, Node2 target)
    {
	Partition partition = this.getPartition();
	if (partition != null)
	{
	    return partition.createEdge(copy, source, target, edge);
	}
	else
	{
	    return copy.addEdge(source, target,
		graph.getEdgeRealizer(edge).copy());
	}
    }
    
    private void copyInto(
	GraphHelper source,		RealizedGraph graph,
	GraphHelper destination,	RealizedGraph copy,
	NodeCursor nodes, Map map)
    {
	// beginUpdate and endUpdate bracket all changes made to this level's copy.
	copy.beginUpdate();
	
	// add nodes
	nodes.reset();
	// First pass: each node gets an image recorded in the shared map; a folder gets a new host
	// graph in the copy and its inner graph is copied into it recursively, adding nested nodes to
	// the same map.
	while (nodes.ok())
	{ 
	    Node2 node = nodes.node();
	    Node2 image = mapNode(graph, node, copy);
	    map.put(node, image);
	    if (source.isFolderNode(node))
	    {
		RealizedGraph host = (RealizedGraph)destination.getGraphFactory().createGraph(copy);
		RealizedGraph innerGraph = (RealizedGraph)source.getInnerGraph(node);
		destination.convertToFolderNode(image, host);
		if (graph.getNodeRealizer(image) instanceof NestedGraphRealizer)
		{
		    ((NestedGraphRealizer)graph.getNodeRealizer(image)).setGraph(host);
		}
		copyInto(source, innerGraph, destination, host, innerGraph.nodes(), map);
	    }
	    else if (source.isGroupNode(node))
	    {
		destination.convertToGroupNode(image);
	    }
	    nodes.next();
	}
	
	// add groups
	nodes.reset();
	// Second pass runs after every image exists, because a group's children may come later in the
	// cursor; children without an image are left out.
	while (nodes.ok())
	{
	    Node2 node = nodes.node();
	    if (source.isGroupNode(node))
	    {
		NodeList2 list = new NodeList2();
		NodeCursor children = source.getChildren(node);
		while (children.ok())
		{
		    Object child = map.get(children.node());
		    if (child != null)
		    {
			list.add(child);
		    }
		    children.next();
		}
		destination.moveNodesTo(list, (Node2)map.get(node));
	    }
	    nodes.next();
	}
	
	// add edges
	EdgeCursor edges = graph.edges();
	// Third pass walks every edge of graph but copies only those whose both ends have images, so
	// edges leaving the copied set are dropped; inter-edges are rebuilt with their mapped real
	// endpoints.
	while (edges.ok())
	{
	    Edge2 edge = edges.edge();
	    Node2 otherSource = edge.source();
	    Node2 otherTarget = edge.target();
	    Node2 source2 = (Node2)map.get(otherSource);
	    Node2 target2 = (Node2)map.get(otherTarget);
	    if ((source2 != null) && (target2 != null))
	    {
		Edge2 edge2 = mapEdge(graph, edge, copy, source2, target2);
		if (source.isInterEdge(edge))
		{
		    destination.convertToInterEdge(edge2,
			(Node2)map.get(source.getRealSource(edge)), (Node2)map.get(source.getRealTarget(edge)));
		}
	    }
	    edges.next();
	}
	
	copy.endUpdate();
    }
    
    public NodeList2 pasteHierarchyAt(Graph2 graph, double x, double y)
    {
	// The stored hierarchy's bounds are moved to x, y before pasting, and the stored copy keeps
	// that position for later pastes.
	if (this.hierarchyManager != null)
	{
	    ((RealizedGraph)this.hierarchyManager.getRootGraph()).moveBoundsTo(x, y);
	    return pasteHierarchy(graph);
	}
	else
	{
	    throw new IllegalStateException("no HierarchyManager found");
	}
    }
    
    public NodeList2 pasteHierarchy(Graph2 graph)
    {
	GraphHelper helper = GraphHelper.forGraph(graph);
	if (this.hierarchyManager != null)
	{
	    Map map = new HashMap();
	    RealizedGraph source = (RealizedGraph)hierarchyManager.getRootGraph();
	    copyInto(hierarchyManager, source, helper, (RealizedGraph)graph, source.nodes(), map);
	    // The map holds images from every level, so the returned list includes nodes placed inside
	    // pasted folders.
	    return new NodeList2(map.values().iterator());
	}
	else
	{
	    throw new IllegalStateException("no HierarchyManager found");
	}
    }
}
