/*
 * Tests group layout by giving a graph id, parent and group maps under the EdgeGroupKeys keys, set
 * up by groupKeys. The first test runs CoreLayouter and checks that the group encloses its
 * children with a 15-unit inset and lies above the outside node. The second calls
 * GroupingLayouter's prepareLayout and finishLayout by hand around manually placed children. Both
 * tests check that the same maps stay registered afterwards.
 */
package app.layout.grouping;

import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import layout.crossing.CoreLayouter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GroupNodeLayouterTest {
  @Test
  void groupEnclosesItsChildrenWithInsetsAndStaysClearOfOtherNodes() {
    Graph2 g = new DefaultLayoutGraph();
    Node2 group = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Node2 c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(group, c);
    IntNodeMap ids = groupKeys(g, group, a, b)[0];
    // the hierarchic core lays out grouped graphs with each group set around its children
    new CoreLayouter().doLayout(g);

    for (Node2 child : new Node2[] {a, b}) {
      // 15 is the inset on every side; 1e-9 allows floating-point rounding.
      assertTrue(g.getX(child) >= g.getX(group) + 15 - 1e-9);
      assertTrue(g.getY(child) >= g.getY(group) + 15 - 1e-9);
      assertTrue(g.getX(child) + g.getWidth(child) <= g.getX(group) + g.getWidth(group) - 15 + 1e-9);
      assertTrue(g.getY(child) + g.getHeight(child) <= g.getY(group) + g.getHeight(group) - 15 + 1e-9);
    }
    assertTrue(g.getY(a) + g.getHeight(a) < g.getY(b), "the children were laid out inside the group");
    assertTrue(g.getY(group) + g.getHeight(group) < g.getY(c), "the group was laid out with the other nodes");
    assertSame(ids, g.getDataProvider(EdgeGroupKeys.nodeIdKey));
    assertEquals(4, g.nodeCount());
  }

  @Test
  void prepareAndFinishLayoutHideTheGroupAndThenSetItAroundItsChildren() {
    Graph2 g = new DefaultLayoutGraph();
    Node2 group = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    IntNodeMap groups = groupKeys(g, group, a, b)[2];
    GroupingLayouter layouter = new GroupingLayouter();
    layouter.prepareLayout(g);
    assertEquals(2, g.nodeCount());
    // Children are placed by hand between the two calls, so the group bounds can be worked out
    // exactly.
    g.setLocation(a, 100, 100);
    g.setLocation(b, 200, 300);
    layouter.finishLayout(g);

    assertEquals(3, g.nodeCount());
    assertSame(groups, g.getDataProvider(EdgeGroupKeys.groupKey));
    // The leftmost and topmost child is a at (100, 100), so the group starts at 100 - 15 = 85 on
    // both axes; its far corner is b's far corner plus 15.
    assertEquals(100 - 15, g.getX(group), 1e-9);
    assertEquals(100 - 15, g.getY(group), 1e-9);
    assertEquals(200 + g.getWidth(b) + 15, g.getX(group) + g.getWidth(group), 1e-9);
    assertEquals(300 + g.getHeight(b) + 15, g.getY(group) + g.getHeight(group), 1e-9);
  }

  /** Gives the graph the id, parent id and group keys, with the children in the group; returns the three maps. */
  private static IntNodeMap[] groupKeys(Graph2 g, Node2 group, Node2... children) {
    IntNodeMap ids = g.createNodeMap();
    IntNodeMap parents = g.createNodeMap();
    IntNodeMap groups = g.createNodeMap();
    for (Node2 v : g.getNodeArray()) ids.set(v, v);
    for (Node2 child : children) parents.set(child, group);
    // Only the group node is flagged; unset nodes in the map count as non-groups.
    groups.setBool(group, true);
    g.setDataProvider(EdgeGroupKeys.nodeIdKey, ids);
    g.setDataProvider(EdgeGroupKeys.parentNodeIdKey, parents);
    g.setDataProvider(EdgeGroupKeys.groupKey, groups);
    return new IntNodeMap[] {ids, parents, groups};
  }
}
