package app.graph.model;

/**
 * Thrown when a graph does not have the structure an algorithm needs, for
 * example when a tree layout is given a graph with a cycle.
 */
public class InvalidGraphException extends RuntimeException {
  /**
   * Unchecked, so callers need not declare it where an algorithm may reject a graph.
   */
  public InvalidGraphException(String message) {
    super(message);
  }
}
