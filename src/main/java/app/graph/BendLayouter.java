package app.graph;

import app.geom.Point3;
import app.graph.layout.Core;
import app.graph.layout.EdgePath;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

/**
 * Runs a layouter that moves the nodes, then moves the bends of every edge along: each bend moves
 * by the scaled mean of the moves of the edge's two end nodes.
 */
public class BendLayouter implements Core {
  private final Scaling scaling;
  private final Core core;

  public BendLayouter(Scaling scaling, Core core) {
    this.scaling = scaling;
    this.core = core;
  }

  public boolean canLayout(Graph2 graph) {
    return core.canLayout(graph);
  }

  public void doLayout(Graph2 graph) {
    // Centers are saved by node index before the core runs, so each move can be measured
    // afterwards; every index must be below nodeCount.
    double[] before = new double[graph.nodeCount() * 2];
    for (Node2 v : graph.getNodeArray()) {
      before[2 * v.index()] = graph.getCenterX(v);
      before[2 * v.index() + 1] = graph.getCenterY(v);
    }
    core.doLayout(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      int s = 2 * e.source().index();
      int t = 2 * e.target().index();
      // E.g. source moved by 10, target by 20, factor 0.5: every point of the edge moves by 7.5.
      double dx = scaling.scale((graph.getCenterX(e.source()) - before[s] + graph.getCenterX(e.target()) - before[t]) / 2);
      double dy = scaling.scale((graph.getCenterY(e.source()) - before[s + 1] + graph.getCenterY(e.target()) - before[t + 1]) / 2);
      EdgePath path = graph.getEdgePath(e);
      for (int i = 0; i < path.size(); i++) {
        Point3 p = path.pointAt(i);
        path.setPoint(i, p.x + dx, p.y + dy);
      }
    }
  }
}
