package app.graph.model;

/**
 * A readable and writable map from nodes to values.
 */
public interface IntNodeMap extends BoolDataProvider {
  void set(Object key, Object value);

  /**
   * These typed setters pair with the getInt, getDouble and getBool reads.
   */
  void setInt(Object key, int value);

  void setDouble(Object key, double value);

  void setBool(Object key, boolean value);
}
