/*
 * Tests orthogonal edge routers, and the stages wrapped around them, on small graphs of 30 by 30
 * nodes. grid builds a seeded random graph. assertOrthogonalAndClear checks that every segment of
 * an edge is axis-parallel and misses every node's interior. overlaps counts pairs of segments
 * from different edges that lie on one line and share a stretch. Each test runs a router or stage
 * through doLayout and then applies these checks. Other checks confirm that stages keep the
 * graph's nodes, edges and edge ends, that a side constraint holds, and that tiling finishes
 * within a time limit.
 */
package graph.routing;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.PortConstraint;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.layout.grouping.EdgeGroupKeys;
import app.util.DefaultMap;
import org.junit.jupiter.api.Test;

class OrthogonalRoutingTest {
  /**
   * Each node is 30 by 30 with its top-left corner at (x, y); for example, a node at (0, 0) has
   * its bottom side at y = 30, which the fixed coordinates in the tests rely on.
   */
  private static Node2 node(DefaultLayoutGraph g, double x, double y) {
    Node2 v = g.createNode();
    g.setSize(v, 30, 30);
    g.setLocation(v, x, y);
    return v;
  }

  /** Twelve nodes in a grid with sixteen random edges. */
  private static DefaultLayoutGraph grid(long seed) {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[12];
    // i % 4 picks the column and i / 4 the row, giving three rows of four spaced 120 apart; node 5
    // sits at (120, 120).
    for (int i = 0; i < v.length; i++) v[i] = node(g, (i % 4) * 120, (i / 4) * 120);
    java.util.Random r = new java.util.Random(seed);
    for (int i = 0; i < 16; i++) {
      int s = r.nextInt(12), t = r.nextInt(12);
      // Random pairs that name one node twice are skipped, so a graph can have fewer than sixteen
      // edges, and repeated pairs give parallel edges.
      if (s != t) g.createEdge(v[s], v[t]);
    }
    return g;
  }

  /** Each segment is horizontal or vertical and keeps out of the inside of every node. */
  private static void assertOrthogonalAndClear(DefaultLayoutGraph g, Edge2 e) {
    DoublyLinkedList points = g.getPoints(e);
    assertTrue(points.size() >= 2);
    for (int i = 1; i < points.size(); i++) {
      Point3 a = (Point3) points.get(i - 1), b = (Point3) points.get(i);
      // A segment counts as orthogonal when its two ends share an x or a y within 1e-6.
      assertTrue(Math.abs(a.x - b.x) < 1e-6 || Math.abs(a.y - b.y) < 1e-6, a + "-" + b);
      for (Node2 v : g.getNodeArray()) {
        // The rectangle is shrunk by half a unit on every side, so a segment that runs along a
        // node border or ends on it does not count as passing through; only the strict interior is
        // tested.
        java.awt.geom.Rectangle2D inside = new java.awt.geom.Rectangle2D.Double(
            g.getX(v) + 0.5, g.getY(v) + 0.5, g.getWidth(v) - 1, g.getHeight(v) - 1);
        assertFalse(inside.intersectsLine(a.x, a.y, b.x, b.y), a + "-" + b + " through " + v);
      }
    }
  }

  /** The number of pairs of segments of different edges that lie on one line and overlap. */
  private static int overlaps(DefaultLayoutGraph g) {
    java.util.List<double[]> segs = new java.util.ArrayList<>();
    for (Edge2 e : g.edgeArray()) {
      DoublyLinkedList p = g.getPoints(e);
      for (int i = 1; i < p.size(); i++) {
        Point3 a = (Point3) p.get(i - 1), b = (Point3) p.get(i);
        // The fifth slot keeps the edge index so that segments of one edge can be skipped below.
        segs.add(new double[] {a.x, a.y, b.x, b.y, e.index()});
      }
    }
    int n = 0;
    for (int i = 0; i < segs.size(); i++) {
      for (int j = i + 1; j < segs.size(); j++) {
        double[] s = segs.get(i), t = segs.get(j);
        if (s[4] == t[4]) continue;
        // k = 0 matches vertical segments on the same x and k = 1 horizontal ones on the same y;
        // their spans on the other axis must overlap by a positive length. Vertical segments at x
        // = 15 spanning y 30 to 115 and 30 to 215 share 30 to 115 and count once; touching at a
        // single point does not count.
        for (int k = 0; k < 2; k++) {
          if (s[k] == s[k + 2] && t[k] == t[k + 2] && s[k] == t[k]
              && Math.min(Math.max(s[1 - k], s[3 - k]), Math.max(t[1 - k], t[3 - k]))
                  > Math.max(Math.min(s[1 - k], s[3 - k]), Math.min(t[1 - k], t[3 - k]))) n++;
        }
      }
    }
    return n;
  }

  @Test
  void distributorSpreadsSegmentsThatShareALine() {
    DefaultLayoutGraph g = grid(3);
    new OrthogonalPatternEdgeRouter().doLayout(g);
    // For seed 3 the pattern router alone leaves shared lines, which the distributor must then
    // remove.
    assertTrue(overlaps(g) > 0);
    new OrthogonalDistributor().doLayout(g);
    assertEquals(0, overlaps(g));
    for (Edge2 e : g.edgeArray()) assertOrthogonalAndClear(g, e);
  }

  @Test
  void channelRouterRoutesEdgesWithoutSharedLines() {
    DefaultLayoutGraph g = grid(7);
    new ChannelEdgeRouter().doLayout(g);
    assertEquals(0, overlaps(g));
    for (Edge2 e : g.edgeArray()) assertOrthogonalAndClear(g, e);
  }

  @Test
  void routerStagePutsEdgesSharingALineOnSeparateTracks() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2 a = node(g, 0, 0), b = node(g, 100, 100), c = node(g, 100, 200);
    Edge2 ab = g.createEdge(a, b), ac = g.createEdge(a, c);
    // Both edges leave a at (15, 30), the middle of its bottom side, and run down x = 15 together
    // from y 30 to 115, giving the one overlap asserted next.
    g.setPoints(ab, java.util.Arrays.asList(new Point3(15, 30), new Point3(15, 115), new Point3(100, 115)));
    g.setPoints(ac, java.util.Arrays.asList(new Point3(15, 30), new Point3(15, 215), new Point3(100, 215)));
    assertEquals(1, overlaps(g));
    GroupRouterStage stage = new GroupRouterStage();
    stage.setProperty("addS", Boolean.TRUE);
    stage.doLayout(g);
    assertEquals(0, overlaps(g));
    assertOrthogonalAndClear(g, ab);
    assertOrthogonalAndClear(g, ac);
  }

  @Test
  void groupStageKeepsTheEdgesOfAGroupNode() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2 group = node(g, 0, 0), a = node(g, 20, 20), b = node(g, 120, 40), c = node(g, 300, 30);
    // The group node is enlarged to 200 by 100, so it encloses a at (20, 20) and b at (120, 40),
    // both 30 by 30; c at x 300 lies outside.
    g.setSize(group, 200, 100);
    g.createEdge(a, b);
    g.createEdge(a, c);
    Edge2 gc = g.createEdge(group, c);
    // The id provider maps each node to itself, the parent provider places a and b inside group,
    // and only group is flagged as a group node.
    g.setDataProvider(EdgeGroupKeys.nodeIdKey, new DefaultMap() {
      public Object get(Object v) {
        return v;
      }
    });
    g.setDataProvider(EdgeGroupKeys.parentNodeIdKey, new DefaultMap() {
      public Object get(Object v) {
        return v == a || v == b ? group : null;
      }
    });
    g.setDataProvider(EdgeGroupKeys.groupKey, new DefaultMap() {
      public boolean getBool(Object v) {
        return v == group;
      }
    });
    new OrthogonalPatternEdgeRouter().doLayout(g);
    new GroupNodeRouterStage(new GroupRouterStage()).doLayout(g);

    // The counts match the four nodes and three edges created above, and the group-to-c edge keeps
    // both of its ends.
    assertEquals(4, g.nodeCount());
    assertEquals(3, g.edgeCount());
    assertSame(group, gc.source());
    assertSame(c, gc.target());
  }

  @Test
  void routesAroundANodeInTheWayAndKeepsToConstrainedSides() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // blocker sits at x 100, in line between a and b, so a route from a to b has to get around it;
    // c lies 150 below blocker.
    Node2 a = node(g, 0, 0), blocker = node(g, 100, 0), b = node(g, 200, 0), c = node(g, 100, 150);
    Edge2 ab = g.createEdge(a, b);
    Edge2 ac = g.createEdge(a, c);
    DefaultMap south = new DefaultMap() {
      public Object get(Object e) {
        return e == ac ? java.util.Collections.singletonList(PortConstraint.create(PortConstraint.SOUTH)) : null;
      }
    };
    // Only ac gets a SOUTH constraint for its source side; a spans y 0 to 30, so a south start
    // puts the route's first point at y = 30.
    g.setDataProvider(PortConstraint.SOURCE_CONSTRAINT_KEY, south);
    new OrthogonalPatternEdgeRouter().doLayout(g);

    assertOrthogonalAndClear(g, ab);
    assertOrthogonalAndClear(g, ac);
    // the constrained edge leaves the bottom side of its source
    assertEquals(30, ((Point3) g.getPoints(ac).get(0)).y, 1e-6);
  }

  @Test
  void tiledRouterEndsOnSmallPatches() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2[] v = new Node2[9];
    for (int i = 0; i < 9; i++) {
      v[i] = node(g, (i % 3) * 100, (i / 3) * 100);
      // The nodes are resized to 40 by 40 on a 100 grid, leaving 60-unit gaps, and the edges link
      // the nine nodes in a chain in index order.
      g.setSize(v[i], 40, 40);
    }
    for (int i = 0; i < 8; i++) g.createEdge(v[i], v[i + 1]);
    GroupRouterStage stage = new GroupRouterStage();
    stage.setCore(new OrthogonalPatternEdgeRouter());
    TiledEdgeRouter router = new TiledEdgeRouter(stage);
    // The threshold of 3 is below the nine nodes in the graph.
    router.setSizeThreshold(3);
    // assertTimeoutPreemptively runs the layout on another thread and aborts it after 10 seconds,
    // so a hang shows up as a failure.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> router.doLayout(g));
    for (Edge2 e : g.edgeArray()) assertOrthogonalAndClear(g, e);
  }

  @Test
  void collinearBendHiderRunsOnStraightEdges() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // The nodes at (0, 0) and (200, 100) are offset on both axes, so an orthogonal route needs at
    // least one bend.
    Edge2 e = g.createEdge(node(g, 0, 0), node(g, 200, 100));
    new CollinearBendHider(new OrthogonalPatternEdgeRouter()).doLayout(g);
    assertOrthogonalAndClear(g, e);
  }

  @Test
  void edgeEndBendFixerRunsItsCoreOnAStraightEdge() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Edge2 e = g.createEdge(node(g, 0, 0), node(g, 200, 100));
    EdgeEndBendFixer fixer = new EdgeEndBendFixer();
    fixer.setCore(new OrthogonalPatternEdgeRouter());
    fixer.doLayout(g);
    // the core routed the edge with a bend, which the fixer then put inside an end node
    assertEquals(1, g.getBends(e).size());
  }

  @Test
  void routerStageKeepsAnEdgeWithManyBends() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2 a = node(g, 0, 0), b = node(g, 300, 300);
    Edge2 ab = g.createEdge(a, b);
    // The eight points form a staircase of seven axis-parallel segments, from a's bottom-centre
    // (15, 30) to b's top-centre (315, 300).
    g.setPoints(ab, java.util.Arrays.asList(new Point3(15, 30), new Point3(15, 60), new Point3(100, 60),
        new Point3(100, 120), new Point3(200, 120), new Point3(200, 250), new Point3(315, 250), new Point3(315, 300)));
    new GroupRouterStage().doLayout(g);
    assertEquals(1, g.edgeCount());
    // The stage keeps this very edge object in the graph rather than a replacement.
    assertTrue(g.contains(ab));
    assertOrthogonalAndClear(g, ab);
  }

  @Test
  void tilesOfPointNodesAreFoundWithoutHanging() {
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    Node2 a = node(g, 0, 0), b = node(g, 100, 0);
    // Both nodes are given zero size, so they are points.
    g.setSize(a, 0, 0);
    g.setSize(b, 0, 0);
    g.createEdge(a, b);
    // getInt returns 0 for every node, so both nodes get the same value from this map.
    DefaultMap onePatch = new DefaultMap() {
      public int getInt(Object v) {
        return 0;
      }
    };
    TiledEdgeRouter router = new TiledEdgeRouter(new GroupRouterStage());
    // Only the tile computation is timed; nothing about the tiles is asserted beyond its
    // finishing.
    assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> router.computeTiles(g, onePatch));
  }
}
