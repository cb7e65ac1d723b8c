/*
 * Checked exception that GraphAlgorithm.assertWouldNotCreateParallelEdge throws when the proposed
 * edge would duplicate an existing edge.
 */
package com.lorrerel.graph;

public class WouldCreateParallelEdgeException extends Exception {
  public WouldCreateParallelEdgeException() {
  }

  public WouldCreateParallelEdgeException(String message) {
    super(message);
  }
}
