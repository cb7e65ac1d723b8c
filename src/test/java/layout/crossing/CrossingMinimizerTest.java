/*
 * Checks that ordering the layers of a hand-built two-layer graph does not add crossings among the
 * edges between the layers. It also checks that a fan from one node keeps the left-to-right order
 * of its targets, and that an edge inside the bottom layer comes back with both ends at that
 * layer's height. The edge ce is taken out of the graph and known only to the EdgeClassifier
 * before ordering. Crossings are counted before and after by testing every pair of straight
 * segments between edge end points for a proper crossing.
 */
package layout.crossing;

import app.geom.Point3;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.Graph2;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CrossingMinimizerTest {
  @Test
  void spreadingTheEdgeEndsAddsNoCrossings() {
    Graph2 g = new DefaultLayoutGraph();
    Layering layering = new Layering();
    Layer top = layering.addLayer((byte) 0, 0);
    Layer bottom = layering.addLayer((byte) 0, 1);
    Node2 a = node(g, top, 0, 0);
    Node2 b = node(g, top, 100, 0);
    Node2 c = node(g, bottom, 0, 100);
    Node2 d = node(g, bottom, 100, 100);
    Node2 e = node(g, bottom, 200, 100);
    Edge2 ac = g.createEdge(a, c);
    Edge2 ad = g.createEdge(a, d);
    Edge2 ae = g.createEdge(a, e);
    Edge2 bd = g.createEdge(b, d);
    Edge2[] between = {ac, ad, ae, bd};
    Edge2 ce = g.createEdge(c, e);
    // ce is removed right after it is created, so only the classifier's same-layer list carries it
    // into the ordering; the later g.contains(ce) check expects it back in the graph.
    g.removeEdge(ce);
    EdgeClassifier classifier = new EdgeClassifier();
    classifier.addSameLayerEdge(ce);
    int before = crossings(g, between);

    CrossingMinimizer minimizer = new CrossingMinimizer();
    minimizer.setContext(() -> { });
    // The mapper reports that no node has a view.
    minimizer.setMapper(new Mapper() {
      public boolean hasView(Node2 node) {
        return false;
      }

      public GraphView viewOf(Graph2 graph, Node2 node) {
        return null;
      }
    });
    minimizer.orderLayers(g, layering, classifier, new CoreLayouter.Context(g, layering, classifier));

    // The count may stay the same; it only must not grow.
    assertTrue(crossings(g, between) <= before);
    assertTrue(g.getSourcePoint(ac).x < g.getSourcePoint(ad).x
        && g.getSourcePoint(ad).x < g.getSourcePoint(ae).x, "the fan keeps the order of its targets");
    // Only the five nodes a to e may remain, so any node added during ordering has to be removed
    // again.
    assertEquals(5, g.nodeCount(), "the stand-in nodes are gone");
    assertTrue(g.contains(ce));
    // Both ends of ce lie at y = 100, the height at which c, d and e were placed in the bottom
    // layer.
    assertEquals(100, g.getSourcePoint(ce).y, 1e-9);
    assertEquals(100, g.getTargetPoint(ce).y, 1e-9);
    assertTrue(g.getTargetPoint(ce).x < g.getTargetPoint(ae).x, "the edge within the layer ends left of the edge from above");
  }

  private static Node2 node(Graph2 g, Layer layer, double x, double y) {
    Node2 v = g.createNode();
    g.setLocation(v, x, y);
    layer.addNode(v);
    return v;
  }

  private static int crossings(Graph2 g, Edge2[] edges) {
    int count = 0;
    for (int i = 0; i < edges.length; i++) {
      for (int j = i + 1; j < edges.length; j++) {
        if (cross(g.getSourcePoint(edges[i]), g.getTargetPoint(edges[i]),
            g.getSourcePoint(edges[j]), g.getTargetPoint(edges[j]))) count++;
      }
    }
    return count;
  }

  private static boolean cross(Point3 p, Point3 q, Point3 r, Point3 s) {
    // A proper crossing needs each segment's end points strictly on opposite sides of the other
    // segment's line, which makes both products of turn signs negative. Edges that share an end
    // point, such as ac and ad at a, give a zero sign and are not counted.
    return turn(p, q, r) * turn(p, q, s) < 0 && turn(r, s, p) * turn(r, s, q) < 0;
  }

  private static double turn(Point3 a, Point3 b, Point3 c) {
    // Returns the sign of the cross product of b − a and c − a: +1 or −1 for the two sides of the
    // line through a and b, and 0 when c is collinear with it.
    return Math.signum((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x));
  }
}
