/*
 * Checked exception that Graph.makeGroup throws for a vertex that has edges or is already a group.
 */
package com.lorrerel.graph;

public class GroupNotAllowedException extends Exception {
  public GroupNotAllowedException() {
  }

  public GroupNotAllowedException(String message) {
    super(message);
  }
}
