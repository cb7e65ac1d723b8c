package orthogonal.layout;

import app.graph.layout.ComponentLayouter;
import app.graph.layout.Core;
import app.graph.layout.Graph2;

/** Places the connected components of the laid out graph the threshold apart. */
public class ComponentDistance implements Core {
  private final Layouter layouter = new Layouter();

  /** A component layouter whose spacing is the distance threshold. */
  public static class Layouter extends ComponentLayouter {
    public void setThreshold(int threshold) {
      // The threshold is stored only as the spacing, so a later setSpacing replaces it.
      setSpacing(threshold);
    }
  }

  public Layouter getLayouter() {
    return layouter;
  }

  public boolean canLayout(Graph2 graph) {
    return layouter.canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    layouter.doLayout(graph);
  }
}
