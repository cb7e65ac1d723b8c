package com.lorrerel;

/**
 * A degree of truth from 0 (false) through 0.5 (unknown) to 1 (true). Immutable.
 */
public final class FuzzyBoolean {
  public static final FuzzyBoolean FALSE = new FuzzyBoolean(0.0);
  public static final FuzzyBoolean UNK = new FuzzyBoolean(0.5);
  public static final FuzzyBoolean TRUE = new FuzzyBoolean(1.0);

  /**
   * Not held within 0 to 1: the constructor keeps any double it is given.
   */
  private final double mValue;

  public FuzzyBoolean(double value) {
    mValue = value;
  }

  public double value() {
    return mValue;
  }

  /**
   * The degree that the value stands for: a FuzzyBoolean's own, a number's, 1 or 0 for a
   * Boolean, and unknown (0.5) for null or anything else.
   */
  public static double doubleValue(Object value) {
    if (value instanceof FuzzyBoolean) {
      return ((FuzzyBoolean) value).mValue;
    } else if (value instanceof Number) {
      // Numbers are taken as they are, so 2 gives 2.0, not 1.
      return ((Number) value).doubleValue();
    } else if (value instanceof Boolean) {
      return (Boolean) value ? 1.0 : 0.0;
    }
    return UNK.mValue;
  }

  public static FuzzyBoolean getInstance(double value) {
    return new FuzzyBoolean(value);
  }

  /** The value as a FuzzyBoolean, read as doubleValue reads it. */
  public static FuzzyBoolean getInstance(Object value) {
    // An existing FuzzyBoolean is returned as it is, not copied.
    return value instanceof FuzzyBoolean ? (FuzzyBoolean) value : new FuzzyBoolean(doubleValue(value));
  }

  /** Reads back the text of toString, as saved documents hold it. */
  public static FuzzyBoolean valueOf(String text) {
    // Whitespace around the number is trimmed; text that is not a number throws
    // NumberFormatException.
    return new FuzzyBoolean(Double.parseDouble(text.trim()));
  }

  @Override
  public boolean equals(Object o) {
    // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, in step with
    // Double.hashCode.
    return o instanceof FuzzyBoolean && Double.compare(((FuzzyBoolean) o).mValue, mValue) == 0;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(mValue);
  }

  @Override
  public String toString() {
    return Double.toString(mValue);
  }
}
