package com.lorrerel.graph;

/**
 * While attached, an edge is listed in its source's out list and its target's in list.
 */
public class Edge extends GraphElement {
  Vertex mSource;
  Vertex mTarget;

  Edge(EID eid) {
    super(eid);
  }

  void attach() {
    // Both ends must be set before the first attach.
    mSource.mOut.add(this);
    mTarget.mIn.add(this);
  }

  void detach() {
    mSource.mOut.remove(this);
    mTarget.mIn.remove(this);
  }

  /** Turns the edge around in place, recording nothing: a trial that the caller turns back. */
  public void reverse() {
    // Detach before swapping, since detach removes from the current ends' lists.
    detach();
    Vertex source = mSource;
    mSource = mTarget;
    mTarget = source;
    attach();
  }

  /**
   * Takes the edge out of its ends' edge lists without recording anything, so checks can run as
   * if it were gone. Returns whether it was attached, to hand to quickReconnect.
   */
  public boolean quickDisconnect() {
    // Membership in the source's out list marks the edge as attached.
    boolean attached = mSource.mOut.contains(this);
    if (attached) {
      detach();
    }
    return attached;
  }

  public void quickReconnect(boolean wasConnected) {
    if (wasConnected) {
      attach();
    }
  }
}
