package events;

/**
 * Receives the sections and attributes of an attribute XML document as they are read.
 */
public interface Paint2 {
  void startSection(String name);

  void endSection(String name);

  /** The value is a String, an Integer or a Double. */
  void setAttribute(String key, Object value);
}
