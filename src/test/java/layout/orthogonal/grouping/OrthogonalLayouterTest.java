package layout.orthogonal.grouping;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import app.layout.grouping.EdgeGroupKeys;
import java.awt.geom.Rectangle2D;
import org.junit.jupiter.api.Test;

class OrthogonalLayouterTest {

  @Test
  void membersEndInsideTheirGroupsAndEdgesRunAroundTheNodes() {
    // Groups 0 = {1, 2, 3} and 4 = {5, 6}, node 7 outside, all on one spot.
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[8];
    IntNodeMap ids = g.createNodeMap(), parents = g.createNodeMap(), groups = g.createNodeMap();
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 40, 30);
      ids.set(v[i], v[i]);
      parents.set(v[i], i == 0 || i == 4 || i == 7 ? null : v[i < 4 ? 0 : 4]);
    }
    groups.setBool(v[0], true);
    groups.setBool(v[4], true);
    g.setDataProvider(EdgeGroupKeys.nodeIdKey, ids);
    g.setDataProvider(EdgeGroupKeys.parentNodeIdKey, parents);
    g.setDataProvider(EdgeGroupKeys.groupKey, groups);
    for (int[] e : new int[][] {{1, 2}, {2, 3}, {3, 1}, {3, 7}, {5, 6}, {6, 7}, {1, 5}}) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    new OrthogonalLayouter().doLayout(g);

    for (int i : new int[] {1, 2, 3, 5, 6}) {
      Node2 p = v[i < 4 ? 0 : 4];
      Rectangle2D box = new Rectangle2D.Double(g.getX(p), g.getY(p), g.getWidth(p), g.getHeight(p));
      assertTrue(box.contains(g.getX(v[i]), g.getY(v[i]), 40, 30), "group " + box + " does not hold member " + i);
    }
    for (Edge2 e : g.edgeArray()) {
      DoublyLinkedList p = g.getPoints(e);
      for (int i = 1; i < p.size(); i++) {
        Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
        assertTrue(a.x == b.x || a.y == b.y, "slanted segment of " + e);
        for (int k : new int[] {1, 2, 3, 5, 6, 7}) {
          Rectangle2D inside = new Rectangle2D.Double(g.getX(v[k]) + 1, g.getY(v[k]) + 1, 38, 28);
          assertFalse(inside.intersectsLine(a.x, a.y, b.x, b.y), e + " runs through node " + k);
        }
      }
    }
  }
}
