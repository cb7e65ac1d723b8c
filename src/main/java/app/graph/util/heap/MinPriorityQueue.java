package app.graph.util.heap;

import app.graph.model.Node2;

/**
 * A priority queue of nodes that gives the node of smallest priority first.
 */
public interface MinPriorityQueue {
  /**
   * A node goes in once; update changes the priority of a queued node.
   */
  void add(Node2 v, double priority);

  /** Changes the priority of a node in the queue. */
  void update(Node2 v, double priority);

  /** Removes and returns the node of smallest priority. */
  Node2 removeMin();

  boolean contains(Node2 v);

  boolean isEmpty();
}
