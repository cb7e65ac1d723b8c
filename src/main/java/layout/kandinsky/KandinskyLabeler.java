package layout.kandinsky;

import app.geom.Point3;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.layout.orthogonal.core.LabelGraph;
import app.layout.orthogonal.core.LabelingStage;

/**
 * The labeling stage of a compact Kandinsky layout. A flagged edge keeps the shape of its present
 * route unless its ends lie further apart than the maximum length. Any other edge leaves its source
 * along the axis on which its nodes lie further apart and bends once, or runs straight where its
 * nodes lie less than the gap apart across that axis.
 */
public class KandinskyLabeler implements LabelingStage {
  private LabelGraph labelGraph;
  private EdgeMap flags;
  /**
   * The default lets every flagged edge with a shape keep it.
   */
  private int maxLength = Integer.MAX_VALUE;
  private int gap;

  public void setFlags(EdgeMap flags) {
    this.flags = flags;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  public void setGap(int gap) {
    this.gap = gap;
  }

  public void setLabelGraph(LabelGraph labelGraph) {
    this.labelGraph = labelGraph;
  }

  public void placeLabels() {
    app.graph.layout.Graph2 graph = labelGraph.getGraph();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // An unflagged edge, or a flagged one without a current shape, gets a computed shape.
      String kept = flags.getBool(e) ? labelGraph.currentShape(e) : null;
      if (kept != null
          && Point3.distance(graph.getSourcePoint(e), graph.getTargetPoint(e)) <= maxLength) {
        labelGraph.setShape(e, kept);
        labelGraph.mark(e);
        continue;
      }
      Point3 s = graph.getCenter(e.source());
      Point3 t = graph.getCenter(e.target());
      // Equal offsets count as horizontal.
      boolean vertical = Math.abs(t.y - s.y) > Math.abs(t.x - s.x);
      String shape = labelGraph.shapeFor(e, vertical);
      // Only the first mark is kept. With the gap left at 0, no edge is shortened this way.
      if (Math.abs(vertical ? t.x - s.x : t.y - s.y) < gap && shape.length() > 1) {
        shape = shape.substring(0, 1);
      }
      labelGraph.setShape(e, shape);
    }
  }
}
