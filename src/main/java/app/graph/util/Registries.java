package app.graph.util;

/**
 * The registries of graphs.
 */
public final class Registries {
  /**
   * Only a holder for the nested interface; it is never instantiated.
   */
  private Registries() {
  }

  /** A registry a graph creates for itself. */
  public interface Registry {
  }
}
