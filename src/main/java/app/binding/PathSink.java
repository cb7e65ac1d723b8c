package app.binding;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import app.convert.Converter;

/**
 * Reads and writes decimal numbers in the notation of a locale, keeping read values between a
 * smallest and a largest one.
 */
class PathSink implements Converter {
  private final NumberFormat format;
  private final double min;
  private final double max;

  PathSink(Locale locale, double min, double max) {
    format = NumberFormat.getNumberInstance(locale != null ? locale : Locale.getDefault());
    // No group separators are written, and parsing stops at one, so a text like "1,000" is
    // rejected below.
    format.setGroupingUsed(false);
    format.setMaximumFractionDigits(6);
    this.min = min;
    this.max = max;
  }

  public String format(Object value, Class type) {
    return value == null ? null : format.format(((Number) value).doubleValue());
  }

  /** Throws NumberFormatException for a text that is no number. */
  public Object parse(String text, Class type) {
    ParsePosition pos = new ParsePosition(0);
    Number n = format.parse(text.trim(), pos);
    // A text that only starts with a number, such as "12abc", leaves pos short of the end and is
    // rejected.
    if (n == null || pos.getIndex() != text.trim().length()) {
      throw new NumberFormatException(text);
    }
    // Values out of range are clamped, not rejected: with min 0 and max 100, "150" reads as 100.
    return Double.valueOf(Math.max(min, Math.min(max, n.doubleValue())));
  }
}
