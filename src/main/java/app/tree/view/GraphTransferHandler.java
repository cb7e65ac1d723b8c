/*
 * Moves nodes within a JTree that shows the graph hierarchy by drag and drop. createTransferable
 * wraps the tree's selected paths in a JVM-local transferable; importData reads them back, keeps
 * the path ends that are Node2, picks a target from the tree's selection and asks the GraphHelper
 * to move the nodes there. Afterwards it refreshes the views of the root graph and of each
 * folder's inner graph.
 */
package app.tree.view;

import app.view.hierarchy.GraphHelper;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.view.RealizedGraph;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Moves the dragged tree nodes into the group or folder node they are dropped on.
 */
public class GraphTransferHandler extends TransferHandler
{
    private GraphHelper treeContext;
    
    public GraphTransferHandler(GraphHelper treeContext)
    {
	this.treeContext = treeContext;
    }
    
    static class GraphTransferable implements Transferable
    {
	private TreePath[] paths;
	/**
	 * A local object-reference flavor naming the TreePath array class, so the paths travel by
	 * reference inside this JVM without serialization.
	 */
	static DataFlavor FLAVOR;
	
	static
	{
	    TreePath[] array = new TreePath[0];
	    try {
		FLAVOR = new DataFlavor(
		    "application/x-java-jvm-local-objectref; class=\"" + array.getClass().getName() + "\"");
	    } catch (ClassNotFoundException e) {
		e.printStackTrace();
	    }
	}
	
	GraphTransferable(TreePath[] paths)
	{
	    this.paths = paths;
	}
	
	public DataFlavor[] getTransferDataFlavors()
	{
	    return new DataFlavor[] { FLAVOR };
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
	    return FLAVOR.equals(flavor);
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
	    if (!FLAVOR.equals(flavor))
	    {
		throw new UnsupportedFlavorException(flavor);
	    }
	    return paths;
	}
    }
    
    protected Transferable createTransferable(JComponent c)
    {
	TreePath[] paths = ((JTree)c).getSelectionPaths();
	return new GraphTransferable(paths);
    }
    
    public int getSourceActions(JComponent c)
    {
	// Only moves are offered; copy and link drags are refused.
	return MOVE;
    }
    
    public boolean importData(JComponent c, Transferable t)
    {
	if (canImport(c, t.getTransferDataFlavors()))
	{
	    try
	    {
		TreePath[] paths = (TreePath[])t.getTransferData(GraphTransferable.FLAVOR);
		JTree tree = (JTree)c;
		// The target is taken from the tree's current selection path, not from a drop location.
		TreePath path = tree.getSelectionPath();
		if (path != null)
		{
		    NodeList2 sources = new NodeList2();
		    // Path ends that are not Node2, such as a graph shown as the root, are skipped.
		    for (int i = 0; i < paths.length; ++ i)
		    {
			Object component = paths[i].getLastPathComponent();
			if (component instanceof Node2)
			{
			    sources.add(component);
			}
		    }
		    Object component = path.getLastPathComponent();
		    if (component instanceof Node2)
		    {
			Node2 target = (Node2)component;
			// Example: dropping on a normal node inside a group moves the nodes into that group; a
			// normal node at top level has no parent, so component becomes its graph and the
			// Graph2 branch below moves the nodes to the top level with a null target.
			if (treeContext.isNormalNode(target)) // drop onto the enclosing node
			{
			    Node2 parent = treeContext.getParentNode(target);
			    if (parent == null) // top-level node: drop onto its graph
			    {
				component = target.getGraph();
			    }
			    else
			    {
				target = parent;
			    }
			}
			// A top-level normal target is still normal here, so only the Graph2 branch acts for
			// it.
			if (treeContext.isFolderNode(target) ||
			    treeContext.isGroupNode(target))
			{
			    treeContext.moveNodesTo(sources, target);
			}
		    }
		    if (component instanceof Graph2)
		    {
			treeContext.moveNodesTo(sources, null);
		    }
		}
		((RealizedGraph)treeContext.getRootGraph()).updateAllViews();
		// Each folder node's inner graph is refreshed as well, since moved nodes may have left or
		// entered it.
		NodeCursor nc = treeContext.getFolderNodes(treeContext.getRootGraph(), true).cursor();
		while (nc.ok())
		{
		    Node2 node = nc.node();
		    ((RealizedGraph)treeContext.getInnerGraph(node)).updateAllViews();
		    nc.next();
		}
		// Returns true once the data was read, even when no target qualified and nothing moved.
		return true;
	    }
	    catch (UnsupportedFlavorException e) { return false; }
	    catch (IOException e) { return false; }
	}
	return false;
    }
    
    public boolean canImport(JComponent c, DataFlavor[] flavors)
    {
	// Accepts if any offered flavor matches.
	for (int i = 0; i < flavors.length; ++ i)
	{
	    if (GraphTransferable.FLAVOR.equals(flavors[i]))
	    {
		return true;
	    }
	}
	return false;
    }
}
