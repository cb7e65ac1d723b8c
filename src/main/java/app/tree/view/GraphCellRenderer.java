/*
 * Renders tree cells through a delegate renderer, Swing's DefaultTreeCellRenderer unless another
 * is given, but replaces any Graph2 value with a configurable root label, "Root" until
 * setRootLabel changes it. All other values and the selection, expansion, leaf and focus flags
 * pass to the delegate unchanged.
 */
package app.tree.view;

import app.graph.model.Graph2;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class GraphCellRenderer implements TreeCellRenderer
{
    private TreeCellRenderer delegate;
    
    public GraphCellRenderer()
    {
	this(new DefaultTreeCellRenderer());
    }
    
    public GraphCellRenderer(TreeCellRenderer delegate)
    {
	this.delegate = delegate;
	rootLabel = "Root";
    }
    
    /**
     * Any object; the delegate decides how it is shown.
     */
    private Object rootLabel;
    
    public Object getRootLabel()
    {
	return rootLabel;
    }
    
    public void setRootLabel(Object rootLabel)
    {
	this.rootLabel = rootLabel;
    }
    
    public Component getTreeCellRendererComponent(
	JTree tree,
	Object value,
	boolean sel,
	boolean expanded,
	boolean leaf,
	int row,
	boolean hasFocus)
    {
	// the graph itself is shown with the root label
	if (value instanceof Graph2)
	{
	    value = rootLabel;
	}
	return delegate.getTreeCellRendererComponent(
	    tree, value, sel, expanded, leaf, row, hasFocus);
    }
}
