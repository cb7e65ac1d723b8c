package app.graph.util;

import app.graph.model.BoolDataProvider;
import java.util.Comparator;

/**
 * Comparators for nodes and edges.
 */
public class EdgeComparators {
  private EdgeComparators() {
  }

  /** Orders keys by the double value the provider gives them, smallest first. */
  public static Comparator byValue(final BoolDataProvider values) {
    // Double.compare puts NaN after every number and -0.0 before 0.0.
    return (a, b) -> Double.compare(values.getDouble(a), values.getDouble(b));
  }
}
