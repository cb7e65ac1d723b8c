package app.layout.ports;

import app.layout.planar.Port;

import java.util.List;

/** A cursor over the faces of a planar embedding, in the order they were found. */
public class PortCursor {
  private final List<Port> ports;
  /**
   * Starts at 0; for an empty list ok() is false at once and port() throws.
   */
  private int pos;

  public PortCursor(List<Port> ports) {
    this.ports = ports;
  }

  public boolean ok() {
    return pos < ports.size();
  }

  public void next() {
    pos++;
  }

  public Port port() {
    return ports.get(pos);
  }
}
