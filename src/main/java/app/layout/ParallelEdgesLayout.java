/*
 * Runs a directed layouter through executeOperation; the layouter's core step is empty, it accepts
 * every graph, and edge sorting is turned off on its parallel-edge provider.
 */
package app.layout;

import app.graph.layout.AbstractLayouter;
import app.graph.layout.Graph2;
import app.graph.layout.LayoutDataProviderImpl;

public class ParallelEdgesLayout extends ViewLayoutAlgorithm {
  private static final String LAYOUT_KEY = "PARALLEL_EDGES";

  public ParallelEdgesLayout() {
    super(LAYOUT_KEY, "Alex Sample", "layout parallel edges");
  }

  public void performLayout() {
    // With an empty core and a constant true, the layouter never refuses a graph and places
    // nothing in its own core step.
    AbstractLayouter layouter = new AbstractLayouter() {
        public void doLayoutCore(Graph2 g2d) {
        }

        public boolean canLayoutCore(Graph2 graph) {
          return true;
        }
      };

    layouter.initialize();
    layouter.setDirected(true);

    LayoutDataProviderImpl ldph = layouter.getParallelEdgeLayouter();
    ldph.setEdgeSorting(false);

    executeOperation(layouter, false);
  }
}
