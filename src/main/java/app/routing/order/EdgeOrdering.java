package app.routing.order;

import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.layout.planar.GraphContext;

import java.util.Comparator;
import java.util.HashMap;

/**
 * The order in which the edges go into a planar embedding: fixed edges first, then edges with a
 * direction, then the others, each group in edge order. Applied to an embedding, the edges that
 * join parts not yet joined, taken in this order, stay in as a spanning forest; all other edges
 * go out, to be routed back in one at a time.
 */
public class EdgeOrdering {
  private final Graph2 graph;
  private final BoolDataProvider sides;
  private final EdgeMap fixedEdges;
  private final HashMap<Edge2, Integer> rank = new HashMap<>();
  private GraphContext context;
  private EdgeList low;
  private EdgeList high;

  /** The side of each edge is read by getInt, SIDE_NONE for none; fixedEdges may be null. */
  public EdgeOrdering(Graph2 graph, BoolDataProvider sides, EdgeMap fixedEdges) {
    this.graph = graph;
    this.sides = sides;
    this.fixedEdges = fixedEdges;
  }

  public void compute() {
    int i = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next(), i++) {
      Edge2 e = ec.edge();
      // Group 0 holds the fixed edges, group 1 the edges with a side, group 2 the rest.
      int group = fixedEdges != null && fixedEdges.getBool(e) ? 0 : sides.getInt(e) != EdgeIntMap.SIDE_NONE ? 1 : 2;
      // Multiplying by edgeCount keeps the groups apart: with 10 edges, edge 3 of group 1 ranks
      // 13, before any group-2 edge at 20 or more.
      rank.put(e, group * graph.edgeCount() + i);
    }
  }

  /**
   * The edges to route: the lists keep only edges that are not reversed, in the computed order;
   * edges added after compute come last.
   */
  public void assign(GraphContext context, EdgeList low, EdgeList high) {
    this.context = context;
    this.low = low;
    this.high = high;
    for (EdgeList list : new EdgeList[] {low, high}) {
      // The loop walks a copy, because entries are removed from the list during the walk.
      for (EdgeCursor ec = new EdgeList(list.cursor()).cursor(); ec.ok(); ec.next()) {
        if (context.isReversed(ec.edge())) {
          list.remove(ec.edge());
        }
      }
      // Edges with no rank, added after compute, sort after all ranked ones.
      list.sort(Comparator.comparingInt(e -> rank.getOrDefault(e, Integer.MAX_VALUE)));
    }
  }

  /** Keeps the spanning forest in the embedding and takes the other listed edges out. */
  public void apply() {
    int[] parent = new int[graph.nodeCount()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
    }
    EdgeList out = new EdgeList();
    // high is walked first, so its edges claim the forest before those of low.
    for (EdgeList list : new EdgeList[] {high, low}) {
      for (EdgeCursor ec = new EdgeList(list.cursor()).cursor(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        int a = root(parent, e.source().index());
        int b = root(parent, e.target().index());
        if (a != b) {
          // The edge joins two trees, so it stays in the embedding and leaves the list of edges to
          // route.
          parent[a] = b;
          list.remove(e);
        } else {
          // The edge closes a cycle, so it is taken out and stays in its list to be routed back.
          out.add(e);
        }
      }
    }
    // All removals happen at once, after the walk, so the embedding is not changed mid-iteration.
    context.removeEdges(out);
  }

  private static int root(int[] parent, int i) {
    while (parent[i] != i) {
      // Path halving points each visited entry at its grandparent, which keeps the trees shallow.
      i = parent[i] = parent[parent[i]];
    }
    return i;
  }
}
