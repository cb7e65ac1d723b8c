package app.binding;

import java.util.Locale;

/**
 * A decimal option with a smallest and a largest value, shown with a number of decimals.
 */
public class DecimalRangeBean extends Bean {
  public static final String MIN_KEY = "DecimalRange.min";
  public static final String MAX_KEY = "DecimalRange.max";
  public static final String DECIMALS_KEY = "DecimalRange.decimals";
  public static final String LOCALE_KEY = "DecimalRange.locale";
  public static final String SELECT_TEXT_KEY = "DecimalRange.selectText";

  public DecimalRangeBean(String name, double value, double min, double max) {
    super(name, Double.class, Double.valueOf(value));
    setAttribute(MIN_KEY, Double.valueOf(min));
    setAttribute(MAX_KEY, Double.valueOf(max));
    // Two decimals unless the attribute is changed later.
    setAttribute(DECIMALS_KEY, Integer.valueOf(2));
    // The default locale is read once here; a later change of the default is not followed.
    setAttribute(LOCALE_KEY, Locale.getDefault());
  }
}
