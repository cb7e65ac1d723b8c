package layout.crossing;

/**
 * Told when a phase of the hierarchic layout starts its work.
 */
public interface Tracer {
  /**
   * Gets no data, so it can only note that a phase has begun.
   */
  void trace();
}
