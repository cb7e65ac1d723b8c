package com.lorrerel.graph;

import com.lorrerel.RKey;

/**
 * The identity of a vertex or an edge within its graph. EIDs are compared by value, so an EID
 * read back from a file or a selection finds the same element again.
 */
public final class EID implements RKey, Comparable<EID> {
  private final int mValue;

  public EID(int value) {
    mValue = value;
  }

  public int value() {
    return mValue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EID && ((EID) o).mValue == mValue;
  }

  @Override
  public int hashCode() {
    // The value itself serves as hash, matching equals.
    return mValue;
  }

  @Override
  public int compareTo(EID o) {
    // Orders by value, consistent with equals.
    return Integer.compare(mValue, o.mValue);
  }

  @Override
  public String toString() {
    return Integer.toString(mValue);
  }
}
