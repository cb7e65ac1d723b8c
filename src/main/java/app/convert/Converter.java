package app.convert;

/**
 * Turns values into text and back.
 */
public interface Converter {
  /**
   * The text for the value; the type says which kind of value is meant.
   */
  String format(Object value, Class type);

  /** The value of the given type that the text stands for; an unreadable text throws. */
  Object parse(String text, Class type);
}
