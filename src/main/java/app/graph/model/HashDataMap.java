/*
 * Stores typed values per key in one HashMap, so one instance can serve as a node map or an edge
 * map; a missing key reads as 0 or false.
 */
package app.graph.model;

import java.util.HashMap;

/**
 * Node or edge map held in a hash table; keys without a value read as null, 0 or false.
 */
class HashDataMap implements IntNodeMap, EdgeMap {
  private final HashMap<Object, Object> values = new HashMap<>();

  public Object get(Object key) {
    return values.get(key);
  }

  public int getInt(Object key) {
    Object v = get(key);
    // A key never set reads as 0, and a stored value must be a Number; for example, setInt(k, 3)
    // followed by getDouble(k) gives 3.0.
    return v == null ? 0 : ((Number) v).intValue();
  }

  public double getDouble(Object key) {
    Object v = get(key);
    return v == null ? 0 : ((Number) v).doubleValue();
  }

  public boolean getBool(Object key) {
    Object v = get(key);
    return v != null && (Boolean) v;
  }

  public void set(Object key, Object value) {
    values.put(key, value);
  }

  public void setInt(Object key, int value) {
    values.put(key, value);
  }

  public void setDouble(Object key, double value) {
    values.put(key, value);
  }

  public void setBool(Object key, boolean value) {
    values.put(key, value);
  }
}
