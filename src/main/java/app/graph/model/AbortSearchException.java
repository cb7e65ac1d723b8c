package app.graph.model;

/**
 * Thrown by a search callback to end the search at once.
 */
public class AbortSearchException extends RuntimeException {
  /**
   * Unchecked, so it can pass through callbacks that declare no exceptions.
   */
  public AbortSearchException(String message) {
    super(message);
  }
}
