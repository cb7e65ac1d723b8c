/*
 * Drives edit mode with synthetic button-1 mouse events. Clicks on empty space create numbered
 * nodes, and a drag from one node to another creates an edge. A press on a selected node drags it,
 * and a drag on a resize handle resizes it. Two tests route the graph's events to an UndoSupport
 * sink and check that undo and redo restore or reapply the last gesture.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.model.Edge2;
import app.graph.model.Node2;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

class EditModeTest {

  private static void mouse(GridContext view, int id, int x, int y) {
    // Moves carry no button modifier; every other event is sent with button 1 held down.
    int mods = id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
    view.dispatchEvent(new MouseEvent(view, id, 0L, mods, x, y, 1, false, MouseEvent.BUTTON1));
  }

  private static void click(GridContext view, int x, int y) {
    // A click is a press and a release at the same point, with no drag in between.
    mouse(view, MouseEvent.MOUSE_PRESSED, x, y);
    mouse(view, MouseEvent.MOUSE_RELEASED, x, y);
  }

  @Test
  void clicksOnTheEmptyViewCreateNodesAndADragFromNodeToNodeAnEdge() {
    RealizedGraph graph = new RealizedGraph();
    GridContext view = new GridContext(graph);
    // The view point is (-100, 0) and the zoom is left as it is, so view x 100 lands at world x 0,
    // as the first node's centre shows.
    view.setViewPoint(-100, 0);
    new EditMode().activate(view);

    click(view, 100, 100);
    click(view, 300, 150);
    assertEquals(2, graph.nodeCount());
    Node2[] nodes = graph.getNodeArray();
    assertEquals(0, graph.getNodeRealizer(nodes[0]).getCenterX(), 1e-9);
    assertEquals(100, graph.getNodeRealizer(nodes[0]).getCenterY(), 1e-9);
    assertEquals("1", graph.getNodeRealizer(nodes[0]).getText());
    assertEquals("2", graph.getNodeRealizer(nodes[1]).getText());

    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100);
    // The drag passes a middle point before it reaches the second node's centre, and the release
    // there creates the edge.
    mouse(view, MouseEvent.MOUSE_DRAGGED, 200, 120);
    mouse(view, MouseEvent.MOUSE_DRAGGED, 300, 150);
    mouse(view, MouseEvent.MOUSE_RELEASED, 300, 150);

    assertEquals(2, graph.nodeCount());
    assertEquals(1, graph.edgeCount());
    Edge2 e = graph.firstEdge();
    assertSame(nodes[0], e.source());
    assertSame(nodes[1], e.target());

    // with a selection, a click on the empty view only clears it
    graph.setNodeSelected(nodes[0], true);
    click(view, 200, 300);
    assertEquals(2, graph.nodeCount());
    assertEquals(0, graph.getSelectedNodes().size());
  }

  @Test
  void undoTakesBackAMoveLikeTheCreations() {
    RealizedGraph graph = new RealizedGraph();
    UndoSupport undo = new UndoSupport();
    graph.addEventSink(undo);
    GridContext view = new GridContext(graph);
    new EditMode().activate(view);
    // Two nodes and an edge are built first, so undoing the later move must leave the edge in
    // place.
    click(view, 100, 100);
    click(view, 300, 150);
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100);
    mouse(view, MouseEvent.MOUSE_DRAGGED, 300, 150);
    mouse(view, MouseEvent.MOUSE_RELEASED, 300, 150);
    // select the first node, then drag it down and to the right
    click(view, 100, 100);
    mouse(view, MouseEvent.MOUSE_PRESSED, 100, 100);
    // Dragging the selected node moves it by the pointer's offset, so its centre goes from (100,
    // 100) to (200, 300).
    mouse(view, MouseEvent.MOUSE_DRAGGED, 200, 300);
    mouse(view, MouseEvent.MOUSE_RELEASED, 200, 300);
    Figure f = graph.getNodeRealizer(graph.getNodeArray()[0]);
    assertEquals(200, f.getCenterX(), 1e-9);

    // One undo reverts only the move: the centre goes back to (100, 100) and the single edge
    // stays.
    undo.undo();
    assertEquals(1, graph.edgeCount());
    assertEquals(100, graph.getNodeRealizer(graph.getNodeArray()[0]).getCenterX(), 1e-9);
    assertEquals(100, graph.getNodeRealizer(graph.getNodeArray()[0]).getCenterY(), 1e-9);
  }

  @Test
  void undoAndRedoTakeBackAndReapplyAResizeByTheHandle() {
    RealizedGraph graph = new RealizedGraph();
    Node2 n = graph.addNodeAt(100, 100);
    graph.setNodeSelected(n, true);
    UndoSupport undo = new UndoSupport();
    graph.addEventSink(undo);
    GridContext view = new GridContext(graph);
    new EditMode().activate(view);
    Figure f = graph.getNodeRealizer(n);
    double w = f.getWidth(), h = f.getHeight();
    // The press point lies 3 past the box's right and bottom sides, on the south-east handle; the
    // asserts expect the corner to follow the pointer, so a drag of 40 gives width w + 3 + 40 = w
    // + 43 when x + w is a whole number.
    int sx = (int) (f.getX() + w) + 3, sy = (int) (f.getY() + h) + 3;
    // drag the south-east handle 40 to the right and 20 down
    mouse(view, MouseEvent.MOUSE_PRESSED, sx, sy);
    mouse(view, MouseEvent.MOUSE_DRAGGED, sx + 40, sy + 20);
    mouse(view, MouseEvent.MOUSE_RELEASED, sx + 40, sy + 20);
    assertEquals(w + 43, graph.getNodeRealizer(n).getWidth(), 1e-9);
    assertTrue(undo.canUndo());

    // Undo restores both width and height; redo reapplies both, the height growing by 3 + 20 = 23.
    undo.undo();
    assertEquals(w, graph.getNodeRealizer(n).getWidth(), 1e-9);
    assertEquals(h, graph.getNodeRealizer(n).getHeight(), 1e-9);
    undo.redo();
    assertEquals(w + 43, graph.getNodeRealizer(n).getWidth(), 1e-9);
    assertEquals(h + 23, graph.getNodeRealizer(n).getHeight(), 1e-9);
  }
}
