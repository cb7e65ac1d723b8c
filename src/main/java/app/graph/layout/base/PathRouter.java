package app.graph.layout.base;

import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.layout.planar.GraphContext;
import app.layout.planar.Port;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Puts an edge that is out of a planar embedding back in along a route through its faces. The
 * route leaves the source just after the opposite of the start edge and reaches the target just
 * after the opposite of the end edge; each edge it crosses is split at a new node where the route
 * passes. An edge that crosses nothing goes back in as it is; otherwise it is replaced by the
 * path of edges between the crossings.
 */
public class PathRouter {
  private final GraphContext context;

  public PathRouter(GraphContext context) {
    this.context = context;
  }

  /** Returns the edges the operation now runs along, from its source to its target. */
  public EdgeList route(EdgeList crossings, Edge2 startEdge, Edge2 endEdge, Edge2 operation) {
    Graph2 graph = context.graph();
    // insertBefore(x, atSource) puts x just after the opposite of startEdge. Both anchors are read
    // before anything changes.
    Edge2 atSource = context.next(context.oppositeEdge(startEdge));
    Edge2 atTarget = context.next(context.oppositeEdge(endEdge));
    if (crossings.isEmpty()) {
      // Both directions of the operation go back in, the reverse one at the target.
      Edge2 back = context.oppositeEdge(operation);
      graph.insertEdge(operation);
      graph.insertEdge(back);
      context.insertBefore(operation, atSource);
      context.insertBefore(back, atTarget);
      context.setPath(operation, new EdgeList(operation));
      context.refresh();
      return new EdgeList(operation);
    }
    // Which side each crossed edge is met from, found before the embedding changes.
    Port face = context.getPort(atSource);
    List<Edge2> crossed = new ArrayList<>();
    List<Boolean> fromEdgeSide = new ArrayList<>();
    for (EdgeCursor ec = crossings.cursor(); ec.ok(); ec.next()) {
      Edge2 c = ec.edge();
      boolean fromSide = contains(face, c);
      crossed.add(c);
      fromEdgeSide.add(fromSide);
      // If c lies on the current face, the route goes on into the face of c's opposite edge;
      // otherwise it goes into the face of c.
      face = context.getPort(fromSide ? context.oppositeEdge(c) : c);
    }
    EdgeList path = new EdgeList();
    Node2 previous = operation.source();
    // k crossings give k + 1 route edges, and the last round, with c null, ends at the target. For
    // 2 crossings the route runs source, split, split, target.
    for (int i = 0; i <= crossed.size(); i++) {
      Edge2 c = i < crossed.size() ? crossed.get(i) : null;
      // Splitting changes the faces, which is why they were all read in the loop above.
      Node2 next = c == null ? operation.target() : context.splitEdge(c);
      Edge2 e = graph.createEdge(previous, next);
      context.registerEdge(e);
      path.add(e);
      if (i == 0) {
        context.insertBefore(e, atSource);
      } else {
        // previous is the crossing node just made. The route arrives there along the reverse of
        // the prior route edge.
        placeAtCrossing(previous, context.oppositeEdge((Edge2) path.get(i - 1)), e, fromEdgeSide.get(i - 1));
      }
      if (c == null) {
        context.insertBefore(context.oppositeEdge(e), atTarget);
      }
      previous = next;
    }
    context.setPath(operation, path);
    context.refresh();
    return path;
  }

  /**
   * Orders the four edges at a crossing node: the part towards the crossed edge's target, then
   * the route edge into the face on the far side, the part towards its source, and the route edge
   * back into the face the route came from. When the route comes from the crossed edge's own face
   * the two route edges swap.
   */
  private void placeAtCrossing(Node2 v, Edge2 back, Edge2 forward, boolean fromEdgeSide) {
    Edge2 toTarget = null;
    Edge2 toSource = null;
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      if (e != back && e != forward) {
        // The first other edge is taken as the part towards the crossed edge's target.
        if (toTarget == null) {
          toTarget = e;
        } else {
          toSource = e;
        }
      }
    }
    final List<Edge2> order = Arrays.asList(toTarget, fromEdgeSide ? forward : back, toSource,
        fromEdgeSide ? back : forward);
    v.sortOutEdges((a, b) -> Integer.compare(order.indexOf(a), order.indexOf(b)));
  }

  private static boolean contains(Port face, Edge2 e) {
    for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
      if (ec.edge() == e) {
        return true;
      }
    }
    return false;
  }
}
