/*
 * Checks that FlowSolver gives each node a value so that every edge's target lies at least the
 * edge length past its source, with heavily weighted edges kept near that least length, and that
 * it rejects a directed cycle.
 */
package app.graph.algo;

import app.graph.model.Edge2;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.Node2;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FlowSolverTest {
  @Test
  void pullsANodeTowardsItsHeavyEdgeWhileKeepingTheMinimumLengths() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode(), x = g.createNode(), d = g.createNode();
    Node2 p = g.createNode(), q = g.createNode();
    EdgeMap len = g.createEdgeMap();
    EdgeMap weight = g.createEdgeMap();
    Edge2[] chain = {g.createEdge(a, b), g.createEdge(b, c), g.createEdge(c, x)};
    for (Edge2 e : chain) {
      len.setInt(e, 1);
      weight.setInt(e, 1);
    }
    Edge2 heavy = g.createEdge(d, x);
    len.setInt(heavy, 1);
    weight.setInt(heavy, 10);
    Edge2 apart = g.createEdge(p, q);
    len.setInt(apart, 4);
    weight.setInt(apart, 3);
    IntNodeMap values = g.createNodeMap();

    // The chain forces x to at least 3 past a; d is held only by the heavy edge d->x, so its
    // weight of 10 pulls d up to 3 - 1 = 2.
    FlowSolver.solve(g, values, len, weight);

    assertEquals(0, values.getInt(a));
    assertEquals(3, values.getInt(x));
    assertEquals(2, values.getInt(d), "the heavy edge gets its least length");
    assertEquals(0, values.getInt(p));
    assertEquals(4, values.getInt(q));
  }

  @Test
  void refusesACycle() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), b = g.createNode();
    g.createEdge(a, b);
    g.createEdge(b, a);
    EdgeMap zero = g.createEdgeMap();
    // The two-edge cycle a->b->a is refused, with the same map serving as both lengths and
    // weights.
    assertThrows(IllegalArgumentException.class, () -> FlowSolver.solve(g, g.createNodeMap(), zero, zero));
  }
}
