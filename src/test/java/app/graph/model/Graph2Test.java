/*
 * Builds small graphs, changes them, and checks indices, degrees, edge neighbours and the events
 * sent to a sink after each step.
 */
package app.graph.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import org.junit.jupiter.api.Test;

/** The structural graph: renumbering on removal, putting back, edge order and change events. */
class Graph2Test {
  @Test
  void removalRenumbersAndInsertPutsBack() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), b = g.createNode(), c = g.createNode();
    Edge2 ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
    // Removing b takes its edges ab and bc with it, so c moves down to index 1 and ca to index 0,
    // and a is left with no outgoing edge.
    g.removeNode(b);
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    assertEquals(1, c.index());
    assertEquals(0, ca.index());
    assertEquals(0, a.outDegree());
    g.insertNode(b);
    g.insertEdge(ab);
    g.insertEdge(bc);
    assertEquals(3, g.edgeCount());
    assertSame(bc, b.firstOutEdge());
    assertSame(ab, b.firstInEdge());
    // Reversing ab turns it into b -> a, so a has no outgoing edge and two incoming edges, ab and
    // ca.
    g.reverseEdge(ab);
    assertSame(b, ab.source());
    assertEquals(0, a.outDegree());
    assertEquals(2, a.inDegree());
  }

  @Test
  void edgesGoNextToTheGivenNeighbour() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode(), b = g.createNode();
    Edge2 first = g.createEdge(a, b), last = g.createEdge(a, b);
    // AFTER and BEFORE place the new edge after first in a's out list and before last in b's in
    // list, between the two parallel edges in both lists.
    Edge2 middle = new Edge2(g, a, first, b, last, Edge2.AFTER, Edge2.BEFORE);
    assertSame(middle, first.nextOutEdge());
    assertSame(last, middle.nextOutEdge());
    assertSame(middle, first.nextInEdge());
  }

  @Test
  void changesReachTheEventSinks() {
    Graph2 g = new Graph2();
    ArrayList<Byte> types = new ArrayList<>();
    g.addEventSink(e -> types.add(e.getType()));
    Node2 a = g.createNode(), b = g.createNode();
    Edge2 e = g.createEdge(a, b);
    g.beginUpdate();
    // The sink records each event's type in the order it arrives, and the expected list pins the
    // whole sequence, the events inside the update bracket included.
    g.reconnectEdgeEnds(e, b, a);
    g.removeNode(a);
    g.endUpdate();
    assertEquals(java.util.List.of((byte) 0, (byte) 0, (byte) 1, (byte) 12, (byte) 8, (byte) 5, (byte) 3, (byte) 13), types);
  }
}
