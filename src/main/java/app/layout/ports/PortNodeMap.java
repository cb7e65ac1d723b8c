package app.layout.ports;

import app.layout.planar.Port;

import java.util.IdentityHashMap;

/** A value for each face of a planar embedding; null for a face without one. */
public class PortNodeMap {
  /**
   * Faces are told apart by reference, not by equals.
   */
  private final IdentityHashMap<Port, Object> values = new IdentityHashMap<>();

  public void set(Port port, Object value) {
    values.put(port, value);
  }

  public Object get(Port port) {
    return values.get(port);
  }
}
