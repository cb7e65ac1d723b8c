package orthogonal.layout;

import app.graph.layout.ComponentLayouter;
import app.graph.layout.Core;
import app.graph.layout.Graph2;

/** Places the connected components of the laid out graph apart with a component layouter. */
public class ComponentPlacement implements Core {
  /**
   * Settings go through getLayouter; this class only passes canLayout and doLayout on.
   */
  private final ComponentLayouter layouter = new ComponentLayouter();

  public ComponentLayouter getLayouter() {
    return layouter;
  }

  public boolean canLayout(Graph2 graph) {
    return layouter.canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    layouter.doLayout(graph);
  }
}
