package app.graph.algo;

import app.graph.model.Node2;

/**
 * Nodes kept in buckets by an integer value, taken out highest value first.
 */
interface BucketStructure {
  void insert(Node2 v, int value);

  void removeFromBucket(Node2 v, int value);

  /** Removes and returns a node of the highest value, or null if all buckets are empty. */
  Node2 popMax();

  /**
   * True when no bucket holds a node, that is when popMax would return null.
   */
  boolean isEmpty();

  void clear();
}
