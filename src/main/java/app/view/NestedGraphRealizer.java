/*
 * Paints a folder node's inner graph inside its box, after the shape's own content. The inner
 * graph's edges are painted first and its nodes after them, so nodes cover the edge ends.
 */
package app.view;

import java.awt.Graphics2D;

import app.graph.model.EdgeCursor;
import app.graph.model.NodeCursor;

/**
 * A node figure that shows, inside its box, the inner graph of a folder node.
 */
public class NestedGraphRealizer extends StyledShape {
  private RealizedGraph graph;

  public NestedGraphRealizer() {
  }

  public NestedGraphRealizer(Figure f) {
    super(f);
    // A copy shares the inner graph only when the source is also a NestedGraphRealizer; otherwise
    // its graph stays null.
    if (f instanceof NestedGraphRealizer) {
      graph = ((NestedGraphRealizer) f).graph;
    }
  }

  public Figure createCopy(Figure f) {
    return new NestedGraphRealizer(f);
  }

  /** Sets the inner graph to show. */
  public void setGraph(RealizedGraph graph) {
    this.graph = graph;
  }

  protected void paintContent(Graphics2D gfx) {
    super.paintContent(gfx);
    if (graph == null) {
      return;
    }
    // A separate graphics copy keeps the clip from reaching the caller's graphics, and finally
    // disposes of it even if painting throws.
    Graphics2D g = (Graphics2D) gfx.create();
    try {
      g.clip(getBounds());
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        graph.getEdgeRealizer(ec.edge()).paint(g);
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        graph.getNodeRealizer(nc.node()).paintPreservingState(g);
      }
    } finally {
      g.dispose();
    }
  }
}
