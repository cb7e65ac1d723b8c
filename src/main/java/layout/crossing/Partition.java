package layout.crossing;

import app.graph.layout.Graph2;
import app.graph.model.Node2;

/**
 * The edge ends of a node split by side (0 north, 1 east, 2 south, 3 west), each side in three
 * runs: before, between and after.
 */
public class Partition {
  private final Segment[][] runs = new Segment[4][3];

  public Partition(Graph2 graph, Node2 node) {
    for (int side = 0; side < 4; side++) {
      // Three runs per side, all measuring the same side of the node.
      for (int i = 0; i < 3; i++) runs[side][i] = new Segment(graph, node, side);
    }
  }

  public Segment before(int side) {
    return runs[side][0];
  }

  public Segment between(int side) {
    return runs[side][1];
  }

  public Segment after(int side) {
    return runs[side][2];
  }

  /** The length of the side, over which its edge ends are spread. */
  public double spacing(int side) {
    // Any of the three runs would do, as all measure the same side.
    return runs[side][0].getWidth();
  }
}
