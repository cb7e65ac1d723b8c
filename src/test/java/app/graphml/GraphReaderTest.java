/*
 * Tests that GraphReader's write and read carry a RealizedGraph through a byte stream and back
 * into a fresh graph, then compare the result with what was built. The first test covers node
 * geometry, label text, colours, shape type and label position, plus edge ends, bends, arrows and
 * text. The second covers group and folder nodes with a nested inner graph, and the third covers
 * text with a surrogate pair. The fourth reads a hand-written file and checks that Integer user
 * data comes back while StringBuilder user data is read as null. The tests index read nodes by
 * creation order, so index 0 is always the first node added.
 */
package app.graphml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.model.Edge2;
import app.graph.model.Node2;
import app.view.ArrowType;
import app.view.BendCursor;
import app.view.CustomShape;
import app.view.Figure;
import app.view.GenericNodeRealizer;
import app.view.NodeLabel;
import app.view.RealizedGraph;
import app.view.ShapeBase;
import app.view.StyledShape;
import app.view.hierarchy.GraphHelper;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class GraphReaderTest {

  /**
   * Writes g into an in-memory buffer and reads those bytes into a new, empty RealizedGraph, using
   * a separate GraphReader instance for each direction.
   */
  private static RealizedGraph roundTrip(RealizedGraph g) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GraphReader().write(g, out);
    RealizedGraph back = new RealizedGraph();
    new GraphReader().read(back, new ByteArrayInputStream(out.toByteArray()));
    return back;
  }

  @Test
  void nodesAndEdgesWithTheirDataReadBackEqual() throws Exception {
    RealizedGraph g = new RealizedGraph();
    Node2 a = g.addSizedLabeledNodeAt(50, 60, 80, 40, "Start & \"Ende\" äö");
    Node2 b = g.addLabeledNodeAt(250, 160, "B");
    Figure fa = g.getNodeRealizer(a);
    fa.setFillColor(new Color(10, 20, 30));
    ((StyledShape) fa).setShapeType((byte) 2);
    fa.getLabel().setPosition(NodeLabel.TOP);
    g.getNodeRealizer(b).setBorderColor(null);
    Edge2 e = g.addEdge(a, b);
    ShapeBase s = g.getEdgeRealizer(e);
    s.addBend(150, 60);
    s.addBend(150, 160);
    s.setTargetArrow(ArrowType.DELTA);
    s.setFillColor(Color.red);
    s.setText("a to b");
    g.addEdge(b, a);

    RealizedGraph back = roundTrip(g);

    assertEquals(2, back.nodeCount());
    assertEquals(2, back.edgeCount());
    // Relies on read order matching creation order, so index 0 is a and index 1 is b.
    Figure ra = back.getNodeRealizer(back.getNodeArray()[0]);
    assertEquals(50, ra.getCenterX(), 1e-9);
    assertEquals(60, ra.getCenterY(), 1e-9);
    assertEquals(80, ra.getWidth(), 1e-9);
    assertEquals(40, ra.getHeight(), 1e-9);
    assertEquals("Start & \"Ende\" äö", ra.getText());
    assertEquals(new Color(10, 20, 30), ra.getFillColor());
    assertEquals(2, ((StyledShape) ra).getShapeType());
    assertEquals(NodeLabel.TOP, ra.getLabel().getPosition());
    assertNull(back.getNodeRealizer(back.getNodeArray()[1]).getBorderColor());

    Edge2 re = back.edgeArray()[0];
    assertSame(back.getNodeArray()[0], re.source());
    assertSame(back.getNodeArray()[1], re.target());
    ShapeBase rs = back.getEdgeRealizer(re);
    assertEquals(2, rs.bendCount());
    BendCursor bc = rs.bendCursor();
    // The cursor starts on the first bend, so one next() moves it to the second bend, added as
    // (150, 160).
    bc.next();
    assertEquals(150, bc.bend().getX(), 1e-6);
    assertEquals(160, bc.bend().getY(), 1e-6);
    assertSame(ArrowType.DELTA, rs.getTargetArrow());
    // The source arrow was never set on the original, so it must come back as NONE.
    assertSame(ArrowType.NONE, rs.getSourceArrow());
    assertEquals(Color.red, rs.getFillColor());
    assertEquals("a to b", rs.getText());
    assertSame(back.getNodeArray()[0], back.edgeArray()[1].target());
  }

  @Test
  void groupsAndInnerGraphsOfAHierarchyReadBack() throws Exception {
    RealizedGraph g = new RealizedGraph();
    GraphHelper h = new GraphHelper(g);
    Node2 group = h.createGroupNode(g);
    Node2 child = g.addNode();
    h.setParentNode(child, group);
    Node2 folder = h.createFolderNode(g);
    RealizedGraph inner = (RealizedGraph) h.getInnerGraph(folder);
    inner.addLabeledNodeAt(5, 5, "inside");

    // Unlike roundTrip, a GraphHelper is attached to the target before reading so that groups,
    // parents and inner graphs can be queried on it afterwards.
    RealizedGraph back = new RealizedGraph();
    GraphHelper bh = new GraphHelper(back);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new GraphReader().write(g, out);
    new GraphReader().read(back, new ByteArrayInputStream(out.toByteArray()));

    // Three top-level nodes (group, child and folder); the node inside the folder counts only in
    // the folder's inner graph.
    assertEquals(3, back.nodeCount());
    Node2[] nodes = back.getNodeArray();
    assertTrue(bh.isGroupNode(nodes[0]));
    assertSame(nodes[0], bh.getParentNode(nodes[1]));
    assertTrue(bh.isFolderNode(nodes[2]));
    RealizedGraph backInner = (RealizedGraph) bh.getInnerGraph(nodes[2]);
    assertEquals(1, backInner.nodeCount());
    assertEquals("inside", backInner.getNodeRealizer(backInner.getNodeArray()[0]).getText());
  }

  @Test
  void textOutsideTheBasicPlaneReadsBack() throws Exception {
    RealizedGraph g = new RealizedGraph();
    // The escaped pair is one code point outside the Basic Multilingual Plane, stored as two
    // UTF-16 chars.
    g.addLabeledNodeAt(10, 10, "smile \uD83D\uDE00 é");

    RealizedGraph back = roundTrip(g);

    assertEquals("smile \uD83D\uDE00 é", back.getNodeRealizer(back.getNodeArray()[0]).getText());
  }

  @Test
  void userDataReadsBackOnlyAsAPlainValue() throws Exception {
    GenericNodeRealizer.getRegistry().register("plain", new HashMap());
    // Nodes 0 and 1 are joined by an edge; node 0 carries Integer user data "12", while node 1,
    // the edge and the edge label carry StringBuilder user data.
    String file = "<section name=\"xgml\"><section name=\"graph\">"
        + "<section name=\"node\">" + attribute("id", "int", "0") + graphics("java.lang.Integer", "12") + "</section>"
        + "<section name=\"node\">" + attribute("id", "int", "1") + graphics("java.lang.StringBuilder", "text") + "</section>"
        + "<section name=\"edge\">" + attribute("source", "int", "0") + attribute("target", "int", "1")
        + graphics("java.lang.StringBuilder", "text")
        + "<section name=\"LabelGraphics\">" + attribute("text", "String", "a")
        + attribute("userdataclass", "String", "java.lang.StringBuilder") + attribute("userdata", "String", "text")
        + "</section></section></section></section>";

    RealizedGraph back = new RealizedGraph();
    new GraphReader().read(back, new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)));

    Node2[] nodes = back.getNodeArray();
    // The text "12" with class Integer reads back as a value equal to the boxed 12.
    assertEquals(12, ((GenericNodeRealizer) back.getNodeRealizer(nodes[0])).getUserData());
    // StringBuilder user data is not restored: it is null on node 1, on the edge and on the label,
    // yet the label text still reads.
    assertNull(((GenericNodeRealizer) back.getNodeRealizer(nodes[1])).getUserData());
    ShapeBase edge = back.getEdgeRealizer(back.edgeArray()[0]);
    assertNull(((CustomShape) edge).getUserData());
    assertEquals("a", edge.getLabel(0).getText());
    assertNull(edge.getLabel(0).getUserData());
  }

  private static String graphics(String userDataClass, String userData) {
    return "<section name=\"graphics\">" + attribute("customconfiguration", "String", "plain")
        + attribute("userdataclass", "String", userDataClass) + attribute("userdata", "String", userData) + "</section>";
  }

  private static String attribute(String key, String type, String value) {
    // Key, type and value are inserted without escaping, so callers pass only text free of markup
    // characters.
    return "<attribute key=\"" + key + "\" type=\"" + type + "\">" + value + "</attribute>";
  }
}
