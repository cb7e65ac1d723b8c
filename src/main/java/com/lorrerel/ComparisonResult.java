package com.lorrerel;

/**
 * The order of two values.
 */
public enum ComparisonResult {
  LESS, EQUAL, GREATER;

  /** The result that a compareTo value (negative, zero or positive) stands for. */
  public static ComparisonResult order(int comparison) {
    // Only the sign counts: -5 and -1 both give LESS.
    return comparison < 0 ? LESS : comparison == 0 ? EQUAL : GREATER;
  }
}
