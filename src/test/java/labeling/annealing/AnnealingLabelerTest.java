/*
 * Tests the annealing labeler with a fixed seed. It runs on a layout graph with a test node-label
 * class and on a view graph with realized labels. With node overlaps removed, labels must end up
 * off every node, and stored result candidates must match the offsets written back to the labels.
 * View labels must keep offsets of the kind their models allow, and edge labels must get an offset
 * when edge labels are avoided.
 */
package labeling.annealing;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.NodeBox;
import app.graph.layout.DefaultLayoutGraph;
import app.graph.layout.EdgeLabel;
import app.graph.layout.LayoutModel;
import app.graph.layout.NodeLabel;
import app.graph.model.BendCursor;
import app.graph.model.Edge2;
import app.graph.model.Node2;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AnnealingLabelerTest {
  /**
   * Each label has a fixed 20 by 10 box and returns no layout model; the first test reads the
   * offset the labeler writes back as a LabelPosition.
   */
  static class Label implements NodeLabel {
    Object offset;
    public NodeBox box() { return new NodeBox(0, 0, 20, 10); }
    public LayoutModel layoutModel() { return null; }
    public Object offset() { return offset; }
    public void setOffset(Object offset) { this.offset = offset; }
  }

  @Test
  void freeNodeLabelsAreMovedOffTheNodes() {
    Map<Node2, NodeLabel[]> labels = new HashMap<>();
    // Labels come from the map, so only the nodes created below get one each, and edges have none.
    DefaultLayoutGraph g = new DefaultLayoutGraph() {
      public NodeLabel[] nodeLabels(Node2 v) { return labels.getOrDefault(v, new NodeLabel[0]); }
      public EdgeLabel[] edgeLabels(Edge2 e) { return new EdgeLabel[0]; }
    };
    // a row of nodes 4 apart: a label beside a node would hit its neighbour
    for (int i = 0; i < 4; i++) {
      Node2 v = g.createNode();
      g.setSize(v, 30, 30);
      // The 30-wide nodes sit at x = 0, 34, 68 and 102, leaving 4-unit gaps, far narrower than the
      // 20-wide label.
      g.setLocation(v, i * 34, 0);
      labels.put(v, new NodeLabel[] {new Label()});
    }
    AnnealingLabeler labeler = new AnnealingLabeler();
    labeler.setFixedSeed(true);
    labeler.setRemoveNodeOverlaps(true);
    labeler.setStoreResults(true);
    labeler.doLayout(g);

    // With results stored, one candidate is kept for each label, so four in all.
    assertEquals(4, labeler.getResultLabels().size());
    for (BendCursor bc = labeler.getResultLabels().cursor(); bc.ok(); bc.next()) {
      LabelCandidate c = (LabelCandidate) bc.current();
      for (Node2 v : g.getNodeArray()) {
        // An open-interval overlap test between the candidate and each 30 by 30 node; boxes that
        // merely touch pass.
        assertFalse(c.getX() < g.getX(v) + 30 && g.getX(v) < c.getX() + c.getWidth()
            && c.getY() < g.getY(v) + 30 && g.getY(v) < c.getY() + c.getHeight(), c + " on " + v);
      }
      // The offset written to the label is a LabelPosition whose dx, added to the owner's x, gives
      // the candidate's x.
      LabelPosition p = (LabelPosition) ((Label) labels.get(c.getOwner())[0]).offset;
      assertEquals(g.getX((Node2) c.getOwner()) + p.dx, c.getX(), 1e-9);
    }
  }

  @Test
  void labelsOfTheViewGraphKeepTheirModels() {
    app.view.RealizedGraph g = new app.view.RealizedGraph();
    Node2 prev = null;
    for (int i = 0; i < 4; i++) {
      Node2 v = g.addSizedLabeledNodeAt(i * 100, 0, 30, 30, "n" + i);
      if (prev != null) g.getEdgeRealizer(g.addEdge(prev, v)).addLabel(new app.view.TextShape("e" + i));
      prev = v;
    }
    AnnealingLabeler labeler = new AnnealingLabeler();
    labeler.setFixedSeed(true);
    labeler.setRemoveNodeOverlaps(true);
    labeler.doLayout(g);

    // assertEquals here compares boxed objects, so node label offsets must equal an Integer 256
    // and edge label offsets a Byte 12, types included.
    for (Node2 v : g.getNodeArray()) assertEquals(256, g.getNodeRealizer(v).getLabel().offset());
    for (Edge2 e : g.edgeArray()) assertEquals((byte) 12, g.getEdgeRealizer(e).getLabel(0).offset());
  }

  @Test
  void labelsOfTheViewGraphMoveOffTheNodesAmongTheirModelsPlaces() {
    app.view.RealizedGraph g = new app.view.RealizedGraph();
    // a and b are 40 wide at x 0 and 60, so a label east of a, from x 40 on, lies over b; c is 150
    // below.
    Node2 a = g.addSizedLabeledNodeAt(0, 0, 40, 30, "node a");
    Node2 b = g.addSizedLabeledNodeAt(60, 0, 40, 30, "node b");
    Node2 c = g.addSizedLabeledNodeAt(60, 150, 40, 30, "node c");
    app.view.NodeLabel l = g.getNodeRealizer(a).getLabel();
    l.setModelType(app.view.NodeLabel.EIGHT_POSITION);
    l.setPosition(app.view.NodeLabel.EAST); // onto b
    app.view.TextShape t = new app.view.TextShape("free");
    g.getEdgeRealizer(g.addEdge(b, c)).addLabel(t);
    // The edge label gets a free point offset of (-65, -5), which lands on a.
    t.setLabel(new java.awt.geom.Point2D.Double(-65, -5)); // onto a
    AnnealingLabeler labeler = new AnnealingLabeler();
    labeler.setFixedSeed(true);
    labeler.setRemoveNodeOverlaps(true);
    labeler.doLayout(g);

    for (NodeBox box : new NodeBox[] {l.box(), t.box()}) {
      for (Node2 v : g.getNodeArray()) {
        app.graph.layout.NodeLayout n = g.getNodeLayout(v);
        // The same open-interval overlap test as before, now against each node's layout bounds.
        assertFalse(box.x < n.getX() + n.getWidth() && n.getX() < box.x + box.width
            && box.y < n.getY() + n.getHeight() && n.getY() < box.y + box.height, box + " on " + v);
      }
    }
    // The node label's offset must be one its eight-position model accepts, and the edge label's
    // offset must still be a free point.
    assertTrue(((app.view.DiscreteLayoutModel) l.getLayoutModel()).accepts(l.offset()));
    assertTrue(t.offset() instanceof java.awt.geom.Point2D);
  }

  @Test
  void edgeLabelsAvoidEdgesWithoutEdgeGroups() {
    app.view.RealizedGraph g = new app.view.RealizedGraph();
    Node2 a = g.addSizedLabeledNodeAt(0, 0, 30, 30, "a");
    Node2 b = g.addSizedLabeledNodeAt(200, 0, 30, 30, "b");
    g.getEdgeRealizer(g.addEdge(a, b)).addLabel(new app.view.TextShape("ab"));
    AnnealingLabeler labeler = new AnnealingLabeler();
    labeler.setFixedSeed(true);
    // No edge group data is given; the test checks only that the edge label ends up with an
    // offset.
    labeler.setAvoidEdgeLabels(true);
    labeler.doLayout(g);
    for (Edge2 e : g.edgeArray()) assertNotNull(g.getEdgeRealizer(e).getLabel(0).offset());
  }
}
