package layout.crossing;

/**
 * The base spacing of the edge ends at each side of a node, replacing the default.
 */
public interface LabelKeys {
  /** The base spacing at the side: 0 north, 1 east, 2 south, 3 west. */
  double valueAt(int side);
}
