package app.routing.planar;

import app.graph.layout.base.OrdererBase;
import app.graph.model.BoolDataProvider;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;
import app.layout.planar.GraphContext;
import app.util.DefaultMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Shared state and steps of the st-augmenters: the node order that ranks the nodes from the
 * global source to the global sink, and the edge orders around the nodes that follow the ranks.
 */
public abstract class AugmenterBase {
  protected GraphContext context;
  protected Graph2 graph;
  /** Whether augment has run; the results are readable only then. */
  protected boolean assigned;
  protected Node2 globalSource;
  protected Node2 globalSink;
  /** The cheapest path from the global source to the global sink, along the outer face. */
  protected EdgeList outerFace;
  /** The cost of each edge, read by getInt. */
  protected BoolDataProvider edgeCost;
  protected OrdererBase orderer;
  /** The node whose edge order gives the edge the outer face runs along: the global source. */
  protected Node2 anchor;
  protected Edge2 anchorEdge;
  /** Sorts the edges at a node by the rank of their other end, rising. */
  protected final RankOrder edgeOrder = new RankOrder(1);
  /** Sorts the edges at a node by the rank of their other end, falling. */
  protected final RankOrder portOrder = new RankOrder(-1);
  protected final Route route = new Route();
  private boolean randomized;
  private int iterations;
  private EdgeMap fixedEdges;

  /** Whether nodes of equal standing are ordered at random. */
  public void setRandomized(boolean randomized) {
    this.randomized = randomized;
  }

  /** How many random node orders are tried; the one with the cheapest outer path is kept. */
  public void setIterations(int iterations) {
    this.iterations = iterations;
  }

  /** The fixed edges, which never serve as the link between two nodes that follow in the order. */
  public void setFixedEdges(EdgeMap fixedEdges) {
    this.fixedEdges = fixedEdges;
  }

  /** The edges of the graph. */
  public EdgeList getEdges() {
    return new EdgeList(graph.edges());
  }

  /** The priority of each node in the order: its degree, or a random value when randomized. */
  protected BoolDataProvider nodeWeights() {
    // Seeded with the node count, the random weights repeat for any graph with the same number of
    // nodes.
    final Random random = new Random(graph.nodeCount());
    final int[] weights = new int[graph.nodeCount()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // Random weights lie in 0 to 65535.
      weights[nc.node().index()] = randomized ? random.nextInt(1 << 16) : nc.node().degree();
    }
    return new DefaultMap() {
      public int getInt(Object node) {
        return weights[((Node2) node).index()];
      }
    };
  }

  /**
   * Orders the nodes, writes the rank of each node (from 1) into ranks and returns the nodes in
   * order. The first node is the global source and the anchor, the last the global sink.
   */
  protected NodeList2 addFaceEdgesSetup(int[] ranks, PathFinder finder) {
    NodeList2 order = new NodeList2();
    int best = Integer.MAX_VALUE;
    // Without randomized, one order is tried; with it, at least one, even if iterations is 0 or
    // less.
    for (int i = 0; i < (randomized ? Math.max(1, iterations) : 1); i++) {
      NodeList2 candidate = new NodeList2();
      orderer.order(candidate);
      int rank = 1;
      for (NodeCursor nc = candidate.cursor(); nc.ok(); nc.next()) {
        ranks[nc.node().index()] = rank++;
      }
      // The finder reads the ranks of this candidate, which were just written.
      finder.run(candidate, ranks);
      int cost = 0;
      for (EdgeCursor ec = finder.result().cursor(); ec.ok(); ec.next()) {
        cost += edgeCost.getInt(ec.edge());
      }
      // Only a strictly cheaper order replaces the kept one, so ties keep the earlier order.
      if (cost < best) {
        best = cost;
        order = candidate;
      }
      if (randomized) {
        // The new weights apply from the next round on; the first round uses the orderer's
        // priorities as they stand.
        orderer.setPriorities(nodeWeights());
      }
    }
    // The last candidate's ranks are still in the array, so the kept order's ranks are written
    // back.
    int rank = 1;
    for (NodeCursor nc = order.cursor(); nc.ok(); nc.next()) {
      ranks[nc.node().index()] = rank++;
    }
    globalSource = order.first();
    globalSink = order.last();
    anchor = globalSource;
    anchorEdge = null;
    return order;
  }

  /**
   * Links each node of the order to the next one where an edge that is neither reversed nor fixed
   * joins them: the edge becomes the first edge of the later node and the last edge of the earlier.
   */
  protected void addFaceEdges(IntNodeMap firstEdges, IntNodeMap lastEdges, NodeList2 order) {
    Node2 previous = null;
    for (NodeCursor nc = order.cursor(); nc.ok(); nc.next()) {
      Node2 v = nc.node();
      if (previous != null) {
        // Only the earlier node's out-edges count, so an edge pointing back from the later node
        // does not link them.
        for (EdgeCursor ec = previous.outEdges(); ec.ok(); ec.next()) {
          Edge2 e = ec.edge();
          if (e.target() == v && !context.isReversed(e) && (fixedEdges == null || !fixedEdges.getBool(e))) {
            firstEdges.set(v, e);
            lastEdges.set(previous, e);
            // Only the first matching edge links a pair.
            break;
          }
        }
      }
      previous = v;
    }
  }

  /** Puts every edge into the edge list of both its end nodes. */
  protected void indexByNode(EdgeList edges, IntNodeMap byNode) {
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      // A self-loop goes into the list of its node twice.
      for (Node2 v : new Node2[] {e.source(), e.target()}) {
        EdgeList list = (EdgeList) byNode.get(v);
        if (list == null) {
          list = new EdgeList();
          byNode.set(v, list);
        }
        list.add(e);
      }
    }
  }

  /** Compares the edges at a node by the rank of the node at their other end. */
  protected static class RankOrder implements Comparator {
    private final int sign;
    private int[] ranks;
    private Node2 node;

    RankOrder(int sign) {
      this.sign = sign;
    }

    public void setRanks(int[] ranks) {
      this.ranks = ranks;
    }

    public void setNode(Node2 node) {
      this.node = node;
    }

    public int compare(Object a, Object b) {
      // sign 1 sorts by rising rank and -1 by falling rank; ranks and node must be set before
      // compare.
      return sign * Integer.compare(ranks[((Edge2) a).opposite(node).index()],
          ranks[((Edge2) b).opposite(node).index()]);
    }
  }

  /**
   * The order of the edges around a node, given by edges that end at the node; the node's
   * outgoing edges are their opposite edges.
   */
  protected class Route {
    private EdgeList path;

    public void setPath(EdgeList path) {
      this.path = path;
    }

    /** Puts the outgoing edges of the node in the order of the path; the others follow. */
    public void orderEdges(Node2 node) {
      final List<Edge2> order = new ArrayList<>();
      for (EdgeCursor ec = path.cursor(); ec.ok(); ec.next()) {
        Edge2 out = context.oppositeEdge(ec.edge());
        // Edges without an opposite and repeats are left out, so each edge keeps its first
        // position.
        if (out != null && !order.contains(out)) {
          order.add(out);
        }
      }
      node.sortOutEdges((a, b) -> Integer.compare(rank(order, (Edge2) a), rank(order, (Edge2) b)));
    }

    private int rank(List<Edge2> order, Edge2 e) {
      int i = order.indexOf(e);
      // Edges not on the path share the last rank and sort after all listed edges.
      return i < 0 ? order.size() : i;
    }
  }
}
