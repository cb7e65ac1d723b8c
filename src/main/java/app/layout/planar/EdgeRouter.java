package app.layout.planar;

import app.graph.layout.base.PathRouter;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Routes edges that are out of a planar embedding back in, each across as few edges as it can:
 * a breadth-first search through the faces, from the faces at the source to those at the target.
 */
public class EdgeRouter {
  private final GraphContext context;

  public EdgeRouter(GraphContext context) {
    this.context = context;
  }

  /** Routes each edge of the list that is not reversed; its opposite edge goes along. */
  public void route(EdgeList edges) {
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      // A reversed edge is skipped because routing its opposite also places it.
      if (!context.isReversed(ec.edge())) {
        routeEdge(ec.edge());
      }
    }
  }

  /**
   * Takes the edges that are not reversed out and routes them again, round after round, until a
   * round crosses no fewer edges than the one before or the bound of rounds is reached; -1 means
   * no bound.
   */
  public void reroute(int bound, EdgeList edges) {
    int before = Integer.MAX_VALUE;
    // Compares with !=, so -1 never matches and the rounds go on until no gain; 0 gives no round.
    for (int round = 0; round != bound; round++) {
      int crossings = 0;
      for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
        if (!context.isReversed(ec.edge())) {
          // The edge, its parts and its opposite come out before being routed again.
          context.removeEdges(new EdgeList(ec.edge()));
          crossings += routeEdge(ec.edge());
        }
      }
      // The first round always passes, since before starts at the largest int. The routes of the
      // last round stay even when it is stopped.
      if (crossings >= before) {
        return;
      }
      before = crossings;
    }
  }

  /** Routes one edge that is out of the embedding; returns how many edges it crosses. */
  private int routeEdge(Edge2 e) {
    HashMap<Port, Edge2> reachedBy = new HashMap<>();
    HashMap<Port, Edge2> startAt = new HashMap<>();
    ArrayDeque<Port> queue = new ArrayDeque<>();
    for (EdgeCursor ec = e.source().outEdges(); ec.ok(); ec.next()) {
      Port face = context.getPort(ec.edge());
      // putIfAbsent returns null only the first time, so a face met at two edges is queued once,
      // with the first edge.
      if (startAt.putIfAbsent(face, ec.edge()) == null) {
        queue.add(face);
      }
    }
    HashMap<Port, Edge2> endAt = new HashMap<>();
    for (EdgeCursor ec = e.target().outEdges(); ec.ok(); ec.next()) {
      endAt.putIfAbsent(context.getPort(ec.edge()), ec.edge());
    }
    while (!queue.isEmpty()) {
      Port face = queue.removeFirst();
      // A face at both ends gives an empty list: the edge crosses nothing.
      if (endAt.containsKey(face)) {
        EdgeList crossed = new EdgeList();
        Port f = face;
        // Start faces never get a reachedBy entry, so the walk back ends at a start face.
        while (reachedBy.containsKey(f)) {
          Edge2 c = reachedBy.get(f);
          // Added at the front, so the list runs from source to target.
          crossed.add(0, context.oppositeEdge(c));
          f = context.getPort(context.oppositeEdge(c));
        }
        new PathRouter(context).route(crossed, context.oppositeEdge(context.prev(startAt.get(f))),
            context.oppositeEdge(context.prev(endAt.get(face))), e);
        return crossed.size();
      }
      for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
        // The face on the other side of the edge; a step across it costs one crossing, so
        // breadth-first order finds the fewest.
        Port other = context.getPort(context.oppositeEdge(ec.edge()));
        if (!startAt.containsKey(other) && !reachedBy.containsKey(other)) {
          reachedBy.put(other, context.oppositeEdge(ec.edge()));
          queue.add(other);
        }
      }
    }
    // No end face reachable: nothing is routed.
    return 0;
  }
}
