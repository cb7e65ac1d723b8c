package parser;

/**
 * Receives the elements and attributes of a graph file as they are read.
 */
public interface ParseHandler {
  void startElement(String name);

  void endElement(String name);

  void setStringAttribute(String name, String value);

  /**
   * Numeric values come here; all others arrive through setStringAttribute.
   */
  void setNumberAttribute(String name, Number value);
}
