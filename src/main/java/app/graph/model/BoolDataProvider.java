package app.graph.model;

/**
 * Gives a value for each key (usually a node or an edge), read as an object,
 * an int, a double or a boolean.
 */
public interface BoolDataProvider {
  /**
   * The value for the key as an object. The other getters give it as one type.
   */
  Object get(Object key);

  int getInt(Object key);

  double getDouble(Object key);

  boolean getBool(Object key);
}
