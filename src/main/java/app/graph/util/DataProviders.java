package app.graph.util;

import app.graph.model.BoolDataProvider;

/**
 * Ready-made data providers.
 */
public class DataProviders {
  private DataProviders() {
  }

  /** A provider that gives the same value for every key. */
  public static BoolDataProvider constant(final Object value) {
    // The value is captured once; each typed read casts it, so getInt and getDouble need a Number
    // and getBool a Boolean.
    return new BoolDataProvider() {
      public Object get(Object key) {
        return value;
      }

      public int getInt(Object key) {
        return ((Number) value).intValue();
      }

      public double getDouble(Object key) {
        return ((Number) value).doubleValue();
      }

      public boolean getBool(Object key) {
        return (Boolean) value;
      }
    };
  }
}
