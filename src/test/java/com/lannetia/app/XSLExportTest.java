/*
 * Exports a laid-out three-task diagram through an inline XSLT stylesheet, checks the text it
 * produces, and then checks that a later save carries none of the export-only data. The window is
 * prepared in steps that must come before the export. First comes a graph component that can hand
 * out a Graphics, then a layout run on the event thread, then sidebar and action objects created
 * by reflection without running their constructors. The export also runs on the event thread, and
 * its boolean result comes back through a one-element array.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.export.DiagramXSLExporter;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.inspectors.InspectorSidebar;
import com.lannetia.display.GraphComponent;

import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagram exported through a stylesheet, as the XSLT export runs it (the controller's export on
 * the event thread), on a window that has its laid-out diagram and no sidebar or inspectors built.
 */
class XSLExportTest {
  @TempDir
  Path dir;

  /**
   * Writes a private field through reflection; getDeclaredField looks only in c itself, so c must
   * be the class that declares the field, not a subclass of it.
   */
  static void set(Class<?> c, Object o, String name, Object value) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  @Test
  void stylesheetListsTitlesAndFramesOfTheEntities() throws Exception {
    FLDocument doc = DocumentEditingTest.newDocument();
    PrintJobsTest.tasks(doc);
    doc.setTitle("Plan");
    FLDocumentWindow win = PrintJobsTest.window(doc);
    GraphComponent gc = PrintJobsTest.install(win, "_graphComponent", new GraphComponent(win) {
      // An undisplayed Swing component returns null from getGraphics, so this override hands out a
      // Graphics from a scratch image for the layout to use.
      @Override public Graphics getGraphics() { return PrintJobsTest.SCRATCH.createGraphics(); }
    });
    // invokeAndWait blocks until the layout has finished on the event thread, so the positions
    // exist before the export reads them.
    SwingUtilities.invokeAndWait(() -> gc.layout(false, false));
    // saving reads the sidebar's and the inspectors' state, which headless has none of
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
    set(FLDocumentWindow.class, win, "_sidebarArea", unsafe.allocateInstance(InspectorSidebar.class));
    // The actions object is made the same way, with only its inspector action map filled in, as an
    // empty map, so that field is not null.
    Object actions = unsafe.allocateInstance(FLActions.class);
    set(FLActions.class, actions, "mInspectorActionMap", new HashMap<>());
    set(FLDocumentWindow.class, win, "mActions", actions);

    // The stylesheet prints the document title and a colon, then one title=x; pair per vertex,
    // taking the title attribute and the exported x value.
    String xslt = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/>"
        + "<xsl:template match='/'><xsl:value-of select='//extendedDocumentInfo/@title'/>:"
        + "<xsl:for-each select='//vertex'><xsl:value-of select=\"attributes/attribute[@key='title']\"/>="
        + "<xsl:value-of select=\"exportAttributes/exportAttribute[@key='x']\"/>;</xsl:for-each></xsl:template>"
        + "</xsl:stylesheet>";
    ExtendedXMLExportSettings settings = new ExtendedXMLExportSettings();
    // Frames are turned on because the stylesheet reads the x entry of each vertex's export
    // attributes.
    settings.setWantFrames(true);
    Path out = dir.resolve("plan.txt");
    // A one-element array lets the lambda on the event thread hand its result back, since a
    // captured local must be effectively final.
    boolean[] done = new boolean[1];
    SwingUtilities.invokeAndWait(() -> done[0] = doc.myDocumentController().exportDiagram(
        new DiagramXSLExporter(new ByteArrayInputStream(xslt.getBytes(StandardCharsets.UTF_8)), doc, settings), out.toFile()));
    assertTrue(done[0]);
    String text = Files.readString(out);
    // Each task must show a run of digits and dots, in the order C, B, A in which the exported
    // vertices appear; the actual text is the failure message.
    assertTrue(text.matches("Plan:Task C=[0-9.]+;Task B=[0-9.]+;Task A=[0-9.]+;"), text);
    // the extended output is for that one export: a later save has none
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    doc.saveToStream(saved);
    assertFalse(saved.toString(StandardCharsets.UTF_8).contains("exportAttributes"));
  }
}
