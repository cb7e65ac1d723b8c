package com.lorrerel.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Whole numbers packed into one row of bits, each in its own named segment, the first segment
 * appended at the high end.
 */
public class BitMask<F> {
  /**
   * Order matters: the first segment appended holds the highest bits.
   */
  private final List<BitSegment<F>> mSegments = new ArrayList<>();
  private long mBits;

  /**
   * Appending a segment changes the shift of every earlier one while mBits stays as it is, so all
   * segments should be appended before any value is set.
   */
  public void appendSegment(BitSegment<F> segment) {
    // The 63-bit limit keeps every bit below the sign bit of the long.
    if (getLength() + segment.getLength() > 63)
      throw new IllegalArgumentException("BitMask holds at most 63 bits");
    mSegments.add(segment);
  }

  /** The number of bits of all segments. */
  public int getLength() {
    int length = 0;
    for (BitSegment<F> segment : mSegments)
      length += segment.getLength();
    return length;
  }

  /** Stores value in the field's segment, keeping only as many low bits as the segment has. */
  public void setMask(F field, int value) {
    int shift = shiftOf(field);
    long mask = ((1L << segmentOf(field).getLength()) - 1) << shift;
    // Surplus bits of value are dropped: a 3-bit segment given 9 stores 1.
    mBits = (mBits & ~mask) | (((long) value << shift) & mask);
  }

  public int getIntValue(F field) {
    // The int cast keeps only the low 32 bits of a longer segment.
    return (int) ((mBits >>> shiftOf(field)) & ((1L << segmentOf(field).getLength()) - 1));
  }

  /** All bits, the first segment highest. */
  public long getBits() {
    return mBits;
  }

  public void setBits(long bits) {
    // Bits above getLength are cleared.
    mBits = bits & ((1L << getLength()) - 1);
  }

  private BitSegment<F> segmentOf(F field) {
    for (BitSegment<F> segment : mSegments) {
      // When two segments share a field, the first one wins.
      if (segment.getField().equals(field))
        return segment;
    }
    throw new IllegalArgumentException("No segment " + field);
  }

  private int shiftOf(F field) {
    // With segments A of 4 bits then B of 3 bits, A's shift is 3 and B's is 0.
    int shift = getLength();
    for (BitSegment<F> segment : mSegments) {
      shift -= segment.getLength();
      if (segment.getField().equals(field))
        return shift;
    }
    throw new IllegalArgumentException("No segment " + field);
  }
}
