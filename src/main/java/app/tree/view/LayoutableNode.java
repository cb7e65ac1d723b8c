package app.tree.view;

import app.view.Figure;
import app.view.ShapeGroup;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Implements the Layoutable interface by delegating to the active figure
 * when that figure is Layoutable.
 */
public class LayoutableNode extends ShapeGroup implements Layoutable
{
    public LayoutableNode()
    {
    }
    
    public LayoutableNode(Figure adaptee)
    {
	super(adaptee);
    }
    
    public Figure cloneShape(Figure adaptee)
    {
	// Wraps the given figure in a new node of this class.
	return new LayoutableNode(adaptee);
    }
    
    /** Returns the margins for use by the layout calculations. */
    public Insets getMargins()
    {
	// Zero insets are returned when the active figure is not Layoutable, as a new instance on each
	// call.
	if (getActive() instanceof Layoutable)
	{
	    return ((Layoutable)getActive()).getMargins();
	}
	else
	{
	    return new Insets(0, 0, 0, 0);
	}
    }
    
    /** Sets the margins for use by the layout calculations. */
    public void setMargins(Insets margins)
    {
	// Ignored when the active figure is not Layoutable.
	if (getActive() instanceof Layoutable)
	{
	    ((Layoutable)getActive()).setMargins(margins);
	}
    }
    
    /**
     * Returns <code>true</code> if the internal layout data of this object
     * is correct.
     */
    public boolean isLayoutValid()
    {
	if (getActive() instanceof Layoutable)
	{
	    return ((Layoutable)getActive()).isLayoutValid();
	}
	else
	{
	    // Without a Layoutable figure the layout is always reported as not valid.
	    return false;
	}
    }
    
    /**
     * Suppresses the internal computation of layout.
     */
    public void setLayoutSuspended(boolean suspended)
    {
	if (getActive() instanceof Layoutable)
	{
	    ((Layoutable)getActive()).setLayoutSuspended(suspended);
	}
    }
    
    public Rectangle2D getBoundsInfo()
    {
	if (getActive() instanceof Layoutable)
	{
	    return ((Layoutable)getActive()).getBoundsInfo();
	}
	else
	{
	    // A negative width and height make an empty rectangle.
	    return new Rectangle(0, 0, -1, -1);
	}
    }
}
