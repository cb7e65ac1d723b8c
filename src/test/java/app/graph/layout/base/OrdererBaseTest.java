/*
 * Checks that the orderer emits a node only after all its predecessors: c, the target of edges
 * from both a and b, comes last, and a and b keep their creation order.
 */
package app.graph.layout.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeList2;
import java.util.List;
import org.junit.jupiter.api.Test;

class OrdererBaseTest {
  @Test
  void aNodeWaitsForAllItsPredecessors() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode();
    g.createEdge(a, c);
    g.createEdge(b, c);
    OrdererBase orderer = new OrdererBase();
    orderer.setGraph(g);
    NodeList2 order = new NodeList2();
    orderer.order(order);

    assertEquals(List.of(a, b, c), List.copyOf(order));
  }
}
