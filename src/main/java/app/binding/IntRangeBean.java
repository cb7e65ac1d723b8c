package app.binding;

/**
 * An integer option with a smallest and a largest value.
 */
public class IntRangeBean extends Bean {
  public static final String MIN_KEY = "IntRange.min";
  public static final String MAX_KEY = "IntRange.max";
  /** The attribute saying whether the text of the field is selected when it is typed over. */
  public static final String SELECT_TEXT_KEY = "IntRange.selectText";

  /**
   * The value is not clamped to the bounds here; IntegerFormat clamps only typed text.
   */
  public IntRangeBean(String name, int value, int min, int max) {
    super(name, Integer.class, Integer.valueOf(value));
    setAttribute(MIN_KEY, Integer.valueOf(min));
    setAttribute(MAX_KEY, Integer.valueOf(max));
  }
}
