package app.graph.algo;

import app.graph.model.Graph2;
import app.graph.model.Node2;

/**
 * Disjoint sets of the nodes of a graph; each node starts in a set of its own.
 */
class UnionFind {
  private final int[] parent;

  UnionFind(Graph2 g) {
    parent = new int[g.nodeCount()];
    for (int i = 0; i < parent.length; i++) parent[i] = i;
  }

  private int find(int i) {
    while (parent[i] != i) {
      // Path halving: each node on the walk is linked to its grandparent, which shortens later
      // finds.
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }

  boolean connected(Node2 a, Node2 b) {
    return find(a.index()) == find(b.index());
  }

  void union(Node2 a, Node2 b) {
    // The root of a's set goes under the root of b's set.
    parent[find(a.index())] = find(b.index());
  }
}
