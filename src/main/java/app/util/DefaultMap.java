/*
 * Lets one object serve as both an int node map and an edge map. Each get and set accessor, keyed
 * by any Object, throws UnsupportedOperationException, so a call to one that a subclass leaves
 * alone fails at once and never returns a default.
 */
package app.util;

import app.graph.model.EdgeMap;
import app.graph.model.IntNodeMap;

/**
 * Base for node and edge maps that compute their values: every method fails
 * until a subclass overrides it.
 */
public class DefaultMap implements IntNodeMap, EdgeMap {
  public Object get(Object key) {
    throw new UnsupportedOperationException();
  }

  public int getInt(Object key) {
    throw new UnsupportedOperationException();
  }

  public double getDouble(Object key) {
    throw new UnsupportedOperationException();
  }

  public boolean getBool(Object key) {
    throw new UnsupportedOperationException();
  }

  /**
   * The setters fail as well, so a computed map stays read-only unless a subclass overrides set,
   * setInt, setDouble or setBool.
   */
  public void set(Object key, Object value) {
    throw new UnsupportedOperationException();
  }

  public void setInt(Object key, int value) {
    throw new UnsupportedOperationException();
  }

  public void setDouble(Object key, double value) {
    throw new UnsupportedOperationException();
  }

  public void setBool(Object key, boolean value) {
    throw new UnsupportedOperationException();
  }
}
