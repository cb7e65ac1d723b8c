package layout.orthogonal.grouping;

import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.layout.planar.GraphContext;
import app.layout.planar.GroupingListener;
import app.layout.planar.Port;

/**
 * Keeps the marks and weights the edge labeler gives the edges on the edges of the embedding as
 * it changes: the parts of a split edge take its values, a merged edge those of its first part.
 */
class PenaltyCalculator implements GroupingListener {
  private final EdgeMap[] maps;

  PenaltyCalculator(GraphContext context, EdgeMap startFlags, EdgeMap excludedFlags,
      EdgeMap bendRequests, EdgeMap edgeWeights) {
    // The context is not kept; each map is copied on its own, so their order has no effect.
    maps = new EdgeMap[] {startFlags, excludedFlags, bendRequests, edgeWeights};
  }

  public void splitEdge(Edge2 original, Edge2[] parts) {
    for (EdgeMap map : maps) {
      for (Edge2 part : parts) {
        // Every part takes the original's value, so a flag or weight is repeated on each part.
        map.set(part, map.get(original));
      }
    }
  }

  public void mergeEdge(Edge2[] parts, Edge2 merged) {
    for (EdgeMap map : maps) {
      // Only the first part's values survive; those of the other parts are dropped.
      map.set(merged, map.get(parts[0]));
    }
  }

  public void mirrorSide(Edge2 edge, Port[] oldFaces, Port[] newFaces) {
  }

  public void clearMirror(Edge2 edge, Port[] oldFaces, Port[] newFaces) {
  }
}
