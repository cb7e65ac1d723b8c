/*
 * Checks that a decision graph comes back unchanged after being written to bytes and read again,
 * and that connect keeps the diagram's rules. save wraps the graph's element in a lanneTia root
 * with a majorVersion attribute and writes it as UTF-8. load parses those bytes, runs the format
 * update over the DOM and builds a graph from the root's decisionGraph child. xml writes only the
 * graph element, so two graphs are compared by their serialized form without the root.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.update.UpdateManager;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.NotConnectableException;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.WouldCreateCycleException;
import com.lorrerel.graph.WouldCreateParallelEdgeException;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.xml.XML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The document's diagram, built behind the licence check and written and read the way the
 * document saves and loads it (a lanneTia root holding the decisionGraph element, UTF-8, through
 * the format update on the way in).
 */
class DocumentRoundTripTest {
  /**
   * Single entity class used for every entity in these tests; its UUID is fixed rather than
   * random, so the class is the same on every run.
   */
  private static final EntityClass WHITE = new EntityClass(UUID.fromString("3935e3d4-ea6e-43ee-aadf-9e2941c334a3"),
      new ColorRGB(1.0, 1.0, 1.0), Symbol.NO_SYMBOL, 1, false, false, null, "com.lannetia.class.white");

  private static byte[] save(DecisionGraph graph) throws Exception {
    Document doc = XML.newDocument("lanneTia");
    XML.setAttribute(doc.getDocumentElement(), "majorVersion", 5);
    doc.getDocumentElement().appendChild(graph.toElement(doc, false));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the writer flushes its buffered characters into out; reading out before the try
    // block ends could return too few bytes.
    try (OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
      writer.write(XML.toString(doc));
    }
    return out.toByteArray();
  }

  private static DecisionGraph load(byte[] bytes) throws Exception {
    UpdateManager update = new UpdateManager(XML.parseDocument(new ByteArrayInputStream(bytes)));
    // The update has to run on the parsed DOM before the graph is built, because the decisionGraph
    // element is read from the updated document.
    update.update();
    return new DecisionGraph(XML.childElement(update.getDom().getDocumentElement(), "decisionGraph"));
  }

  private static String xml(DecisionGraph graph) throws Exception {
    Document doc = XML.newDocument("lanneTia");
    Element element = graph.toElement(doc, false);
    return XML.toString(element);
  }

  @Test
  void diagramIsSavedAndLoadedBackEqual() throws Exception {
    DecisionGraph graph = new DecisionGraph();
    Vertex cause1 = graph.addEntity(WHITE, null, null, null);
    Vertex cause2 = graph.addEntity(WHITE, null, null, null);
    Vertex effect = graph.addEntity(WHITE, null, null, null);
    // Accented characters in the title would be altered if the save and load encodings disagreed.
    graph.setTitle(effect, "Effect \u00e9t\u00e9", null);
    Vertex junctor = graph.addJunctor(null, null);
    // Two causes feed one junctor, which feeds the effect: three entities, one junctor and three
    // edges, the counts asserted after loading.
    graph.connect(cause1, junctor, null, null);
    graph.connect(cause2, junctor, null, null);
    graph.connect(junctor, effect, null, null);
    // The document works the diagram's values out after every edit.
    graph.operate(null);

    DecisionGraph loaded = load(save(graph));

    assertEquals(xml(graph), xml(loaded));
    int entities = 0, junctors = 0, edges = 0;
    for (Vertex v : loaded.entities()) entities++;
    for (Vertex v : loaded.junctors()) junctors++;
    for (Object e : loaded.edges()) edges++;
    assertEquals(3, entities);
    assertEquals(1, junctors);
    assertEquals(3, edges);
    // Finding the effect by the eid of the vertex from the original graph shows that element ids
    // survive the round trip.
    assertEquals("Effect \u00e9t\u00e9", loaded.getTitle(loaded.vertexForEID(effect.eid())));
  }

  @Test
  void connectionsFollowTheDiagramRules() throws Exception {
    DecisionGraph graph = new DecisionGraph();
    Vertex a = graph.addEntity(WHITE, null, null, null);
    Vertex b = graph.addEntity(WHITE, null, null, null);
    graph.connect(a, b, null, null);
    // Closing a loop is allowed: the closing edge becomes a back edge.
    assertTrue(graph.isBackEdge(graph.connect(b, a, null, null)));
    // A self-loop is refused as a cycle, although the longer loop from b back to a was accepted
    // just above.
    assertThrows(WouldCreateCycleException.class, () -> graph.connect(a, a, null, null));
    // a to b already exists from the first connect, so a second copy is refused.
    assertThrows(WouldCreateParallelEdgeException.class, () -> graph.connect(a, b, null, null));
    assertThrows(NotConnectableException.class, () -> graph.connect(a, graph.addGroup(null, null), null, null));
  }
}
