/*
 * Checked exception declared by Graph methods that need a group, such as childCount,
 * isGroupCollapsed and setParent.
 */
package com.lorrerel.graph;

public class GroupRequiredException extends Exception {
  public GroupRequiredException() {
  }

  public GroupRequiredException(String message) {
    super(message);
  }
}
