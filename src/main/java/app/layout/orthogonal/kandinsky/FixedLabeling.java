package app.layout.orthogonal.kandinsky;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.LabelingStage;

/**
 * Keeps the shape of the present route of every edge marked in its edge map; every other edge
 * without a shape starts along the axis on which its nodes lie further apart.
 */
public class FixedLabeling implements LabelingStage {
  private LabelGraph labelGraph;
  private EdgeMap edgeMap;

  public void setEdgeMap(EdgeMap edgeMap) {
    this.edgeMap = edgeMap;
  }

  public void setLabelGraph(LabelGraph labelGraph) {
    this.labelGraph = labelGraph;
  }

  public void placeLabels() {
    for (EdgeCursor ec = labelGraph.getGraph().edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // A shape is kept only when there is an edge map and it marks the edge; an empty kept shape
      // counts as none.
      String kept = edgeMap != null && edgeMap.getBool(e) ? labelGraph.currentShape(e) : null;
      if (kept != null && !kept.isEmpty()) {
        labelGraph.setShape(e, kept);
        // Marks the edge for the routing stage, whose isFixed reads this mark.
        labelGraph.mark(e);
      } else if (labelGraph.getShape(e) == null) {
        // A shape set by an earlier stage is left as it is.
        labelGraph.setShape(e, labelGraph.shapeFor(e, steep(labelGraph, e)));
      }
    }
  }

  /** Whether the nodes of the edge lie further apart vertically than horizontally. */
  static boolean steep(LabelGraph labelGraph, Edge2 e) {
    Graph2 g = labelGraph.getGraph();
    // Ties count as steep, so an edge between nodes with the same centre starts vertically.
    return Math.abs(g.getCenterY(e.target()) - g.getCenterY(e.source()))
        >= Math.abs(g.getCenterX(e.target()) - g.getCenterX(e.source()));
  }
}
