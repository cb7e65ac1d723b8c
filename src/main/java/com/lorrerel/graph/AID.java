package com.lorrerel.graph;

import com.lorrerel.RKey;

import java.util.Objects;

/**
 * The key of a named part of a graph element (an edge's annotation, a vertex's weight label):
 * the element's EID plus the part's name.
 */
public final class AID implements RKey {
  private final EID mEID;
  private final String mKey;

  public AID(EID eid, String key) {
    mEID = eid;
    mKey = key;
  }

  public EID eid() {
    return mEID;
  }

  public String key() {
    return mKey;
  }

  @Override
  public boolean equals(Object o) {
    // Compares both parts with Objects.equals, so null parts are handled.
    return o instanceof AID && Objects.equals(((AID) o).mEID, mEID) && Objects.equals(((AID) o).mKey, mKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mEID, mKey);
  }

  @Override
  public String toString() {
    // For example EID 7 with key "weight" prints as 7:weight.
    return mEID + ":" + mKey;
  }
}
