/*
 * Plays an animated layout on a two-node graph and checks the final state. The nodes must end at
 * the layout's boxes, and each edge must either take the layout's path or keep its own bends. The
 * play helper supplies a fixed SourceLayout: boxes for a and b, one shared path for every edge and
 * no labels. It then runs the animator for a short duration.
 */
package app.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.geom.Point3;
import app.graph.layout.EdgeLabel;
import app.graph.layout.EdgePath;
import app.graph.layout.NodeLabel;
import app.graph.layout.NodeLayout;
import app.graph.layout.SourceLayout;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class LayoutAnimatorTest {

  @Test
  void theAnimatedLayoutEndsWithTheFiguresAndBendsWhereTheLayoutPutsThem() {
    RealizedGraph g = new RealizedGraph();
    Node2 a = g.addSizedLabeledNodeAt(0, 0, 30, 20, "a");
    Node2 b = g.addSizedLabeledNodeAt(40, 0, 30, 20, "b");
    Edge2 e = g.addEdge(a, b);
    final EdgePath path = new EdgePath();
    path.addPoint(120, 210);
    path.addPoint(200, 210);
    // The path's two points become the edge's two bends once the animation ends, so bend 1 is
    // (200, 210).
    play(g, a, b, path);
    assertEquals(100, g.getNodeRealizer(a).getX(), 1e-9);
    assertEquals(200, g.getNodeRealizer(b).getY(), 1e-9);
    ShapeBase shape = g.getEdgeRealizer(e);
    assertEquals(2, shape.bendCount());
    assertEquals(new Point3(200, 210), shape.pointAt(1));
  }

  @Test
  void anEdgeTheLayoutGivesNoPathKeepsItsBendsWhileTheNodesMove() {
    RealizedGraph g = new RealizedGraph();
    Node2 a = g.addSizedLabeledNodeAt(0, 0, 30, 20, "a");
    Node2 b = g.addSizedLabeledNodeAt(40, 0, 30, 20, "b");
    Edge2 e = g.addEdge(a, b);
    g.getEdgeRealizer(e).addBend(20, 50);
    // With a null path the edge keeps its route: its bend stays at (20, 50) while a moves to x
    // 100.
    play(g, a, b, null);
    assertEquals(100, g.getNodeRealizer(a).getX(), 1e-9);
    assertEquals(new Point3(20, 50), g.getEdgeRealizer(e).pointAt(0));
  }

  /** Plays the layout that puts a at (100, 50) and b at (300, 200) and gives every edge the path. */
  private static void play(RealizedGraph g, Node2 a, Node2 b, final EdgePath path) {
    // The map is keyed by node object, so getNodeLayout returns null for any node that is not in
    // it.
    final Map<Node2, NodeLayout> boxes = new HashMap<>();
    boxes.put(a, box(100, 50));
    boxes.put(b, box(300, 200));
    SourceLayout layout = new SourceLayout() {
      public NodeLayout getNodeLayout(Node2 node) {
        return boxes.get(node);
      }

      public NodeLabel[] nodeLabels(Node2 node) {
        return null;
      }

      public EdgePath getEdgePath(Edge2 edge) {
        return path;
      }

      public EdgeLabel[] edgeLabels(Edge2 edge) {
        return null;
      }
    };
    LayoutAnimator animator = new LayoutAnimator(new GridContext(g), layout);
    // The asserts read the final positions straight after play(), so play() must return with the
    // animation finished.
    animator.setDuration(60);
    animator.play();
  }

  private static NodeLayout box(double x, double y) {
    NodeLayout l = new NodeLayout();
    // Every box is 30 by 20, the same size as both nodes, so only their locations change.
    l.setSize(30, 20);
    l.setLocation(x, y);
    return l;
  }
}
