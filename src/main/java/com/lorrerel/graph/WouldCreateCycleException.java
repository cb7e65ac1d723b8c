/*
 * Checked exception that GraphAlgorithm.assertWouldNotCreateCycle throws when the proposed edge
 * would close a cycle.
 */
package com.lorrerel.graph;

public class WouldCreateCycleException extends Exception {
  public WouldCreateCycleException() {
  }

  public WouldCreateCycleException(String message) {
    super(message);
  }
}
