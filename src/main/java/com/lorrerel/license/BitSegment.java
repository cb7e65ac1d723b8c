package com.lorrerel.license;

/**
 * A named run of bits in a BitMask.
 */
public abstract class BitSegment<F> {
  private final F mField;
  private final int mLength;

  /**
   * The length is not checked; a length of 0 gives a segment that always reads 0.
   */
  protected BitSegment(F field, int length) {
    mField = field;
    mLength = length;
  }

  public F getField() {
    return mField;
  }

  public int getLength() {
    return mLength;
  }
}
