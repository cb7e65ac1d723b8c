package app.layout;

import app.graph.layout.Graph2;
import app.graph.model.EdgeCursor;
import app.util.DebugLog;

import java.awt.geom.Rectangle2D;

/** Logs the measures of a finished layout: its size, and the number of edges and bends. */
public class Measures {
  public void measure(Graph2 graph) {
    int bends = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      // Each point of an edge path counts as one bend, so an edge with an empty path adds none.
      bends += graph.getEdgePath(ec.edge()).size();
    }
    Rectangle2D box = graph.getBounds();
    DebugLog.log(this, "layout " + box.getWidth() + " x " + box.getHeight() + ", "
        + graph.nodeCount() + " nodes, " + graph.edgeCount() + " edges, " + bends + " bends");
  }
}
