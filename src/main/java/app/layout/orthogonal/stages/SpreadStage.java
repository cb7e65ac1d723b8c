package app.layout.orthogonal.stages;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.LabelingStage;

/**
 * Gives every edge without a shape one bend. Spread, the edges leaving one node start upward or
 * downward and sideways by turns, so they leave from more sides; else they all start upward or
 * downward.
 */
public class SpreadStage implements LabelingStage {
  private LabelGraph labelGraph;
  private boolean spread;

  public void setSpread(boolean spread) {
    this.spread = spread;
  }

  public void setLabelGraph(LabelGraph labelGraph) {
    this.labelGraph = labelGraph;
  }

  public void placeLabels() {
    for (NodeCursor nc = labelGraph.getGraph().nodes(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      // The alternation restarts at each node.
      int k = 0;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        if (labelGraph.getShape(e) == null) {
          // k advances only when spreading and only for edges that get a shape here, so the first,
          // third, fifth such edge start upward or downward.
          labelGraph.setShape(e, labelGraph.shapeFor(e, !spread || k++ % 2 == 0));
        }
      }
    }
  }
}
