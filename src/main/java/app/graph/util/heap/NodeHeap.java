/*
 * Keeps the nodes in an array-based binary min-heap, where slot i has children 2i+1 and 2i+2. Each
 * node's slot and priority are recorded in arrays indexed by node index. All arrays are sized to
 * the graph's node count at construction.
 */
package app.graph.util.heap;

import app.graph.model.Graph2;
import app.graph.model.Node2;

/**
 * A binary min-heap of the nodes of one graph, with their priorities; it
 * finds a node's place in the heap by the node's index.
 */
public class NodeHeap implements MinPriorityQueue {
  private final Node2[] heap;
  private final double[] priority;
  /**
   * Holds each node's slot in heap, or -1 while the node is not in the heap; contains reads this.
   */
  private final int[] position;
  private int size;

  public NodeHeap(Graph2 g) {
    int n = g.nodeCount();
    heap = new Node2[n];
    priority = new double[n];
    position = new int[n];
    java.util.Arrays.fill(position, -1);
  }

  public void add(Node2 v, double p) {
    heap[size] = v;
    position[v.index()] = size;
    priority[v.index()] = p;
    up(size++);
  }

  public void update(Node2 v, double p) {
    int i = position[v.index()];
    double old = priority[v.index()];
    priority[v.index()] = p;
    // A smaller priority can only move the node toward the root, and a larger or equal one only
    // toward the leaves.
    if (p < old) up(i);
    else down(i);
  }

  public Node2 removeMin() {
    Node2 min = heap[0];
    position[min.index()] = -1;
    size--;
    if (size > 0) {
      // The last element fills the root and sinks; for example, removing 1 from priorities 1, 3, 2
      // puts 2 at the root, and it stays there because 2 <= 3.
      heap[0] = heap[size];
      position[heap[0].index()] = 0;
      down(0);
    }
    heap[size] = null;
    return min;
  }

  public boolean contains(Node2 v) {
    return position[v.index()] >= 0;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  private double key(int i) {
    return priority[heap[i].index()];
  }

  private void up(int i) {
    while (i > 0 && key((i - 1) / 2) > key(i)) {
      swap(i, (i - 1) / 2);
      i = (i - 1) / 2;
    }
  }

  private void down(int i) {
    while (true) {
      int c = 2 * i + 1;
      if (c >= size) return;
      if (c + 1 < size && key(c + 1) < key(c)) c++;
      if (key(i) <= key(c)) return;
      swap(i, c);
      i = c;
    }
  }

  private void swap(int i, int j) {
    Node2 t = heap[i];
    heap[i] = heap[j];
    heap[j] = t;
    position[heap[i].index()] = i;
    position[heap[j].index()] = j;
  }
}
