package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;

import java.util.Comparator;

/**
 * Orders the edges at one node from left to right by the node at their other ends. The tables
 * are indexed by node index: the layer of each node and its position in the layer, -1 for a
 * stand-in node. An edge to a stand-in stands for an edge within the layer, whose far end is
 * the other neighbour of the stand-in: those to the left come first, those to the right last,
 * the farther ones nearer the middle, so that they nest. The edges to other layers lie between
 * them by the position of their far ends. The side and rank tables, indexed by edge index, hold
 * the side (-1, 0, 1) and the rank (from 1, 0 for none yet) that each edge end got at its source
 * (top) and at its target (bottom); they break ties between ends at the same far node. The
 * modes are not read.
 */
class Ordering {
  private final int[] index;
  private final int[] relative;
  private final byte[] topSide;
  private final int[] topRank;
  private final byte[] bottomSide;
  private final int[] bottomRank;

  private Ordering(int[] index, int[] relative, byte[] topSide, int[] topRank, byte[] bottomSide,
      int[] bottomRank) {
    this.index = index;
    this.relative = relative;
    this.topSide = topSide;
    this.topRank = topRank;
    this.bottomSide = bottomSide;
    this.bottomRank = bottomRank;
  }

  static Ordering create(Graph2 graph, Layering layers, EdgeClassifier measures, int[] index,
      int[] relative, byte[] topSide, int[] topRank, byte[] bottomSide, int[] bottomRank,
      byte firstMode, byte secondMode) {
    // The graph, layers, measures and modes are not kept. The arrays are held by reference, so
    // later writes to them change the order.
    return new Ordering(index, relative, topSide, topRank, bottomSide, bottomRank);
  }

  static Ordering create(int[] index, int[] relative, byte[] topSide, int[] topRank,
      byte[] bottomSide, int[] bottomRank, byte firstMode, byte secondMode) {
    return new Ordering(index, relative, topSide, topRank, bottomSide, bottomRank);
  }

  /** Breaks ties: by the side and rank of the far ends if byRank, else by the input order. */
  Comparator firstComparator(final boolean byRank) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Edge2 a = (Edge2) o1;
        Edge2 b = (Edge2) o2;
        // Without byRank, the edge with the lower index comes first.
        return byRank ? compareRanks(a, b, common(a, b)) : Integer.compare(a.index(), b.index());
      }
    };
  }

  /** Orders from left to right; ends at the same far node tie unless byRank. */
  Comparator secondComparator(final boolean byRank) {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Edge2 a = (Edge2) o1;
        Edge2 b = (Edge2) o2;
        Node2 v = common(a, b);
        Node2 na = farNode(a, v);
        Node2 nb = farNode(b, v);
        // Group 0 (in-layer, left) comes first, then group 1 (other layers), then group 2
        // (in-layer, right).
        int result = Integer.compare(group(v, na), group(v, nb));
        if (result == 0) result = Integer.compare(value(v, na), value(v, nb));
        if (result == 0 && byRank) result = compareRanks(a, b, v);
        return result;
      }
    };
  }

  private int compareRanks(Edge2 a, Edge2 b, Node2 v) {
    Edge2 fa = farEdge(a, v);
    Edge2 fb = farEdge(b, v);
    Node2 na = farNode(a, v);
    Node2 nb = farNode(b, v);
    // Side first, then rank; rank 0 means none yet, so an unranked end sorts before ranked ones on
    // the same side.
    int result = Integer.compare(side(fa, na), side(fb, nb));
    return result != 0 ? result : Integer.compare(rank(fa, na), rank(fb, nb));
  }

  private int side(Edge2 e, Node2 end) {
    // The end is looked up by whether it is the far edge's source (top table) or its target
    // (bottom table); for a self-loop the source is taken.
    return end == e.source() ? topSide[e.index()] : bottomSide[e.index()];
  }

  private int rank(Edge2 e, Node2 end) {
    return end == e.source() ? topRank[e.index()] : bottomRank[e.index()];
  }

  /** 0 for an edge within the layer to the left, 2 to the right, 1 for other layers. */
  private int group(Node2 v, Node2 far) {
    if (index[far.index()] != index[v.index()]) return 1;
    // An equal position counts as right.
    return relative[far.index()] < relative[v.index()] ? 0 : 2;
  }

  private int value(Node2 v, Node2 far) {
    // Other layers ascend by far position; in-layer ones are negated so the farther ones sit
    // nearer the middle. With v at 5, far ends 3 and 1 give -3 before -1, and far ends 9 and 7
    // give -9 before -7.
    return group(v, far) == 1 ? relative[far.index()] : -relative[far.index()];
  }

  /** The node both edges are incident to. */
  private static Node2 common(Edge2 a, Edge2 b) {
    // When the edges share both ends, the source of a is taken.
    return a.source() == b.source() || a.source() == b.target() ? a.source() : a.target();
  }

  /** The edge that reaches the far end: the edge itself, or the other edge of its stand-in. */
  private Edge2 farEdge(Edge2 e, Node2 v) {
    Node2 o = e.opposite(v);
    if (relative[o.index()] >= 0) return e;
    for (EdgeCursor ec = o.edges(); ec.ok(); ec.next()) {
      if (ec.edge() != e) return ec.edge();
    }
    return e;
  }

  private Node2 farNode(Edge2 e, Node2 v) {
    Edge2 f = farEdge(e, v);
    return f == e ? e.opposite(v) : f.opposite(e.opposite(v));
  }
}
