package app.binding;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The text of a field for decimal numbers in the notation of a locale: digits, one decimal
 * separator and a leading minus sign.
 */
class LabelKeys extends LabelPainter {
  private final char separator;

  LabelKeys(Locale locale) {
    // A null locale falls back to the default one.
    separator = DecimalFormatSymbols.getInstance(locale != null ? locale : Locale.getDefault())
        .getDecimalSeparator();
  }

  boolean accepts(String text) {
    // The separator is quoted so that "." is taken literally. With a comma, "-3," is accepted as a
    // start.
    return text.matches("-?[0-9]*(" + java.util.regex.Pattern.quote(String.valueOf(separator)) + "[0-9]*)?");
  }
}
