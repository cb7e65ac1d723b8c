package app.tree.view;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

/**
 * Interface for nodes whose realizers support layout.
 */
public interface Layoutable
{
    /**
     * Suspends or resumes the internal computation of this object's layout.
     */
    public void setLayoutSuspended(boolean suspended);
    
    /**
     * Returns <code>true</code> if the internal layout data of this object
     * is correct.
     */
    public boolean isLayoutValid();
    
    /**
     * Returns the bounding box of this node and its children.
     */
    public Rectangle2D getBoundsInfo();
    
    /** Sets the margins for use by the layout calculations. */
    public void setMargins(Insets margins);
    
    /** Returns the margins for use by the layout calculations. */
    public Insets getMargins();
}
