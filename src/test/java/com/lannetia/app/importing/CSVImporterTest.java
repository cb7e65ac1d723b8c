/*
 * Imports CSV text into fresh documents and checks the resulting graph, looking vertices up by
 * title. The helper feeds the text as UTF-8 through an input stream wrapper whose close does
 * nothing, and forces the encoding attribute to match. Column attributes say which column holds
 * the row id, title, connections, note or children. One test links rows by id; the other nests
 * rows in a group by zero-based row number.
 */
package com.lannetia.app.importing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.LazyOpenInputStream;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lannetia.app.scripting.TestDocuments;
import com.lannetia.app.FLDocument;
import com.lannetia.decisiongraph.DecisionGraph;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** CSV rows imported into a document as entities, edges and groups. */
class CSVImporterTest {

  static void importCSV(FLDocument doc, String csv, CSVImportAttributes attrs) throws Exception {
    InputStream in = new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8));
    // The bytes are UTF-8, so the encoding attribute is overwritten to match whatever the caller
    // set.
    attrs.put(CSVImportAttributes.TEXT_ENCODING, CSVImportAttributes.UTF_8);
    new CSVImporter(doc, attrs, false).importing(new LazyOpenInputStream() {
      public InputStream getInputStream() { return in; }
      public void close() { }
    });
  }

  /**
   * Maps each vertex's title to that vertex; for a repeated title the vertex visited last wins,
   * and a null title becomes the null key. The project import test reuses this method.
   */
  static Map<String, Vertex> byTitle(DecisionGraph g) {
    Map<String, Vertex> result = new HashMap<>();
    for (Vertex v : g.vertices()) {
      result.put(g.getTitle(v), v);
    }
    return result;
  }

  @Test
  void rowsBecomeEntitiesLinkedByTheRowIndexColumn() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    CSVImportAttributes attrs = new CSVImportAttributes();
    attrs.put(CSVImportAttributes.ROW_INDEX, 0);
    attrs.put(CSVImportAttributes.ELEMENT_TITLE, 1);
    attrs.put(CSVImportAttributes.CONNECTIONS, 2);
    attrs.put(CSVImportAttributes.ANNOTATION, 3);
    // P9 names no row, so only the three links among P1, P2 and P3 appear; the quoted note keeps
    // its comma inside one field.
    importCSV(doc, "ID,Title,Needs,Note\nP1,Plan,,\nP2,Build,P1,\"first, then\"\nP3,Ship,P1 P2 P9,\n", attrs);

    DecisionGraph g = doc.graph();
    Map<String, Vertex> v = byTitle(g);
    assertEquals(3, v.size());
    assertTrue(v.values().stream().allMatch(g::isEntity));
    Set<String> edges = new HashSet<>();
    for (Edge e : g.edges()) {
      edges.add(g.getTitle(g.source(e)) + ">" + g.getTitle(g.target(e)));
    }
    assertEquals(Set.of("Plan>Build", "Plan>Ship", "Build>Ship"), edges);
    // The note is trimmed so only its text is compared.
    assertEquals("first, then", g.getNote(v.get("Build"), true).trim());
  }

  @Test
  void aRowWithChildrenBecomesTheirGroup() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    CSVImportAttributes attrs = new CSVImportAttributes();
    attrs.put(CSVImportAttributes.HAS_HEADER_ROW, false);
    attrs.put(CSVImportAttributes.COLUMN_SEPARATOR, CSVImportAttributes.SEMICOLON);
    attrs.put(CSVImportAttributes.ELEMENT_TITLE, 0);
    attrs.put(CSVImportAttributes.CHILDREN, 1);
    // With zero-based indexes, the children value 1 2 names the second and third rows, A and B,
    // and Phase is row 0.
    attrs.put(CSVImportAttributes.ROW_INDEX, CSVImportAttributes.ZERO_BASIS);
    importCSV(doc, "Phase;1 2\nA;\nB;\n", attrs);

    DecisionGraph g = doc.graph();
    Map<String, Vertex> v = byTitle(g);
    assertTrue(g.isGroup(v.get("Phase")));
    assertEquals(v.get("Phase"), g.parent(v.get("A")));
    assertEquals(v.get("Phase"), g.parent(v.get("B")));
  }
}
