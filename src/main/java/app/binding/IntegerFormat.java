package app.binding;

import app.convert.Converter;

/**
 * Reads and writes whole numbers, keeping read values between a smallest and a largest one.
 */
class IntegerFormat implements Converter {
  private final int min;
  private final int max;

  IntegerFormat(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public String format(Object value, Class type) {
    // Null stays null, and fractions are cut off: 2.7 is written as "2".
    return value == null ? null : Integer.toString(((Number) value).intValue());
  }

  /** Throws NumberFormatException for a text that is no whole number. */
  public Object parse(String text, Class type) {
    int v = Integer.parseInt(text.trim());
    // Values outside the range are clamped: with 0..10, " 15 " reads as 10.
    return Integer.valueOf(Math.max(min, Math.min(max, v)));
  }
}
