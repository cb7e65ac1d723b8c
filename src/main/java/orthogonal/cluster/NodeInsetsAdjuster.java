/*
 * Before the inherited inset adjustment runs, turns the per-edge Insets stored under the key that
 * NodeSplitter registers into bend counts on the routing. For each edge that is not fixed and has
 * insets, the sides of its placement pick one inset for each of two values. Each value is rounded
 * up to whole grid cells and written to both the edge and its mirror.
 */
package orthogonal.cluster;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.layout.orthogonal.core.PlacementMode;
import app.layout.orthogonal.kandinsky.KandinskyLayouter;
import java.awt.Insets;

/**
 * Kandinsky placement that adjusts node insets from cluster edges.
 *
 */
public class NodeInsetsAdjuster extends KandinskyLayouter {

    /**
     * Adjusts node insets based on cluster edge settings before placement.
     */
    public void adjustInsets() {
        BoolDataProvider edgeInsets =
            graph.getDataProvider("y.layout.orthogonal.cluster.NodeSplitter.INSETS_KEY");

        if (edgeInsets != null) {
            EdgeCursor ec = graph.edges();
            while (ec.ok()) {
                Edge2 e = ec.edge();

                if (!routing.isFixed(e)) {

                    Insets insets = (Insets) edgeInsets.get(e);
                    PlacementMode mode = routing.placementOf(e);

                    // Where a placement has both LEFT and TOP, the TOP inset wins because it is
                    // checked later, and BOTTOM likewise overrides RIGHT. Sides that are absent
                    // leave the value at 0.
                    if (insets != null) {
                        int top = 0, bottom = 0;

                        if (mode.hasSide(PlacementMode.LEFT)) {
                            top = insets.left;
                        }
                        if (mode.hasSide(PlacementMode.TOP)) {
                            top = insets.top;
                        }
                        if (mode.hasSide(PlacementMode.RIGHT)) {
                            bottom = insets.right;
                        }
                        if (mode.hasSide(PlacementMode.BOTTOM)) {
                            bottom = insets.bottom;
                        }

                        // Rounds up to whole grid cells: an inset of 30 with gridSize 25 gives
                        // ceil(1.2) = 2, and an inset of 0 gives 0.
                        int r = (int) Math.ceil((double) bottom / gridSize);
                        int l = (int) Math.ceil((double) top / gridSize);

                        routing.setHorizontalBend(e, r);
                        routing.setHorizontalBend(routing.mirrorOf(e), r);

                       routing.setVerticalBend(e, l);
                        routing.setVerticalBend(routing.mirrorOf(e), l);
                    }
                }

                ec.next();
            }
        }

        super.adjustInsets();
    }
}
