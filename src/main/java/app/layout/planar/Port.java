package app.layout.planar;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;

/**
 * A face of a planar embedding: the cycle of edges that runs around it, each edge followed by
 * the next one on the boundary.
 */
public class Port {
  /**
   * Package access lets the embedding fill the boundary; other classes read it through edges().
   */
  final EdgeList edges = new EdgeList();

  /** The edges around the face, in order; the cursor may be moved around the cycle. */
  public EdgeCursor edges() {
    return edges.cursor();
  }

  public String toString() {
    return "Face" + edges;
  }
}
