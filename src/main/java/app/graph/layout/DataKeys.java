package app.graph.layout;

/**
 * Data keys under which a view tells an animated layout run where it starts and ends.
 */
public final class DataKeys {
  /**
   * Distinct strings, so a lookup by one never finds the other.
   */
  public static final Object START_HANDLER = "app.graph.layout.DataKeys.START_HANDLER";
  public static final Object END_HANDLER = "app.graph.layout.DataKeys.END_HANDLER";

  private DataKeys() {
  }
}
