package app.routing.planar;

import app.graph.algo.PathCounter;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.NodeList2;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the edges of a graph by a node order into forward edges, which run to a later node, and
 * backward edges, and finds the cheapest path from the first node of the order to the last.
 */
public class PathFinder {
  private final Graph2 graph;
  private final BoolDataProvider edgeCost;
  private final List<Edge2> forward = new ArrayList<>();
  private final List<Edge2> backward = new ArrayList<>();
  private EdgeList path = new EdgeList();

  /** The cost of an edge is read by getInt. */
  public PathFinder(Graph2 graph, BoolDataProvider edgeCost) {
    this.graph = graph;
    this.edgeCost = edgeCost;
  }

  /** The nodes in their order, and the rank of every node by node index. */
  public void run(NodeList2 nodes, int[] ranks) {
    // Both lists are cleared, so each run replaces the previous split rather than adding to it.
    forward.clear();
    backward.clear();
    // Indexed by edge index, so every edge index must be below edgeCount.
    double[] length = new double[graph.edgeCount()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // Edges between nodes of equal rank, self-loops among them, go to the backward list.
      length[e.index()] = edgeCost.getInt(e);
      (ranks[e.source().index()] < ranks[e.target().index()] ? forward : backward).add(e);
    }
    // With fewer than two nodes there is no first-to-last pair, so the path is empty.
    path = nodes.size() < 2 ? new EdgeList()
        : PathCounter.shortestPath(graph, nodes.first(), nodes.last(), true, length);
  }

  /** The cheapest path from the first node to the last. */
  public EdgeList result() {
    return path;
  }

  /**
   * The same list that run clears and refills, so a held reference changes with the next run.
   */
  public List<Edge2> forwardEdges() {
    return forward;
  }

  public List<Edge2> backwardEdges() {
    return backward;
  }
}
