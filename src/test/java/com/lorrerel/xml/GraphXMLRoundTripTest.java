/*
 * Tests that a graph saved as XML text and parsed back keeps its structure, element IDs, group
 * state and typed attribute values, and that unsuitable saved values are dropped on reading. The
 * first test builds a graph and appends its element to a new document. It then serialises that
 * document to a string, parses the string and builds a second Graph from the "graph" child. Each
 * original element's counterpart is found by its EID. The second test starts from hand-written XML
 * instead.
 */
package com.lorrerel.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.lannetia.logicgraph.operator.FuzzyOrVertexOperator;
import com.lorrerel.CDATAElement;
import com.lorrerel.ComparisonResult;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Graph;
import com.lorrerel.graph.GraphAlgorithm;
import com.lorrerel.graph.Vertex;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class GraphXMLRoundTripTest {
  @Test
  void aGraphReadsBackFromItsSavedTextWithItsGroupsAttributesAndEIDs() throws Exception {
    Graph g = new Graph();
    Vertex a = g.addVertex(null);
    Vertex b = g.addVertex(null);
    Vertex group = g.addVertex(null);
    g.makeGroup(group, null);
    g.setParent(a, group, null);
    g.setGroupCollapsed(group, true, false, null);
    Edge ab = g.addEdge(a, b, null);
    g.setAttribute("title", "Plan", null);
    // Leading and trailing spaces, CRLF, quotes, an ampersand and angle brackets all have to
    // survive escaping and parsing unchanged, as the check on a2's title expects.
    g.setAttribute(a, "title", " Line one\r\nline \"two\" & <three> ", null);
    g.setAttribute(a, "confidence", new FuzzyBoolean(0.25), null);
    g.setAttribute(a, "typeid", 7, null);
    // The double space inside the CDATA text must be kept; the read value is compared through
    // toString.
    g.setAttribute(a, "noteHTML", new CDATAElement("<p>a  note</p>"), null);
    g.setAttribute(ab, "backEdge", true, null);
    g.setAttribute(ab, "weight", 0.75, null);
    g.setAttribute(ab, "order", ComparisonResult.GREATER, null);
    // A key with the "transient:" prefix is expected to be absent after reading, so the string
    // comparison below cuts it out of g's form only.
    g.setAttribute(ab, "transient:order", 3, null);

    Document doc = XML.newDocument("lanneTia");
    doc.getDocumentElement().appendChild(g.toElement(doc, false));
    // Going through a string rather than reusing doc makes the escaping and parsing part of the
    // round trip.
    Document read = XML.parseDocument(XML.toString(doc));
    Graph h = new Graph(XML.childElement(read.getDocumentElement(), "graph"));

    // Looking up by the old EIDs works only if reading keeps every EID.
    Vertex a2 = h.vertexForEID(a.eid());
    Edge ab2 = h.edgeForEID(ab.eid());
    // same elements in the same order (the order ties in a topological sort follow)
    assertEquals(GraphAlgorithm.stringRepresentation(g).replace(", transient:order=3", ""), GraphAlgorithm.stringRepresentation(h));
    assertEquals("Plan", h.getAttribute("title"));
    assertEquals(" Line one\r\nline \"two\" & <three> ", h.getAttribute(a2, "title"));
    assertEquals(new FuzzyBoolean(0.25), h.getAttribute(a2, "confidence"));
    assertEquals(7, h.getAttribute(a2, "typeid"));
    assertEquals("<p>a  note</p>", h.getAttribute(a2, "noteHTML").toString());
    assertEquals(Boolean.TRUE, h.getAttribute(ab2, "backEdge"));
    assertEquals(ComparisonResult.GREATER, h.getAttribute(ab2, "order"));
    assertNull(h.getAttribute(ab2, "transient:order"));
    // The group vertex must still be a's parent and still collapsed after reading.
    assertEquals(h.vertexForEID(group.eid()), h.parent(a2));
    assertTrue(h.isGroupCollapsed(h.parent(a2)));
    assertEquals(h.vertexForEID(b.eid()), h.target(ab2));
    // new elements get EIDs that the file has not used
    assertNull(g.elementForEID(h.addVertex(null).eid()));
  }

  @Test
  void aSavedValueNamingAClassOfTheWrongKindIsLeftOut() throws Exception {
    // The first %s is the attribute key and the second is the class of the nested operator
    // element; both saved operators claim the same outer class.
    String operator = "<attribute class=\"com.lannetia.logicgraph.operator.FuzzyOrVertexOperator\" key=\"%s\">"
        + "<operator args=\"confidence confidence\" class=\"%s\" reverse=\"false\"/></attribute>";
    Document read = XML.parseDocument("<lanneTia><graph nextEID=\"2\"><attributes/><vertex eid=\"1\"><attributes>"
        + String.format(operator, "forwardOperator", "com.lannetia.logicgraph.operator.FuzzyOrVertexOperator")
        + String.format(operator, "reverseOperator", "java.lang.Object")
        + "<attribute class=\"java.lang.Double\" key=\"weight\">0.5</attribute>"
        + "<attribute class=\"java.lang.StringBuilder\" key=\"title\">Plan</attribute>"
        + "</attributes></vertex></graph></lanneTia>");
    Graph h = new Graph(XML.childElement(read.getDocumentElement(), "graph"));

    // The XML holds a single vertex, so the first one from the iterator is it.
    Vertex v = h.vertices().iterator().next();
    assertTrue(h.getAttribute(v, "forwardOperator") instanceof FuzzyOrVertexOperator);
    assertNull(h.getAttribute(v, "reverseOperator"));
    assertEquals(0.5, h.getAttribute(v, "weight"));
    assertNull(h.getAttribute(v, "title"));
  }
}
