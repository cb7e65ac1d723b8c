package app.graphml.io;

/**
 * The names under which label size policies are written.
 */
final class AutoSizePolicy {
  private AutoSizePolicy() {
  }

  /** The name that {@link LabelConfigurator#parseAutoSizePolicy} reads back as the policy. */
  static String toName(byte policy) {
    // Every code not listed, 0 included, is written as content.
    switch (policy) {
      case 1:
        return "node_width";
      case 2:
        return "node_height";
      case 3:
        return "node_size";
      case 4:
        return "none";
      default:
        return "content";
    }
  }
}
