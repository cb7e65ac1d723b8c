package layout.force;

import app.graph.model.Node2;
import app.layout.grouping.GraphTester;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The {@link ForceModel} of grouped graphs: group nodes stay out of the forces (their bounds follow
 * their contents afterwards), and each node is also pulled towards the center of the other nodes
 * in its group, so groups stay together.
 */
public class EdgeForce extends ForceModel {
  /**
   * Nodes for which prepare found the group test true; they never take part in the forces.
   */
  private final Set<Node2> groups = new HashSet<>();
  private final IdentityHashMap<Node2, Node2> parents = new IdentityHashMap<>();

  @Override
  protected boolean takesPart(ForceNode n) {
    return !groups.contains(n.node);
  }

  @Override
  protected void prepare(ForceLayout layout) {
    super.prepare(layout);
    groups.clear();
    parents.clear();
    GraphTester tester = new GraphTester(layout.graph);
    try {
      for (ForceNode n : layout.nodes) {
        if (tester.isGroupNode(n.node)) {
          groups.add(n.node);
          // Mass 1 makes move() ignore the forces on a group node, so it stays where it is.
          n.setMass(1);
        }
        Node2 parent = tester.getParent(n.node);
        if (parent != null) {
          parents.put(n.node, parent);
        }
      }
    } finally {
      tester.dispose();
    }
  }

  @Override
  protected void step(ForceLayout layout) {
    super.step(layout);
    IdentityHashMap<Node2, double[]> centers = new IdentityHashMap<>();
    for (ForceNode n : layout.nodes) {
      Node2 parent = parents.get(n.node);
      // Group nodes never count towards a center, so a nested group's own position never pulls its
      // siblings.
      if (parent != null && takesPart(n)) {
        // Per group: sum of x, sum of y, number of members.
        double[] c = centers.computeIfAbsent(parent, p -> new double[3]);
        c[0] += n.x;
        c[1] += n.y;
        c[2]++;
      }
    }
    double af = layout.parameters.getAttractionFactor();
    for (ForceNode n : layout.nodes) {
      Node2 parent = parents.get(n.node);
      if (parent != null && takesPart(n)) {
        // Never null: the first loop used the same test, so the count is at least 1. A node alone
        // in its group is its own center and gets no pull.
        double[] c = centers.get(parent);
        // 0.2 per unit of distance; with attraction 1 and the center 50 to the right, fx grows by
        // 10.
        n.fx += af * 0.2 * (c[0] / c[2] - n.x);
        n.fy += af * 0.2 * (c[1] / c[2] - n.y);
      }
    }
  }
}
