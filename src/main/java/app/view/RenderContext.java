package app.view;

/**
 * The registry objects of realized graphs.
 */
public class RenderContext {
  /** The registry a realized graph creates for itself. */
  public static class Factory implements app.graph.util.Registries.Registry {
  }
}
