/*
 * Checks the route orderer on the chain a -> b -> c, with every edge passing both filters, under a
 * five-second limit.
 */
package app.routing.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import app.util.DefaultMap;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class RouteOrdererTest {

  @Test
  void aFixedRouteIsOrderedFromItsEndBackwards() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, c);
    RouteOrderer orderer = new RouteOrderer();
    orderer.setGraph(g);
    // The edge filter returns 1 and the route filter returns true for every edge, whatever edge is
    // passed.
    orderer.setEdgeFilter(new DefaultMap() {
      public int getInt(Object edge) {
        return 1;
      }
    });
    orderer.setRouteFilter(new DefaultMap() {
      public boolean getBool(Object edge) {
        return true;
      }
    });
    NodeList2 order = new NodeList2();
    // The preemptive timeout ends the run if ordering fails to finish; the result lists c first
    // and a last, the chain read from its end.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> orderer.order(order));
    assertEquals(3, order.size());
    assertEquals(c, order.get(0));
    assertEquals(a, order.get(2));
  }
}
