/*
 * Drives the edge creation mode with synthetic mouse events on a view that is zoomed and scrolled.
 * A press beside the node starts nothing. A press on the node followed by a move creates a target
 * node at the pointer and an edge to it.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

class EdgeCreationModeTest {

  private static void mouse(GridContext view, int id, int x, int y) {
    // Moves carry no button modifier; presses and all other events carry button 1 held down.
    int mods = id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
    view.dispatchEvent(new MouseEvent(view, id, 0L, mods, x, y, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  void pressOnANodeThenMoveCreatesATargetNodeAndAnEdge() {
    RealizedGraph graph = new RealizedGraph();
    Node2 source = graph.addNodeAt(100, 100);
    GridContext view = new GridContext(graph);
    view.setZoom(2);
    view.setViewPoint(50, 50);
    new EdgeCreationMode().activate(view);

    // a press beside the node starts nothing
    mouse(view, MouseEvent.MOUSE_PRESSED, 300, 300);
    mouse(view, MouseEvent.MOUSE_MOVED, 320, 300);
    assertEquals(1, graph.nodeCount());

    // view point 100,100 is world point 100,100 at zoom 2 from view point 50,50
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100);
    assertEquals(0, graph.edgeCount());
    // View point (300, 200) maps to world point (50 + 300/2, 50 + 200/2) = (200, 150), where the
    // centre of the new node must land.
    mouse(view, MouseEvent.MOUSE_MOVED, 300, 200);

    assertEquals(2, graph.nodeCount());
    assertEquals(1, graph.edgeCount());
    Edge2 e = graph.firstEdge();
    assertSame(source, e.source());
    Figure target = graph.getNodeRealizer(e.target());
    assertEquals(200, target.getCenterX(), 1e-9);
    assertEquals(150, target.getCenterY(), 1e-9);
    assertEquals("2", target.getText());
  }
}
