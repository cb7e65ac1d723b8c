package app.graph.layout;

import app.graph.model.EdgeCursor;
import app.util.DegreeTracker;

/**
 * A stage that hides the self loops of the graph while its core runs and puts them back
 * afterwards, straight, for cores that cannot handle them.
 */
public class ChildLayouter extends AbstractLayouter2 {
  public ChildLayouter(Core core) {
    super(core);
  }

  public boolean canLayout(Graph2 graph) {
    return canLayoutCore(graph);
  }

  public void doLayout(Graph2 graph) {
    DegreeTracker hider = new DegreeTracker(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == ec.edge().target()) {
        GraphLayoutUtils.resetEdge(graph, ec.edge());
        hider.hide(ec.edge());
      }
    }
    try {
      doLayoutCore(graph);
    } finally {
      hider.restore();
    }
  }
}
