/*
 * Tests ClusterOrthogonalLayouter, and in one test also the grouping OrthogonalLayouter. After
 * layout, the node and edge counts must be unchanged and every segment axis-parallel. Node boxes
 * must not overlap, and a cluster or group node must enclose its members. Node ids, parent ids and
 * group flags are handed in as data providers under the EdgeGroupKeys keys. On K3,3, each of the
 * four combinations of compact edges and routing style must produce a drawing not seen before.
 */
package orthogonal.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

class ClusterOrthogonalLayouterTest {

  @Test
  void everySegmentIsOrthogonalNoNodesOverlapAndTheHelperEdgesAreGone() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[6];
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30 + 10 * i, 20);
      // Start centres lie on an ellipse with radii 60 and 40, at angles 0 to 5 radians.
      g.setCenter(v[i], 60 * Math.cos(i), 40 * Math.sin(i));
    }
    int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}, {4, 0}, {2, 5}, {0, 5}, {0, 3}};
    for (int[] e : edges) {
      g.createEdge(v[e[0]], v[e[1]]);
    }
    new ClusterOrthogonalLayouter().doLayout(g);

    // The twins and the network edges of the layout are gone again.
    assertEquals(edges.length, g.edgeCount());
    assertEquals(v.length, g.nodeCount());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge2 e = ec.edge();
      EdgePath path = g.getEdgePath(e);
      Point3 p = g.getSourcePoint(e);
      // The path holds only the bends, so the loop runs one step past them to take the target
      // point. Every segment from the source point through the bends to the target point is
      // checked.
      for (int i = 0; i <= path.size(); i++) {
        Point3 q = i < path.size() ? path.pointAt(i) : g.getTargetPoint(e);
        assertTrue(p.x == q.x || p.y == q.y, "slanted segment of " + e);
        p = q;
      }
    }
    for (int i = 0; i < v.length; i++) {
      for (int j = i + 1; j < v.length; j++) {
        // Rectangle2D.intersects needs an overlap of positive area, so boxes that only share a
        // border pass.
        Rectangle2D a = new Rectangle2D.Double(g.getX(v[i]), g.getY(v[i]), g.getWidth(v[i]), g.getHeight(v[i]));
        Rectangle2D b = new Rectangle2D.Double(g.getX(v[j]), g.getY(v[j]), g.getWidth(v[j]), g.getHeight(v[j]));
        assertFalse(a.intersects(b), "nodes " + i + " and " + j + " overlap");
      }
    }
  }

  @Test
  void aSplitClusterNodeComesBackWithItsEdges() {
    // Node 0 holds nodes 1 and 2; the edge 0 -> 1 runs from the cluster to a member.
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[4];
    EdgeMap ids = g.createEdgeMap();
    EdgeMap parents = g.createEdgeMap();
    for (int i = 0; i < v.length; i++) {
      v[i] = g.createNode();
      g.setSize(v[i], 30, 20);
      g.setCenter(v[i], 50 * i, 40 * (i % 2));
      // Each node's id is "n" plus its index; v[1] and v[2] name "n0" as their parent below.
      ids.set(v[i], "n" + i);
    }
    parents.set(v[1], "n0");
    parents.set(v[2], "n0");
    g.setDataProvider(EdgeGroupKeys.nodeIdKey, ids);
    g.setDataProvider(EdgeGroupKeys.parentNodeIdKey, parents);
    // inner runs from the cluster to its own member; outer runs into the cluster from outside.
    Edge2 inner = g.createEdge(v[0], v[1]);
    Edge2 outer = g.createEdge(v[3], v[0]);
    g.createEdge(v[2], v[3]);
    new ClusterOrthogonalLayouter().doLayout(g);

    assertEquals(4, g.nodeCount());
    assertEquals(3, g.edgeCount());
    // The same node and edge objects must survive, with their ends still on v[0].
    assertTrue(g.contains(v[0]) && inner.source() == v[0] && outer.target() == v[0]);
    // The cluster's box encloses its members.
    Rectangle2D box = new Rectangle2D.Double(g.getX(v[0]), g.getY(v[0]), g.getWidth(v[0]), g.getHeight(v[0]));
    for (int i = 1; i <= 2; i++) {
      assertTrue(box.contains(g.getX(v[i]), g.getY(v[i]), g.getWidth(v[i]), g.getHeight(v[i])),
          "cluster " + box + " does not hold member " + i);
    }
  }

  /** Both orthogonal layouters that take groups: members inside their group's box, edges axis-parallel around the nodes. */
  @Test
  void membersEndInsideTheirGroupsAndEdgesRunAroundTheNodes() {
    for (app.graph.layout.Core layouter : new app.graph.layout.Core[] {new ClusterOrthogonalLayouter(),
        new layout.orthogonal.grouping.OrthogonalLayouter()}) {
      // Groups 0 = {1, 2, 3} and 4 = {5, 6}, node 7 outside, all on one spot; only the members have edges.
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node2[] v = new Node2[8];
      // ids maps each node to itself, parents maps members to their group node (null for top-level
      // nodes), and groups flags v[0] and v[4].
      app.graph.model.IntNodeMap ids = g.createNodeMap(), parents = g.createNodeMap(), groups = g.createNodeMap();
      for (int i = 0; i < v.length; i++) {
        v[i] = g.createNode();
        g.setSize(v[i], 40, 30);
        ids.set(v[i], v[i]);
        // Nodes 1 to 3 belong to v[0], nodes 5 and 6 to v[4], and 0, 4 and 7 are top-level.
        parents.set(v[i], i == 0 || i == 4 || i == 7 ? null : v[i < 4 ? 0 : 4]);
      }
      groups.setBool(v[0], true);
      groups.setBool(v[4], true);
      g.setDataProvider(EdgeGroupKeys.nodeIdKey, ids);
      g.setDataProvider(EdgeGroupKeys.parentNodeIdKey, parents);
      g.setDataProvider(EdgeGroupKeys.groupKey, groups);
      // A triangle inside group 0, one edge inside group 4, edges from both groups to node 7, and
      // 1→5 between the groups.
      for (int[] e : new int[][] {{1, 2}, {2, 3}, {3, 1}, {3, 7}, {5, 6}, {6, 7}, {1, 5}}) {
        g.createEdge(v[e[0]], v[e[1]]);
      }
      layouter.doLayout(g);

      String what = layouter.getClass().getSimpleName();
      for (int i : new int[] {1, 2, 3, 5, 6}) {
        Node2 p = v[i < 4 ? 0 : 4];
        Rectangle2D box = new Rectangle2D.Double(g.getX(p), g.getY(p), g.getWidth(p), g.getHeight(p));
        // 40×30 is every member's size as set above.
        assertTrue(box.contains(g.getX(v[i]), g.getY(v[i]), 40, 30), what + ": group " + box + " does not hold member " + i);
      }
      for (Edge2 e : g.edgeArray()) {
        java.util.List<?> p = g.getPoints(e);
        for (int i = 1; i < p.size(); i++) {
          Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
          assertTrue(a.x == b.x || a.y == b.y, what + ": slanted segment of " + e);
          // The group nodes 0 and 4 are left out, since edges have to enter their boxes.
          for (int k : new int[] {1, 2, 3, 5, 6, 7}) {
            // The box is shrunk by 1 on each side (38×28 of 40×30), so segments that end on or run
            // along a node border do not count as running through it.
            Rectangle2D inside = new Rectangle2D.Double(g.getX(v[k]) + 1, g.getY(v[k]) + 1, 38, 28);
            assertFalse(inside.intersectsLine(a.x, a.y, b.x, b.y), what + ": " + e + " runs through node " + k);
          }
        }
      }
    }
  }

  /** On K3,3 the edge inserter and the subgraph algorithm change the drawing; edges stay axis-parallel and off the nodes. */
  @Test
  void compactEdgesAndTheRoutingStyleChangeTheDrawingOfANonPlanarGraph() {
    java.util.Set<String> drawings = new java.util.HashSet<>();
    // Compact edges are on for styles 0 and 1, and the routing style alternates 0, 1, 0, 1.
    for (int style = 0; style < 4; style++) {
      DefaultLayoutGraph g = new DefaultLayoutGraph();
      Node2[] v = new Node2[6];
      for (int i = 0; i < v.length; i++) {
        v[i] = g.createNode();
        g.setSize(v[i], 40, 30);
        // Six nodes on a circle of radius 100, 60 degrees apart.
        g.setCenter(v[i], 100 * Math.cos(i * Math.PI / 3), 100 * Math.sin(i * Math.PI / 3));
      }
      // Every even node is joined to every odd node: 3 × 3 = 9 edges, the graph K3,3.
      for (int i = 0; i < 6; i += 2) {
        for (int j = 1; j < 6; j += 2) {
          g.createEdge(v[i], v[j]);
        }
      }
      ClusterOrthogonalLayouter layouter = new ClusterOrthogonalLayouter();
      layouter.setCompactEdges(style < 2);
      layouter.setRoutingStyle(style % 2);
      layouter.doLayout(g);

      assertEquals(6, g.nodeCount());
      assertEquals(9, g.edgeCount());
      StringBuilder drawing = new StringBuilder();
      for (Edge2 e : g.edgeArray()) {
        java.util.List<?> p = g.getPoints(e);
        // The drawing's key is the point lists of all edges concatenated in edge order.
        drawing.append(p);
        for (int i = 1; i < p.size(); i++) {
          Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
          assertTrue(a.x == b.x || a.y == b.y, style + ": slanted segment of " + e);
          for (Node2 n : v) {
            Rectangle2D inside = new Rectangle2D.Double(g.getX(n) + 1, g.getY(n) + 1, 38, 28);
            assertFalse(inside.intersectsLine(a.x, a.y, b.x, b.y), style + ": " + e + " runs through " + n);
          }
        }
      }
      // Set.add returns false for a duplicate, so each setting must give a drawing that no earlier
      // setting gave.
      assertTrue(drawings.add(drawing.toString()), "setting " + style + " gives a drawing seen before");
    }
  }
}
