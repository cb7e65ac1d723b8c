package app.convert;

/**
 * The converters of option values.
 */
public final class Partition {
  private static final Converter DEFAULT = new Converter() {
    public String format(Object value, Class type) {
      return String.valueOf(value);
    }

    public Object parse(String text, Class type) {
      try {
        // Fully qualified since this class is also named Partition.
        return app.util.Partition.instance().parse(text, type);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalArgumentException(text, e);
      }
    }
  };

  private Partition() {
  }

  /** The converter of plain values: numbers, booleans, strings and whatever has valueOf(String). */
  public static Converter getConverter() {
    return DEFAULT;
  }
}
