/*
 * Tests the organic layout code. A tree of ten nodes that starts on one spot must end with no
 * overlaps and short edges. A grouped layout must leave only the graph's own edges. RandomPlacer
 * must push two overlapping wide nodes apart by width plus gap. LayoutAdapter must write the same
 * number of centres on a second run as on the first.
 */
package layout.organic;

import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.layout.grouping.EdgeGroupKeys;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OrganicLayouter2Test {
  /** Set up as the program's organic engine does: all nodes on one spot, grouping data present. */
  @Test
  void nodesStartingOnOneSpotEndApartWithTheSpacingAndEdgesStayShort() {
    Graph2 g = new DefaultLayoutGraph();
    // Three node maps are registered under the grouping keys, so the layouter finds grouping data
    // even where no node is in a group.
    IntNodeMap ids = g.createNodeMap(), parents = g.createNodeMap(), groups = g.createNodeMap();
    g.setDataProvider(EdgeGroupKeys.groupKey, groups);
    g.setDataProvider(EdgeGroupKeys.nodeIdKey, ids);
    g.setDataProvider(EdgeGroupKeys.parentNodeIdKey, parents);
    Node2[] v = new Node2[10];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 60, 30);
      ids.set(v[i], v[i]);
      // The parent index (i - 1) / 3 gives a tree where node 0 has children 1 to 3, node 1 has 4
      // to 6, and node 2 has 7 to 9.
      if (i > 0) g.createEdge(v[(i - 1) / 3], v[i]);
    }
    OrganicLayouter2 layouter = new OrganicLayouter2();
    // Randomized but deterministic, so the start positions are scattered yet each run gives the
    // same result.
    layouter.setRandomized(true);
    layouter.setDeterministic(true);
    layouter.setSpacing(5.5);
    layouter.doLayout(g);
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        // Two nodes count as apart when their centres differ by at least width 60 plus 5 across or
        // height 30 plus 5 down; the 5 stays below the 5.5 spacing set above.
        boolean apart = Math.abs(g.getCenterX(v[i]) - g.getCenterX(v[j])) >= 60 + 5
            || Math.abs(g.getCenterY(v[i]) - g.getCenterY(v[j])) >= 30 + 5;
        assertTrue(apart, v[i] + " and " + v[j] + " overlap");
      }
      if (i > 0) {
        Node2 p = v[(i - 1) / 3];
        double d = Math.hypot(g.getCenterX(v[i]) - g.getCenterX(p), g.getCenterY(v[i]) - g.getCenterY(p));
        assertTrue(d < 400, "edge to " + v[i] + " is " + d + " long");
      }
    }
  }

  @Test
  void groupedLayoutLeavesNoTemporaryEdges() {
    Graph2 g = new DefaultLayoutGraph();
    IntNodeMap ids = g.createNodeMap(), parents = g.createNodeMap(), groups = g.createNodeMap();
    g.setDataProvider(EdgeGroupKeys.groupKey, groups);
    g.setDataProvider(EdgeGroupKeys.nodeIdKey, ids);
    g.setDataProvider(EdgeGroupKeys.parentNodeIdKey, parents);
    Node2 group = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode();
    for (Node2 v : g.getNodeArray()) ids.set(v, v);
    // a and b sit inside the group node and c outside, so the edge from b to c crosses the group's
    // border.
    groups.setBool(group, true);
    parents.set(a, group);
    parents.set(b, group);
    g.createEdge(a, b);
    g.createEdge(b, c);
    new OrganicLayouter2().doLayout(g);
    // Only the two edges created here may remain after the layout.
    assertEquals(2, g.edgeCount());
  }

  @Test
  void separationPartsWideNodesOnOneRow() {
    Graph2 g = new DefaultLayoutGraph();
    Node2 a = g.createNode(), b = g.createNode();
    g.setSize(a, 100, 20);
    g.setSize(b, 100, 20);
    // b is placed at x 50, so with widths of 100 it starts overlapping a.
    g.setLocation(b, 50, 0);
    new RandomPlacer(new app.util.RandomSource(42L), 5).doLayout(g);
    // 105 is the width of 100 plus the 5 given to the placer, measured between centres on the same
    // row.
    assertEquals(105, Math.abs(g.getCenterX(b) - g.getCenterX(a)), 0.01);
  }

  /** A second run on the adapter writes the positions as often as the first: one accessor a run. */
  @Test
  void adapterRunsWriteThePositionsAsOftenEachTime() {
    // A one-slot array lets the anonymous subclass count setCenter calls, since a plain local int
    // could not be changed from inside it.
    int[] writes = new int[1];
    Graph2 g = new DefaultLayoutGraph() {
      @Override
      public void setCenter(Node2 v, double x, double y) {
        writes[0]++;
        super.setCenter(v, x, y);
      }
    };
    g.createEdge(g.createNode(), g.createNode());
    LayoutAdapter adapter = new LayoutAdapter();
    adapter.doLayout(g);
    int first = writes[0];
    // The counter is reset so the second run's writes are counted on their own and compared with
    // the first.
    writes[0] = 0;
    adapter.doLayout(g);
    assertEquals(first, writes[0]);
  }
}
