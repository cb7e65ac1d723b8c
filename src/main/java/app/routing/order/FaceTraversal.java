package app.routing.order;

import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.layout.planar.FaceCursor;
import app.layout.planar.GraphContext;
import app.layout.planar.Port;

/**
 * Walks the faces of a planar embedding to choose its outer face: before the embedding is built,
 * the face with the most edges, if none is chosen yet; once it is built, the face with the most
 * edges that have a direction and are not filtered out.
 */
public class FaceTraversal {
  private final EdgeIntMap edgeDirections;
  private final EdgeMap edgeFilter;

  /** The dummy nodes are not needed to choose a face; edgeFilter may be null. */
  public FaceTraversal(IntNodeMap dummyNodes, EdgeIntMap edgeDirections, EdgeMap edgeFilter) {
    this.edgeDirections = edgeDirections;
    this.edgeFilter = edgeFilter;
  }

  public void start(GraphContext context) {
    // A face chosen before start is kept; finish always chooses again.
    if (context.outerPort() == null) {
      context.setOuterFace(largest(context, false));
    }
  }

  public void finish(GraphContext context) {
    context.setOuterFace(largest(context, true));
  }

  private Port largest(GraphContext context, boolean directedOnly) {
    Port largest = null;
    int most = -1;
    for (FaceCursor fc = context.faces(); fc.ok(); fc.next()) {
      int size = 0;
      for (EdgeCursor ec = fc.face().edges(); ec.ok(); ec.next()) {
        // Before the embedding is built every edge counts; afterwards only edges with a side that
        // the filter does not mark.
        if (!directedOnly || edgeDirections.getSide(ec.edge()) != EdgeIntMap.SIDE_NONE
            && (edgeFilter == null || !edgeFilter.getBool(ec.edge()))) {
          size++;
        }
      }
      // Only a strictly larger count wins, so ties go to the first face found; with no faces the
      // result is null.
      if (size > most) {
        most = size;
        largest = fc.face();
      }
    }
    return largest;
  }
}
