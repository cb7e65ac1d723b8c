package app.util;

import java.net.URL;

/**
 * Finds resources on the class path.
 */
public class ResourceLoader {
  private ResourceLoader() {
  }

  /** The location of the named class-path resource, or null if there is none. */
  public static URL openResource(String name) {
    // Uses the context class loader of the calling thread, so the result can depend on that
    // thread.
    return Thread.currentThread().getContextClassLoader().getResource(name);
  }
}
