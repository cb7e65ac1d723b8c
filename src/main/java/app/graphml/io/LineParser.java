package app.graphml.io;

import app.geom.Point3;
import app.graph.model.DoublyLinkedList;

/**
 * Reads a Line element: the points of an edge path, each a point element with x and y.
 */
public class LineParser extends ElementParser {
  /**
   * A new list is made rather than the old one cleared, so a list returned earlier by getPath
   * stays as it was.
   */
  private DoublyLinkedList path = new DoublyLinkedList();
  private double x;
  private double y;

  public void clearAttributes() {
    super.clearAttributes();
    path = new DoublyLinkedList();
  }

  public void startElement(String name) {
    // Depth 0 means a point element is starting. Its coordinates reset, so a point without x or y
    // gets 0.
    if (depth == 0) {
      x = 0;
      y = 0;
    }
    super.startElement(name);
  }

  public void setNumberAttribute(String name, Number value) {
    // Only the attributes of the point itself, at depth 1, set the coordinates.
    if (depth == 1 && "x".equals(name)) {
      x = value.doubleValue();
    } else if (depth == 1 && "y".equals(name)) {
      y = value.doubleValue();
    }
    super.setNumberAttribute(name, value);
  }

  public void endElement(String name) {
    // super runs first, and the point is added only once the depth is back at 0.
    super.endElement(name);
    if (depth == 0 && "point".equals(name)) {
      path.add(new Point3(x, y));
    }
  }

  /** The points read, as Point3. */
  public DoublyLinkedList getPath() {
    return path;
  }
}
