/*
 * Checked exception that Graph.setParent throws when the parent is the vertex itself or lies
 * within it.
 */
package com.lorrerel.graph;

public class GroupCycleException extends Exception {
  public GroupCycleException() {
  }

  public GroupCycleException(String message) {
    super(message);
  }
}
