/*
 * Runs Python scripts against windowless documents through the shared ScriptingManager. Each
 * script is fed as a UTF-8 stream, its print output goes to a writer, and the variable named by
 * the "variableToReturn" entry is returned. The tests check that a script's edits reach the
 * document's graph and that the active and display-locked flags are cleared after both success and
 * failure. Other tests call a private Document method by reflection to build MS Project export
 * settings, and look up and copy calendars by name.
 */
package com.lannetia.app.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.graph.Vertex;
import com.lannetia.app.FLDocument;
import com.lannetia.app.export.MSProjectExportAttributes;
import com.lannetia.app.export.ProjectExporter;
import com.lannetia.app.project.Workweek;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyString;
import org.python.core.PyObject;

/** Scripts run against a document through the scripting manager (driven directly, behind the licence check). */
class ScriptingManagerTest {
  /**
   * The map tells the manager which Python variable to return, here result. The name test.py is
   * only the label the script runs under.
   */
  static PyObject run(FLDocument doc, String script, StringWriter out) throws Exception {
    return ScriptingManager.getManager().executeScript(doc, new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)),
        "test.py", Map.of("variableToReturn", "result"), out);
  }

  @Test
  void scriptEditsTheDocumentAndReturnsItsVariable() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    StringWriter out = new StringWriter();
    // The script adds one entity, sets its title and a user attribute, prints, then stores the
    // count of document.all. With one entity, that count is 1.
    PyObject result = run(doc, "a = document.addEntity()[0]\na.title = u'From script'\na.user['cost'] = 5\n"
        + "print 'done'\nresult = len(document.all)\n", out);
    assertEquals(1, result.asInt());
    assertEquals("done", out.toString().trim());
    Vertex v = doc.graph().entities().iterator().next();
    assertEquals("From script", doc.graph().getTitle(v));
    // The script writes user['cost'], and the document stores the value under the key "user.cost".
    assertEquals(5, doc.getUserDefinedAttribute(v.eid(), "user.cost"));
    assertFalse(ScriptingManager.getManager().isScriptActive());
    assertFalse(doc.isDisplayLocked());
  }

  @Test
  void aFailingScriptRaisesAndStillEndsItsSession() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    // The ValueError reaches the caller as a PyException thrown from executeScript.
    assertThrows(PyException.class, () -> run(doc, "document.addEntity()\nraise ValueError('stop')\n", new StringWriter()));
    assertFalse(ScriptingManager.getManager().isScriptActive());
    assertFalse(doc.isDisplayLocked());
    // Nothing is rolled back, so the entity added before the raise is still in the graph.
    assertTrue(doc.graph().entities().iterator().hasNext(), "what ran before the error stays");
  }

  /** A script's round-trip option reaches the MS Project exporter in the form the exporter reads. */
  @Test
  void scriptProjectExportTakesTheRoundTripOption() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    Document script = Document.getDocument(doc);
    Document.wrapAll();
    // The conversion method is private and takes the script's parameter dictionary, so it is
    // reached by reflection.
    Method attrs = Document.class.getDeclaredMethod("toMSProjectExportAttributes", PyDictionary.class);
    attrs.setAccessible(true);
    PyDictionary params = new PyDictionary();
    // Both the key and the value are the strings that a script would pass.
    params.__setitem__(new PyString(Application.MSPROJECT_EXPORT_ROUNDTRIP), new PyString(Application.MSPROJECT_EXPORT_ROUNDTRIP_HIGH_CUSTOM_FIELDS));
    MSProjectExportAttributes settings = (MSProjectExportAttributes) attrs.invoke(script, params);
    // Building the exporter with these settings comes before the check, so the assertion sees the
    // settings after the exporter has had them.
    new ProjectExporter(doc, ProjectExporter.ProjectFormat.XML, settings);
    assertEquals(MSProjectExportAttributes.RoundtripOptions.HighCustomFields.toString(), settings.get(MSProjectExportAttributes.ROUNDTRIP));
  }

  /** Beside an unnamed standard calendar, a calendar is found by name and its copy gets a name of its own. */
  @Test
  void calendarsAreFoundByNameAndCopiesRenamed() throws Exception {
    FLDocument doc = TestDocuments.newDocument();
    // The standard calendar has ID 1 and a null name, so a lookup by name must skip it.
    doc.graph().setWorkweek(new Workweek(1, 62, 8.0, null, null), null);
    doc.graph().setCalendar(new Workweek(2, 62, 6.0, null, "Night"), null);
    Document script = Document.getDocument(doc);
    com.lannetia.app.scripting.user.Workweek night = script.getCalendarByName("Night");
    // The lookup returns the script-side Workweek wrapper, which keeps the graph calendar's ID of
    // 2.
    assertEquals(2, night.getCalendarID());
    // The copy's name only has to differ from "Night"; the test does not fix what it is.
    assertFalse("Night".equals(script.copyCalendar(night).getName()));
  }
}
