package app.graphml.io;

import java.io.IOException;

/**
 * Writes the attributes and sections of one element of a graph file: a graph, a node, an edge
 * or one of their parts.
 */
public interface ElementWriter {
  /**
   * The caller has opened the element of o; this writes its attributes and child elements into it.
   */
  void write(Object o, XmlWriter h) throws IOException;
}
