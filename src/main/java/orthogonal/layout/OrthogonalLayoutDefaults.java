/*
 * Builds a layout configuration from preprocessing, an orthogonal layouter set to hierarchical
 * layering with the organic style, component placement and edge smoothing. It then pushes spacing
 * and grid size into whichever of these stages the base class returns as its sub-layouter and its
 * first and second stage.
 */
package orthogonal.layout;

import app.layout.LayoutDefaults;

/**
 * Default settings for the orthogonal layout module.
 *
 */
public class OrthogonalLayoutDefaults extends LayoutDefaults {

    double spacing;
    int gridSize;
    int minEdgeSpacing;
    int maxEdgeSpacing;

    /** Creates default configuration with orthogonal layout stages. */
    public OrthogonalLayoutDefaults() {
        super();

        addStage(new Preprocessing());

        OrthogonalLayoutSettings orth = new OrthogonalLayoutSettings();
        orth.setHierarchical(true);
        
        // With the organic style the defaults take the radial-seeded Kandinsky path.
        orth.setLayoutStyle(OrthogonalLayoutSettings.STYLE_ORGANIC);
        
        addStage(orth);
        addStage(new ComponentPlacement());
        addStage(new EdgeSmoothing());

        // These calls come after the stages are added because the setters only configure stages
        // already returned by getSubLayouter, getFirstStage and getSecondStage.
        setSpacing(1.0);
        setGridSize(20);
    }

    /** Returns the current grid size. */
    public int getGridSize() {
        return this.gridSize;
    }

    /** Updates the grid size for this configuration. */
    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;

        if (getSubLayouter() instanceof OrthogonalLayoutSettings) {
            OrthogonalLayoutSettings l = (OrthogonalLayoutSettings) getSubLayouter();
            l.setGridSize(gridSize);
        }
        if (getFirstStage() instanceof ComponentPlacement) {
            ComponentPlacement placer = (ComponentPlacement) getFirstStage();
            // Components are kept two grid cells apart, so the default grid of 20 gives a spacing
            // of 40.
            placer.getLayouter().setSpacing(2 * gridSize);
            placer.getLayouter().setGridSpacing(gridSize);
        }
        if (getSecondStage() instanceof ComponentDistance) {
            ComponentDistance distancer = (ComponentDistance) getSecondStage();
            // Integer halving capped at 20: a grid of 20 gives 10, a grid of 50 gives 25 and then
            // 20, and a grid of 1 gives 0.
            distancer.getLayouter().setThreshold(Math.min(20, gridSize / 2));
        }
        if (getSecondStage() instanceof EdgeSmoothing) {
            EdgeSmoothing es = (EdgeSmoothing) getSecondStage();
            es.setRatio(0.125);
        }
    }

    /** Returns the spacing factor. */
    public double getSpacing() {
        return this.spacing;
    }

    /** Updates the spacing factor. */
    public void setSpacing(double spacing) {
        this.spacing = spacing;

        if (getFirstStage() instanceof ComponentPlacement) {
            ComponentPlacement placer = (ComponentPlacement) getFirstStage();
            // Only the first size argument follows spacing; the second stays at 1.0.
            placer.getLayouter().setSize(spacing, 1.0);
        }
        if (getSecondStage() instanceof EdgeSmoothing) {
            EdgeSmoothing es = (EdgeSmoothing) getSecondStage();
            es.setRatio(0.125);
        }
    }
}
