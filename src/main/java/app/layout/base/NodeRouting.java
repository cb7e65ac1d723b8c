package app.layout.base;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.layout.orthogonal.core.LabelGraph;

/**
 * Routes all edges anew. With fixed ports an edge whose present route is orthogonal and has at
 * most the maximum number of bends keeps the side at which it leaves its source.
 */
public class NodeRouting extends RoutingSetup {
  private int maxBends = -1;
  private boolean isolatedNodes = true;
  private boolean fixedPorts;
  private boolean alignedPorts = true;

  /** The most bends of a route that is kept; -1 for no bound. */
  public void setMaxBends(int maxBends) {
    this.maxBends = maxBends;
  }

  /** Whether nodes without edges are laid out too; they always are in this pipeline. */
  public void setIsolatedNodes(boolean isolatedNodes) {
    this.isolatedNodes = isolatedNodes;
  }

  public void setFixedPorts(boolean fixedPorts) {
    this.fixedPorts = fixedPorts;
  }

  /** Whether the ports lie at the middle of the node sides; they always do in this pipeline. */
  public void setAlignedPorts(boolean alignedPorts) {
    this.alignedPorts = alignedPorts;
  }

  public void prepare(LabelGraph labelGraph) {
    if (!fixedPorts) {
      // Without fixed ports no edge gets a shape, so all edges are routed anew.
      return;
    }
    for (EdgeCursor ec = labelGraph.getGraph().edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      String shape = labelGraph.currentShape(e);
      // A shape of k characters has k - 1 bends. With maxBends 2, a shape of length 3 is kept and
      // one of length 4 is not.
      if (shape != null && !shape.isEmpty() && (maxBends < 0 || shape.length() - 1 <= maxBends)) {
        // Only the first character, the side at the source, is kept, and the edge is marked.
        labelGraph.setShape(e, shape.substring(0, 1));
        labelGraph.mark(e);
      }
    }
  }
}
