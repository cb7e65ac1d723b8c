package app.binding;

/**
 * Something that offers a fixed list of values to choose from.
 */
public interface OptionsHolder {
  /**
   * The values to choose from, in the order they are offered.
   */
  Object[] getOptions();
}
