/*
 * Builds one small decision graph once, shares it through static fields, and checks the text,
 * JSON, XML and project-file exports made from it. Two causes feed a junctor that feeds an effect,
 * which gives three entities, one junctor and three edges; the first cause sits in a titled group.
 * Each entity gets start and end days, effort and actual duration, and the graph gets a project
 * start date and a workweek. Each test reads the exported bytes back with the library for that
 * format and counts or looks up elements.
 */
package com.lannetia.app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.ColorRGB;
import com.lannetia.app.FLDocument;
import com.lannetia.app.scripting.TestDocuments;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Task;
import net.sf.mpxj.reader.UniversalProjectReader;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The exports that read the document's graph (DOT, Mermaid, Concerto, OPML, MS Project), of a
 * small diagram: two causes joined by a junctor into an effect, one cause inside a group.
 */
class DocumentExportTest {
  /**
   * Built once in document() and only read by the tests, so their order does not matter.
   */
  static FLDocument doc;
  static DecisionGraph g;

  @BeforeAll
  static void document() throws Exception {
    doc = TestDocuments.newDocument();
    g = doc.graph();
    // All three entities share this one class, so every exported label starts with Goal: followed
    // by the title.
    EntityClass goal = new EntityClass(ColorRGB.BLACK, null, 1.0, false, true, ResourceAssignment.ASSIGN_FIXED_EFFORT, false, "Goal");
    // The first title holds quotes so the DOT and Mermaid escaping can be checked; the day offsets
    // are added to day 5 by entity().
    Vertex a = entity(goal, "Cause \"A\"", 0, 1), b = entity(goal, "Cause B", 0, 2), c = entity(goal, "Effect", 3, 4);
    // The junctor and the three connects make a -> and, b -> and, and -> c, which are the three
    // edges the exports count.
    Vertex and = g.addJunctor(null, null);
    g.connect(a, and, null, null);
    g.connect(b, and, null, null);
    g.connect(and, c, null, null);
    Vertex box = g.addGroup(null, null);
    g.setTitle(box, "Box", null);
    // Only the first cause goes into the group, which the Concerto parent check depends on.
    g.setParent(a, box, null);
    g.setProjectStartDate(new FLDate(2026, 0, 5), null);
    g.setWorkweek(new Workweek(1, 62, 8.0, null, "Standard"), null);

  }

  /**
   * Adds an entity of class ec with its title, start and end dates at day 5 plus each offset,
   * effort and actual duration; the shared graph g must already be set.
   */
  static Vertex entity(EntityClass ec, String title, int startDay, int endDay) {
    Vertex v = g.addEntity(ec, null, null, null);
    g.setTitle(v, title, null);
    g.setStartDate(v, new FLDate(2026, 0, 5 + startDay), null);
    g.setEndDate(v, new FLDate(2026, 0, 5 + endDay), null);
    g.setEffort(v, new FLTimeInterval(8, 0, 0), null);
    g.setActualDuration(v, 8.0 * 3600, null);
    return v;
  }

  /**
   * Decodes an export's bytes as UTF-8, using the diagram test's in-memory export helper.
   */
  static String text(Exporter exporter) throws Exception {
    return new String(DiagramExportTest.export(exporter), StandardCharsets.UTF_8);
  }

  @Test
  void dotAndMermaidHaveNodesClustersAndEdges() throws Exception {
    String dot = text(new DiagramDOTExporter(doc));
    assertTrue(dot.startsWith("digraph G {"), dot);
    // The expected text is label="Goal: Cause \"A\"", so the quotes from the title must come out
    // backslash-escaped inside the DOT string.
    assertTrue(dot.contains("[shape=box, label=\"Goal: Cause \\\"A\\\"\"]"), dot);
    assertTrue(dot.contains("subgraph cluster_") && dot.contains("label=\"Box\";"), dot);
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // exact number of arrows, which must be three.
    assertEquals(3, dot.split(" -> ", -1).length - 1, dot);
    // Only the junctor is drawn as a circle, so exactly one circle shape is expected.
    assertEquals(1, dot.split("shape=circle", -1).length - 1, dot);

    String mmd = text(new DiagramMermaidExporter(doc));
    // The expected direction follows the document's orientation, with TB for any orientation not
    // listed, so the check holds whatever the default is.
    String direction = java.util.Map.of(LayoutEngine.Orientation.LEFT_TO_RIGHT, "LR", LayoutEngine.Orientation.RIGHT_TO_LEFT, "RL",
        LayoutEngine.Orientation.BOTTOM_TO_TOP, "BT").getOrDefault(doc.getOrientation(), "TB");
    assertTrue(mmd.startsWith("flowchart " + direction + "\n"), mmd);
    // Mermaid escapes the quotes as #quot; instead, and the group becomes a subgraph closed by
    // end.
    assertTrue(mmd.contains("[\"Goal: Cause #quot;A#quot;\"]") && mmd.contains("subgraph ") && mmd.contains("end\n"), mmd);
    assertEquals(3, mmd.split(" --> ", -1).length - 1, mmd);
  }

  @Test
  void concertoAndOpmlHoldTheElements() throws Exception {
    JSONObject json = new JSONObject(text(new ConcertoExporter(doc)));
    assertEquals("com.lannetia.diagram@1.0.0.Diagram", json.getString("$class"));
    assertEquals(3, json.getJSONArray("entities").length());
    assertEquals(1, json.getJSONArray("junctors").length());
    assertEquals(3, json.getJSONArray("edges").length());
    // The check expects the first entity listed to be the grouped cause, so its parent equals the
    // id of the only group.
    assertEquals(json.getJSONArray("groups").getJSONObject(0).getInt("id"), json.getJSONArray("entities").getJSONObject(0).getInt("parent"));

    OPMLExportAttributes attrs = new OPMLExportAttributes();
    attrs.put(OPMLExportAttributes.INCLUDE_EQUATION, false);
    Element opml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(DiagramExportTest.export(new OPMLExporter(doc, attrs)))).getDocumentElement();
    // getElementsByTagName lists elements in document order, so item 0 is the outermost outline,
    // which is expected to be the effect.
    Element top = (Element) opml.getElementsByTagName("outline").item(0);
    assertEquals("Goal: Effect", top.getAttribute("text"));
    // This count includes every outline nested at any depth under the effect, not only its direct
    // children.
    assertEquals(3, top.getElementsByTagName("outline").getLength());
  }

  @Test
  void msProjectTasksAndLinksReadBack() throws Exception {
    MSProjectExportAttributes attrs = new MSProjectExportAttributes();
    // Every project format is exported and read back; UniversalProjectReader detects the format
    // from the bytes, so one read path covers them all.
    for (ProjectExporter.ProjectFormat format : ProjectExporter.ProjectFormat.values()) {
      ProjectFile project = new UniversalProjectReader().read(new ByteArrayInputStream(
          DiagramExportTest.export(new ProjectExporter(doc, format, attrs))));
      Task effect = project.getTasks().stream().filter(t -> "Effect".equals(t.getName())).findFirst().orElseThrow();
      // One or more predecessors is enough here, and the format name is the failure message.
      assertTrue(effect.getPredecessors().size() >= 1, format.toString());
      assertEquals(2026, effect.getStart().getYear());
    }
  }

  /** A project without a start date exports its half-time resource, with no availability row. */
  @Test
  void msProjectExportWithoutStartDateKeepsItsResource() throws Exception {
    // A fresh document with a workweek and one resource, and no project start date set.
    FLDocument plain = TestDocuments.newDocument();
    plain.graph().setWorkweek(new Workweek(1, 62, 8.0, null, "Standard"), null);
    // The read-back checks only that a resource named Half exists, not its other values.
    plain.graph().setResource(new Resource(1, "Half", "H", 0.5, 1), null);
    ProjectFile project = new UniversalProjectReader().read(new ByteArrayInputStream(DiagramExportTest.export(
        new ProjectExporter(plain, ProjectExporter.ProjectFormat.XML, new MSProjectExportAttributes()))));
    assertTrue(project.getResources().stream().anyMatch(r -> "Half".equals(r.getName())));
  }
}
