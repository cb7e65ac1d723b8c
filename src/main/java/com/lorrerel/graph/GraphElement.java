package com.lorrerel.graph;

import java.util.HashMap;

/**
 * A vertex or an edge. Its attributes are kept here and read and written through its graph, which
 * records the changes for undo.
 */
public abstract class GraphElement {
  private final EID mEID;
  /**
   * Package-private so the graph can read and write attributes; outside code goes through the
   * graph.
   */
  final HashMap<String, Object> mAttributes = new HashMap<String, Object>();

  GraphElement(EID eid) {
    mEID = eid;
  }

  public EID eid() {
    return mEID;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + mEID;
  }
}
