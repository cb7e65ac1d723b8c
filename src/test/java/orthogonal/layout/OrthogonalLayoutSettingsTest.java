/*
 * Tests the orthogonal layout entry points: OrthogonalLayoutDefaults, the styles of
 * OrthogonalLayoutSettings, the grouping OrthogonalLayouter and the cluster layouter. Each test
 * builds a small graph with explicit sizes and positions and runs one of these on it. It then
 * checks the geometry of the result: segments must be axis-parallel, nodes must not overlap, edge
 * ends must sit on their nodes, and no edge may cross a node. The last two tests also check that
 * edge groups given through data providers come back with the same edges and straight segments.
 */
package orthogonal.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.EdgePath;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeMap;
import app.graph.model.Node2;
import app.layout.grouping.EdgeGroupKeys;
import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

class OrthogonalLayoutSettingsTest {

  @Test
  void everySegmentIsOrthogonalAndNoNodesOverlap() {
    // The defaults run the organic style with edge smoothing; the others take the directed and
    // the tree paths of the pipeline; -2 is the grouping layouter with its planar embedding.
    for (int style : new int[] {-1, -2, OrthogonalLayoutSettings.STYLE_HIERARCHICAL, OrthogonalLayoutSettings.STYLE_TREE}) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node2[] v = new Node2[6];
      for (int i = 0; i < v.length; i++) {
        v[i] = g.createNode();
        // Widths grow from 30 to 80 while the centres are only 7 apart, so every node starts
        // overlapping its neighbours.
        g.setSize(v[i], 30 + 10 * i, 20);
        g.setCenter(v[i], 7 * i, 0);
      }
      int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {4, 0}, {2, 5}, {0, 5}, {0, 3}};
      for (int[] e : edges) {
        g.createEdge(v[e[0]], v[e[1]]);
      }
      if (style == -2) {
        new layout.orthogonal.grouping.OrthogonalLayouter().doLayout(g);
      } else if (style < 0) {
        new OrthogonalLayoutDefaults().doLayout(g);
      } else {
        OrthogonalLayoutSettings layouter = new OrthogonalLayoutSettings();
        layouter.setLayoutStyle(style);
        layouter.doLayout(g);
      }

      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        Edge2 e = ec.edge();
        EdgePath path = g.getEdgePath(e);
        Point3 p = g.getSourcePoint(e);
        // The loop runs to size inclusive so that the last segment, from the final bend to the
        // target point, is checked too; p starts at the source point.
        for (int i = 0; i <= path.size(); i++) {
          Point3 q = i < path.size() ? path.pointAt(i) : g.getTargetPoint(e);
          // Exact equality is required here, while the grouping test further down allows a
          // difference below 1.
          assertTrue(p.x == q.x || p.y == q.y, "style " + style + ": slanted segment of " + e);
          p = q;
        }
      }
      for (int i = 0; i < v.length; i++) {
        for (int j = i + 1; j < v.length; j++) {
          Rectangle2D a = new Rectangle2D.Double(g.getX(v[i]), g.getY(v[i]), g.getWidth(v[i]), g.getHeight(v[i]));
          Rectangle2D b = new Rectangle2D.Double(g.getX(v[j]), g.getY(v[j]), g.getWidth(v[j]), g.getHeight(v[j]));
          // Node rectangles are built from the top-left corner and size, and any intersection
          // counts as an overlap.
          assertFalse(a.intersects(b), "style " + style + ": nodes " + i + " and " + j + " overlap");
        }
      }
    }
  }

  @Test
  void aTreeStartingOnOneSpotIsLaidOutAfterItsEdgesAroundTheNodes() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[10];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 40, 30);
      // The same three-way tree as in the organic tests, with every node left at its default spot.
      if (i > 0) g.createEdge(v[(i - 1) / 3], v[i]);
    }
    new OrthogonalLayoutSettings().doLayout(g);

    double near = 0, far = 0;
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        double d = g.getCenter(v[i]).distanceTo(g.getCenter(v[j]));
        // i equals (j - 1) / 3 exactly when i is j's parent, so near averages over the 9 tree
        // edges and far over the other 36 of the 45 pairs.
        if (i == (j - 1) / 3) near += d / 9; else far += d / 36;
      }
    }
    // Parent and child must on average be less than 0.6 times as far apart as unlinked pairs.
    assertTrue(near < 0.6 * far, "neighbours " + near + " apart, the others " + far);
    for (Edge2 e : g.edgeArray()) {
      app.graph.model.DoublyLinkedList p = g.getPoints(e);
      for (int i = 1; i < p.size(); i++) {
        Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
        for (Node2 x : v) {
          // Each node's box is shrunk by 1 on every side, to 38 by 30 minus 2, so segments that
          // only touch a border where an edge meets its node do not fail.
          Rectangle2D inside = new Rectangle2D.Double(g.getX(x) + 1, g.getY(x) + 1, 38, 28);
          assertFalse(inside.intersectsLine(a.x, a.y, b.x, b.y), e + " runs through " + x);
        }
      }
    }
  }

  @Test
  void multiEdgesStartAndEndOnTheirNodes() {
    // -2 is the cluster layouter, -1 the defaults, the rest the styles of the settings.
    for (int style = -2; style <= OrthogonalLayoutSettings.STYLE_RADIAL; style++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node2[] v = new Node2[5];
      for (int i = 0; i < v.length; i++) {
        v[i] = g.createNode();
        g.setSize(v[i], 40, 30);
        // Centres are 90 apart in x and alternate between y 0 and 60, so the 40-wide nodes start
        // apart.
        g.setCenter(v[i], 90 * i, 60 * (i % 2));
      }
      // Three edges run 0 to 1 and one runs 1 to 0, and 2 and 3 are linked both ways, giving
      // parallel and opposite multi-edges.
      int[][] edges = {{0, 1}, {0, 1}, {1, 0}, {0, 1}, {2, 3}, {3, 2}, {1, 2}, {3, 4}, {4, 0}};
      for (int[] e : edges) {
        g.createEdge(v[e[0]], v[e[1]]);
      }
      if (style == -2) {
        new orthogonal.cluster.ClusterOrthogonalLayouter().doLayout(g);
      } else if (style == -1) {
        new OrthogonalLayoutDefaults().doLayout(g);
      } else {
        OrthogonalLayoutSettings layouter = new OrthogonalLayoutSettings();
        layouter.setLayoutStyle(style);
        layouter.doLayout(g);
      }

      for (Edge2 e : g.edgeArray()) {
        for (Node2 x : new Node2[] {e.source(), e.target()}) {
          Point3 p = x == e.source() ? g.getSourcePoint(e) : g.getTargetPoint(e);
          // The box is grown by 1 on each side, to 42 by 32, so an end point on the border still
          // passes despite rounding.
          Rectangle2D box = new Rectangle2D.Double(g.getX(x) - 1, g.getY(x) - 1, 42, 32);
          assertTrue(box.contains(p.x, p.y), "style " + style + ": " + e + " ends off " + x + " at " + p);
        }
      }
    }
  }

  @Test
  void theEdgesOfAnEdgeGroupAreBackAfterTheGroupingLayouter() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2 c = g.createNode();
    g.setSize(c, 40, 30);
    EdgeMap groups = g.createEdgeMap();
    layout.orthogonal.grouping.GroupKey key = new layout.orthogonal.grouping.GroupKey(true, true, false, false);
    for (int i = 0; i < 3; i++) {
      Node2 s = g.createNode();
      g.setSize(s, 30, 30);
      // All three edges into c share one target group key.
      groups.set(g.createEdge(s, c), key);
    }
    g.setDataProvider(EdgeGroupKeys.TARGET_GROUP_KEY, groups);
    new layout.orthogonal.grouping.OrthogonalLayouter().doLayout(g);

    // The counts and the target check show the grouping layouter leaves no helper nodes or edges
    // and restores each grouped edge to its original target.
    assertEquals(4, g.nodeCount());
    assertEquals(3, g.edgeCount());
    for (Edge2 e : g.edgeArray()) {
      assertSame(c, e.target());
    }
  }

  @Test
  void edgesOfEdgeGroupsRunAxisParallelAfterTheGroupingLayouter() {
    // Edges 1..4 -> 0 share a group at node 0, edges 1 -> 5..7 one at node 1.
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[8];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 30);
    }
    EdgeMap sourceGroups = g.createEdgeMap();
    EdgeMap targetGroups = g.createEdgeMap();
    layout.orthogonal.grouping.GroupKey key = new layout.orthogonal.grouping.GroupKey(true, true, false, false);
    for (int i = 1; i < 5; i++) {
      // Edges 1 to 4 into node 0 share the target group, and the edges from node 1 to nodes 5 to 7
      // share the source group.
      targetGroups.set(g.createEdge(v[i], v[0]), key);
    }
    for (int i = 5; i < 8; i++) {
      sourceGroups.set(g.createEdge(v[1], v[i]), key);
    }
    // These two ungrouped edges join nodes that already have grouped edges.
    g.createEdge(v[2], v[3]);
    g.createEdge(v[5], v[6]);
    g.setDataProvider(EdgeGroupKeys.TARGET_GROUP_KEY, targetGroups);
    g.setDataProvider(EdgeGroupKeys.SOURCE_GROUP_KEY, sourceGroups);
    new layout.orthogonal.grouping.OrthogonalLayouter().doLayout(g);

    for (Edge2 e : g.edgeArray()) {
      app.graph.model.DoublyLinkedList p = g.getPoints(e);
      for (int i = 1; i < p.size(); i++) {
        Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
        // A difference below 1 in either coordinate counts as axis-parallel.
        assertTrue(Math.abs(a.x - b.x) < 1 || Math.abs(a.y - b.y) < 1, "slanted segment of " + e + ": " + p);
      }
    }
  }
}
