package app.graph.util;

import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;

/**
 * Makes node and edge maps that keep their values in a given array, at the
 * index of the node or edge. Changes through the map show in the array.
 */
public class ArrayFactory {
  private ArrayFactory() {
  }

  /**
   * The array is not copied: writes through the map land in the caller's array, and its length
   * must cover every index used.
   */
  public static ArrayMap wrap(int[] values) {
    return new ArrayMap(values);
  }

  public static ArrayMap wrap(double[] values) {
    return new ArrayMap(values);
  }

  public static ArrayMap wrap(boolean[] values) {
    return new ArrayMap(values);
  }

  public static ArrayMap wrap(Object[] values) {
    return new ArrayMap(values);
  }

  /** A map over one array of int, double, boolean or object values. */
  public static class ArrayMap implements IntNodeMap, EdgeMap {
    private final Object array;

    ArrayMap(Object array) {
      this.array = array;
    }

    private static int index(Object key) {
      // Any key that is not a Node2 is cast to Edge2, so any other key type throws
      // ClassCastException.
      return key instanceof Node2 ? ((Node2) key).index() : ((Edge2) key).index();
    }

    public Object get(Object key) {
      // Reflective access boxes primitive elements; an int[] element comes back as an Integer.
      return java.lang.reflect.Array.get(array, index(key));
    }

    public int getInt(Object key) {
      // For other arrays the double is truncated toward zero, e.g. 2.7 gives 2 and -2.7 gives -2.
      return array instanceof int[] ? ((int[]) array)[index(key)] : (int) getDouble(key);
    }

    public double getDouble(Object key) {
      if (array instanceof double[]) return ((double[]) array)[index(key)];
      if (array instanceof int[]) return ((int[]) array)[index(key)];
      return ((Number) get(key)).doubleValue();
    }

    public boolean getBool(Object key) {
      // An object array must hold Booleans here; a null element throws on unboxing.
      return array instanceof boolean[] ? ((boolean[]) array)[index(key)] : (Boolean) get(key);
    }

    public void set(Object key, Object value) {
      // Array.set unboxes for primitive arrays; a value that does not fit the element type throws
      // IllegalArgumentException.
      java.lang.reflect.Array.set(array, index(key), value);
    }

    public void setInt(Object key, int value) {
      // The int widens straight into a double array; all other arrays go through set.
      if (array instanceof double[]) ((double[]) array)[index(key)] = value;
      else set(key, value);
    }

    public void setDouble(Object key, double value) {
      set(key, value);
    }

    public void setBool(Object key, boolean value) {
      set(key, value);
    }
  }
}
