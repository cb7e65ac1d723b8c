package app.routing.order;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.layout.planar.FaceCursor;
import app.layout.planar.GraphContext;
import app.layout.planar.Port;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Walks the faces of a planar embedding, the outer face first, and numbers the nodes in the order
 * the walk meets them on edges that have a direction and are not filtered out.
 */
public class FaceTraversal {
  private final IntNodeMap nodeOrder;
  private final EdgeIntMap edgeDirections;
  private final EdgeMap edgeFilter;

  /** nodeOrder receives the numbers and may be null; edgeFilter may be null. */
  public FaceTraversal(IntNodeMap nodeOrder, EdgeIntMap edgeDirections, EdgeMap edgeFilter) {
    this.nodeOrder = nodeOrder;
    this.edgeDirections = edgeDirections;
    this.edgeFilter = edgeFilter;
  }

  /** Makes sure the embedding has an outer face: the face with the most edges, if none is set. */
  public void start(GraphContext context) {
    if (context.outerPort() == null) {
      Port largest = null;
      for (FaceCursor fc = context.faces(); fc.ok(); fc.next()) {
        if (largest == null || fc.face().edges().size() > largest.edges().size()) {
          largest = fc.face();
        }
      }
      context.setOuterFace(largest);
    }
  }

  /** Numbers the nodes, from 0 on; nodes the walk does not meet keep their number. */
  public void finish(GraphContext context) {
    if (nodeOrder == null) {
      return;
    }
    List<Port> faces = new ArrayList<>();
    if (context.outerPort() != null) {
      faces.add(context.outerPort());
    }
    for (FaceCursor fc = context.faces(); fc.ok(); fc.next()) {
      if (fc.face() != context.outerPort()) {
        faces.add(fc.face());
      }
    }
    HashSet<Node2> met = new HashSet<>();
    for (Port face : faces) {
      for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        if (edgeDirections.getSide(e) != EdgeIntMap.SIDE_NONE
            && (edgeFilter == null || !edgeFilter.getBool(e)) && met.add(e.source())) {
          nodeOrder.setInt(e.source(), met.size() - 1);
        }
      }
    }
  }
}
