package app.layout.orthogonal.kandinsky;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.LabelingStage;

/**
 * Gives every edge without a shape one bend: hierarchical, every edge leaves its source upward or
 * downward; else each edge starts along the axis on which its nodes lie further apart.
 */
public class HierarchicalLabeling implements LabelingStage {
  private LabelGraph labelGraph;
  private boolean hierarchical;

  public void setHierarchical(boolean hierarchical) {
    this.hierarchical = hierarchical;
  }

  public void setLabelGraph(LabelGraph labelGraph) {
    this.labelGraph = labelGraph;
  }

  public void placeLabels() {
    for (EdgeCursor ec = labelGraph.getGraph().edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      if (labelGraph.getShape(e) == null) {
        // Hierarchical forces the vertical start; steep decides only otherwise. Edges that already
        // have a shape are left alone.
        labelGraph.setShape(e, labelGraph.shapeFor(e, hierarchical || FixedLabeling.steep(labelGraph, e)));
      }
    }
  }
}
