/*
 * Writes small MS Project XML files with MPXJ, imports them into fresh documents, and checks the
 * entities, edges, classes and user-defined attributes that come out. project() builds the
 * two-task file. importProject sets the project start and workweek, runs the importer on those
 * bytes and returns the vertices by title. One test loads a domain file shipped with the
 * application before importing, so its entity classes exist when the importer assigns classes.
 */
package com.lannetia.app.importing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.LazyOpenInputStream;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.Vertex;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.classes.FLDomainCodec;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.Workweek;
import com.lannetia.app.scripting.TestDocuments;
import com.lannetia.decisiongraph.DecisionGraph;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

import net.sf.mpxj.Duration;
import net.sf.mpxj.ProjectFile;
import net.sf.mpxj.Relation;
import net.sf.mpxj.RelationType;
import net.sf.mpxj.Task;
import net.sf.mpxj.TimeUnit;
import net.sf.mpxj.mspdi.MSPDIWriter;

import org.junit.jupiter.api.Test;

/** An MS Project file read through MPXJ: its tasks become entities and its links edges. */
class ProjectImporterTest {
  /** Two one-day tasks, the second after the first, written by MPXJ as MS Project XML. */
  static byte[] project() throws Exception {
    ProjectFile file = new ProjectFile();
    file.getProjectProperties().setStartDate(LocalDateTime.of(2026, 1, 5, 8, 0));
    Task design = file.addTask();
    design.setName("Design");
    design.setStart(LocalDateTime.of(2026, 1, 5, 8, 0));
    design.setFinish(LocalDateTime.of(2026, 1, 5, 17, 0));
    design.setDuration(Duration.getInstance(1, TimeUnit.DAYS));
    Task build = file.addTask();
    build.setName("Build");
    build.setStart(LocalDateTime.of(2026, 1, 6, 8, 0));
    build.setFinish(LocalDateTime.of(2026, 1, 6, 17, 0));
    build.setDuration(Duration.getInstance(1, TimeUnit.DAYS));
    // A finish-to-start link from Design makes Build its successor, and the import is expected to
    // turn it into a Design-to-Build edge.
    build.addPredecessor(new Relation.Builder().predecessorTask(design).type(RelationType.FINISH_START));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // MSPDIWriter writes the MS Project XML form, which the importer reads back from these bytes.
    new MSPDIWriter().write(file, out);
    return out.toByteArray();
  }

  /** Imports project() into doc with the project-management domain option as given. */
  static Map<String, Vertex> importProject(FLDocument doc, boolean pmDomain) throws Exception {
    // The graph gets a start date and a workweek before the import runs; the attribute test below
    // sets the same two values.
    doc.graph().setProjectStartDate(new FLDate(2026, 0, 1), null);
    doc.graph().setWorkweek(new Workweek(1, 62, 8.0, null, "Standard"), null);
    DiagramImportAttributes attrs = new DiagramImportAttributes();
    attrs.put(DiagramImportAttributes.IMPORT_PM_DOMAIN, pmDomain);
    InputStream in = new ByteArrayInputStream(project());
    // importing reports whether the import succeeded, and the test stops here if it did not.
    assertTrue(new ProjectImporter(doc, attrs).importing(new LazyOpenInputStream() {
      public InputStream getInputStream() { return in; }
      public void close() { }
    }));
    return CSVImporterTest.byTitle(doc.graph());
  }

  @Test
  void tasksBecomeEntitiesAndLinksBecomeEdges() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    Map<String, Vertex> v = importProject(doc, false);
    DecisionGraph g = doc.graph();
    assertTrue(v.containsKey("Design") && v.containsKey("Build"), v.keySet().toString());
    boolean linked = false;
    for (Edge e : g.edges()) {
      // |= keeps linked true once any edge runs from Design to Build; vertices are compared by
      // identity.
      linked |= g.source(e) == v.get("Design") && g.target(e) == v.get("Build");
    }
    assertTrue(linked);
  }

  /** The shipped domain file (loaded as the importer loads it) gives a task without resources the fixed-duration class. */
  @Test
  void projectManagementDomainClassesTasks() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    // The domain is loaded into doc before the import, so its classes are present when tasks are
    // classed.
    new FLDomainCodec(doc).loadFromStream(new FileInputStream(FLApplication.myApp().getFSResourcePath(
        "Examples/Project Management/Project Management.xlogicd", false)));
    Map<String, Vertex> v = importProject(doc, true);
    // The class is matched by UUID rather than by name, so the check does not depend on the
    // class's display name.
    assertEquals(UUID.fromString("3c9fcd61-cdf6-426a-b942-6869a5a42135"), doc.graph().getEntityClass(v.get("Design")).getUUID());
  }

  /** A user-defined attribute with an empty value, or a value holding '=', is read whole. */
  @Test
  void userDefinedAttributesWithEmptyOrEqualsValues() throws Exception {
    ProjectFile file = new ProjectFile();
    Task task = file.addTask();
    task.setName("Task");
    task.setText(1, "Entity");
    // The asserts show each pair split at its first '=' only, so note= yields an empty value and
    // formula=a=b yields a=b.
    task.setText(3, "note=;formula=a=b");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new MSPDIWriter().write(file, out);
    FLDocument doc = TestDocuments.newDocument();
    doc.graph().setProjectStartDate(new FLDate(2026, 0, 1), null);
    doc.graph().setWorkweek(new Workweek(1, 62, 8.0, null, "Standard"), null);
    InputStream in = new ByteArrayInputStream(out.toByteArray());
    // Default attributes leave the project-management domain option at its default.
    assertTrue(new ProjectImporter(doc, new DiagramImportAttributes()).importing(new LazyOpenInputStream() {
      public InputStream getInputStream() { return in; }
      public void close() { }
    }));
    Vertex v = CSVImporterTest.byTitle(doc.graph()).get("Task");
    // The keys come back with a user. prefix in front of the names written above.
    assertEquals("", doc.getUserDefinedAttribute(v.eid(), "user.note"));
    assertEquals("a=b", doc.getUserDefinedAttribute(v.eid(), "user.formula"));
  }
}
