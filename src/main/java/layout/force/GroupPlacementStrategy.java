package layout.force;

import app.graph.model.BoolDataProvider;
import app.graph.model.Node2;
import app.layout.grouping.GraphTester;

import java.util.IdentityHashMap;

/**
 * Keeps group nodes whose bounds are fixed in place and keeps the nodes inside such a group within
 * its bounds. The fixed groups are the ones marked in the data provider under
 * {@link #FIXED_BOUNDS_KEY}.
 */
public class GroupPlacementStrategy extends Stage {
  /** Key of the data provider that marks the group nodes whose bounds are fixed. */
  public static final Object FIXED_BOUNDS_KEY = "layout.force.GroupPlacementStrategy.FIXED_BOUNDS";

  /** For every node inside a fixed group: the bounds x, y, width, height of that group. */
  private final IdentityHashMap<ForceNode, double[]> cages = new IdentityHashMap<>();

  @Override
  protected void prepare(ForceLayout layout) {
    cages.clear();
    BoolDataProvider fixed = layout.graph.getDataProvider(FIXED_BOUNDS_KEY);
    // Without the provider no node is held or caged.
    if (fixed == null) {
      return;
    }
    GraphTester tester = new GraphTester(layout.graph);
    try {
      for (ForceNode n : layout.nodes) {
        if (tester.isGroupNode(n.node) && fixed.getBool(n.node)) {
          // Mass 1 makes move() ignore the forces on the fixed group.
          n.setMass(1);
        }
        // Walks up the ancestors; the break keeps only the nearest fixed group. Its bounds are
        // read once, here.
        for (Node2 p = tester.getParent(n.node); p != null; p = tester.getParent(p)) {
          if (tester.isGroupNode(p) && fixed.getBool(p)) {
            cages.put(n, new double[] {layout.graph.getX(p), layout.graph.getY(p),
                layout.graph.getWidth(p), layout.graph.getHeight(p)});
            break;
          }
        }
      }
    } finally {
      tester.dispose();
    }
  }

  @Override
  protected void constrain(ForceLayout layout) {
    for (java.util.Map.Entry<ForceNode, double[]> en : cages.entrySet()) {
      ForceNode n = en.getKey();
      double[] b = en.getValue();
      // Keeps the whole width inside; a group at x 0 and width 100 keeps a node 20 wide within
      // centers 10 to 90.
      n.x = clamp(n.x, b[0] + n.width / 2, b[0] + b[2] - n.width / 2);
      n.y = clamp(n.y, b[1] + n.height / 2, b[1] + b[3] - n.height / 2);
    }
  }

  /** The value within [min,max]; the middle of both if the range is empty. */
  static double clamp(double v, double min, double max) {
    if (min > max) {
      // A node larger than its cage sits in the middle.
      return (min + max) / 2;
    }
    return Math.max(min, Math.min(max, v));
  }
}
