/*
 * Keeps a JTree's selection and the node selection of the graphs in a hierarchy in step, in both
 * directions. A listener on the root graph turns node selection changes and node events into tree
 * path additions or removals; while an edit session is open, with event types 12 and 13 nesting,
 * it buffers them and applies them in one batch when the outermost session closes. The tree
 * selection listener writes added or removed paths back to node selection and refreshes each
 * changed graph once. keepEdgeSelection decides whether selecting a node in the tree clears that
 * graph's selected edges.
 */
package app.tree.view;

import app.view.hierarchy.GraphHelper;
import app.graph.model.EdgeCursor;
import app.graph.model.GraphEvent;
import app.graph.model.Node2;
import app.graph.model.EventSink;
import app.view.GraphObserver;
import app.view.RealizedGraph;
import app.view.UserEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * Default SelectionModel for tree include a tree selection
 * synchronizer and a selection override handler.
 */
public class SelectionModel extends DefaultTreeSelectionModel
{
    GraphHelper treeContext;
    
    /**
     * When false, the default, selecting a node from the tree deselects every selected edge in its
     * graph.
     */
    private boolean keepEdgeSelection;
    
    public boolean isKeepEdgeSelection()
    {
	return this.keepEdgeSelection;
    }
    
    public void setKeepEdgeSelection(boolean keepEdgeSelection)
    {
	this.keepEdgeSelection = keepEdgeSelection;
    }
    
    public SelectionModel(GraphHelper treeContext)
    {
	this.treeContext = treeContext;
	RealizedGraph root = (RealizedGraph)treeContext.getRootGraph();
	// register hierarchical selection listener
	HierarchySelectionListener listener = new HierarchySelectionListener();
	root.addGraphObserver((GraphObserver)listener);
	root.addEventSink((EventSink)listener);
	// register tree selection listener
	this.addTreeSelectionListener(new TreeSelectionSync());
    }
    
    /**
     * Drops each path that has any Node2 component, leaf or ancestor, whose graph is null.
     * Example: for a path of graph, folder, child, a removed folder drops the path even if the
     * child still reports a graph.
     */
    void pruneRemovedNodes(Collection pending)
    {
	Iterator iterator = pending.iterator();
	while (iterator.hasNext())
	{
	    TreePath path = (TreePath)iterator.next();
	    while (path != null)
	    {
		Object component = path.getLastPathComponent();
		if (component instanceof Node2)
		{
		    Node2 node = (Node2)component;
		    if (node.getGraph() == null)
		    {
			iterator.remove();
			break;
		    }
		}
		path = path.getParentPath();
	    }
	}
    }
    
    private class HierarchySelectionListener
	implements GraphObserver, EventSink
    {
	/**
	 * Depth of open edit sessions; changes are buffered while it is above zero.
	 */
	int nestingDepth = 0;
	
	/**
	 * Sets of TreePath rely on TreePath equality by components, so each node's path is held at
	 * most once per set.
	 */
	Collection pendingAdds = new HashSet();
	Collection pendingRemoves = new HashSet();
	
	/**
	 * watching for listener updates on selection
	 */
	public void onNodeChanged(UserEvent e)
	{
	    if (e.getItem() instanceof Node2)
	    {
		Node2 node = (Node2)e.getItem();
		// The tree path is the helper's path for the node with the node itself appended.
		TreePath path = new TreePath(treeContext.getTreePath((Object)node));
		path = path.pathByAddingChild(node);
		if (e.getGraph().isNodeSelected((Node2)e.getItem()))
		{
		    if (nestingDepth > 0)
		    {
			// Adding to one set removes from the other, so the last change within a session wins.
			pendingAdds.add(path);
			pendingRemoves.remove(path);
		    } else
		    {
			SelectionModel.this.addSelectionPath(path);
		    }
		} else
		{
		    if (nestingDepth > 0)
		    {
			pendingRemoves.add(path);
			pendingAdds.remove(path);
		    } else
		    {
			SelectionModel.this.removeSelectionPath(path);
		    }
		}
	    }
	}
	
	/**
	 * watching for edit events on insert to sync selection
	 */
	public void dispatchEvent(GraphEvent e)
	{
	    if (e.getType() == 12) // edit session begins
	    {
		nestingDepth ++;
	    }
	    else if (e.getType() == 13) // edit session ends
	    {
		nestingDepth --;
		// Only the outermost session end flushes; additions are applied before removals.
		if (nestingDepth == 0) // only handle when events are flushed up.
		{
		    // Paths to nodes deleted during the session are pruned first so they are not applied
		    // to the tree.
		    pruneRemovedNodes(pendingAdds);
		    if (!pendingAdds.isEmpty())
		    {		
			SelectionModel.this.addSelectionPaths((TreePath[])pendingAdds
			    .toArray(new TreePath[pendingAdds.size()]));
			pendingAdds.clear();
		    }
		    pruneRemovedNodes(pendingRemoves);
		    if (!pendingRemoves.isEmpty())
		    {		
			SelectionModel.this.removeSelectionPaths((TreePath[])pendingRemoves
			    .toArray(new TreePath[pendingRemoves.size()]));
			pendingRemoves.clear();
		    }
		}
	    }
	    else if (e.getType() == 6) // node created
	    {
		// Same rule as onNodeChanged, for the node this event carries.
		Node2 node = (Node2)e.getObject();
		RealizedGraph graph = (RealizedGraph)node.getGraph();
		TreePath path = new TreePath(treeContext.getTreePath((Object)node));
		path = path.pathByAddingChild(node);
		if (graph.isNodeSelected(node))
		{
		    if (nestingDepth > 0)
		    {
			pendingAdds.add(path);
			pendingRemoves.remove(path);
		    } else
		    {
			SelectionModel.this.addSelectionPath(path);
		    }
		} else
		{
		    if (nestingDepth > 0)
		    {
			pendingRemoves.add(path);
			pendingAdds.remove(path);
		    } else
		    {
			SelectionModel.this.removeSelectionPath(path);
		    }
		}
	    }
	}
    }
    
    private class TreeSelectionSync implements TreeSelectionListener
    {
	public TreeSelectionSync()
	{
	}
    
	/**
	 * watching for selection events from tree
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
	    // getPaths holds both added and removed paths; isAddedPath tells them apart.
	    TreePath[] paths = e.getPaths();
	    Set changed = new HashSet();
	    for (int i = 0; i < paths.length; ++ i)
	    {
		TreePath path = paths[i];
		Object component = path.getLastPathComponent();
		if (component instanceof Node2)
		{
		    Node2 node = (Node2)component;
		    RealizedGraph graph = (RealizedGraph)node.getGraph();
		    // Nodes no longer in a graph are ignored.
		    if (graph != null)
		    {
			if (e.isAddedPath(path))
			{
			    // Only nodes whose selection actually changes mark their graph as changed.
			    if (!graph.isNodeSelected(node))
			    {
				// unselect the selected edges unless keepEdgeSelection
				if (!keepEdgeSelection)
				{
				    EdgeCursor sce = graph.getSelectedEdges();
				    while (sce.ok())
				    {
					graph.setEdgeSelected(sce.edge(), false);
					sce.next();
				    }
				}
				graph.setNodeSelected(node, true);
				changed.add(graph);
			    }
			}
			else
			{
			    if (graph.isNodeSelected(node))
			    {
				graph.setNodeSelected(node, false);
				changed.add(graph);
			    }
			}
		    }
		}
	    }
	    // Each changed graph has its views updated once, however many of its nodes changed.
	    if (changed.size() > 0)
	    {
		Iterator i = changed.iterator();
		while (i.hasNext())
		{
		    RealizedGraph graph = (RealizedGraph)i.next();
		    graph.updateAllViews();
		}
	    }
	}
    }
}
