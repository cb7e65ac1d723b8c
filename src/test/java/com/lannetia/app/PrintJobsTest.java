/*
 * Builds small three-task plans and checks how they print, how they lay out as a chart and how
 * their notes export. window gives a document a window object without running its constructor and
 * fills in, by reflection, the controller, the application's display settings and the data file
 * name that later output must show. install puts a canvas into one of that window's fields. page
 * renders one page on white and count measures pixels near a colour, so printed output is checked
 * by regions of colour. Each print, page-count or scaling call sits between setPrintOptions(-2)
 * and resetPrintOptions.
 */
package com.lannetia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetia.app.export.NotesPDFExporter;
import com.lannetia.app.export.NotesTextExporter;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.GraphComponent;
import com.lorrerel.app.DocumentWindow;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.Vertex;
import com.lorrerel.ui.drag.PanningScrollPane;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Printing, the chart view and the notes exports of a small plan. Printing is driven the way the
 * print preview drives its printable (print options, page count, scaling, pages), on a window that
 * has only its document; the preview dialog itself needs a screen.
 */
class PrintJobsTest {
  /**
   * One-pixel image whose graphics stand in for a screen when off-screen components measure text.
   */
  static final BufferedImage SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
  /**
   * Only the left header slot has text; the pixel checks look for its ink in a small strip at the
   * top left of the imageable area.
   */
  static final String[] HEADER = { "Left head", "", "" }, FOOTER = { "", "", "" };

  @SuppressWarnings("unchecked")
  static FLDocumentWindow window(FLDocument doc) throws Exception {
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    // allocateInstance creates the window with every field at its default value and no constructor
    // run, so no frame or screen is involved; each field the tests need is set afterwards.
    FLDocumentWindow win = (FLDocumentWindow) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(FLDocumentWindow.class);
    Field controller = DocumentWindow.class.getDeclaredField("currentDocumentController");
    controller.setAccessible(true);
    // The field is private to DocumentWindow, so it is looked up on that class rather than on
    // FLDocumentWindow.
    controller.set(win, doc.myDocumentController());
    // the display settings the application's constructor (not run for the test application) sets
    FLApplication.myApp().edgeColors = com.lannetia.display.EdgeShape.Colors.RED_GRAY_BLACK;
    FLApplication.myApp().spinnerDisplayType = com.lorrerel.shape.widget.Spinner.DisplayType.SYMBOL;
    Field gamma = FLApplication.class.getDeclaredField("GAMMA_PLATFORM");
    gamma.setAccessible(true);
    gamma.set(FLApplication.myApp(), 2.5);
    Field file = com.lorrerel.app.DocumentController.class.getDeclaredField("mDataFile");
    file.setAccessible(true);
    file.set(doc.myDocumentController(), new com.lorrerel.ui.DataFile("Plan.xlogic"));
    Field windows = com.lorrerel.app.DocumentController.class.getDeclaredField("documentWindows");
    windows.setAccessible(true);
    ((java.util.List<Object>) windows.get(doc.myDocumentController())).add(win);
    return win;
  }

  /** Puts the canvas in the window's field and in a scroll pane, as the window does. */
  static <T extends javax.swing.JComponent> T install(FLDocumentWindow win, String field, T canvas) throws Exception {
    Field f = FLDocumentWindow.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(win, canvas);
    new PanningScrollPane(canvas, 22, 32);
    return canvas;
  }

  /** Three tasks a, b, c (a before b before c), added in reverse order. */
  static Vertex[] tasks(FLDocument doc) throws Exception {
    DecisionGraph g = doc.graph();
    Vertex[] v = new Vertex[3];
    // Counting down adds Task C first and Task A last, so v[0] is Task A ('A' + 0) and insertion
    // order is the reverse of the chain; the chart test relies on this to tell schedule order from
    // the order added.
    for (int i = 2; i >= 0; i--) {
      v[i] = g.addEntity(doc.getDefaultEntityClass(), null, null, null);
      g.setTitle(v[i], "Task " + (char) ('A' + i), null);
    }
    g.connect(v[0], v[1], null, null);
    g.connect(v[1], v[2], null, null);
    return v;
  }

  /** Counts the pixels of the image whose colour is near the given one. */
  static int count(BufferedImage image, Color c, int x0, int y0, int x1, int y1) {
    int n = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        Color p = new Color(image.getRGB(x, y));
        // Near means the summed channel differences stay under 60: a pixel (230, 120, 130) against
        // WATERMARK gives 2 + 8 + 2 = 12 and counts, while white gives 27 + 127 + 127 = 281 and
        // does not.
        if (Math.abs(p.getRed() - c.getRed()) + Math.abs(p.getGreen() - c.getGreen()) + Math.abs(p.getBlue() - c.getBlue()) < 60) n++;
      }
    }
    return n;
  }

  /** A page drawn as the preview draws it: on white paper, at the given pixels per point. */
  static BufferedImage page(com.lannetia.app.print.MultiPagePrintable p, PageFormat pf, int index, double scale) {
    // Pixel size is the page's size in points times scale, truncated; at scale 1 each pixel is one
    // point.
    BufferedImage image = new BufferedImage((int) (pf.getWidth() * scale), (int) (pf.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.scale(scale, scale);
    p.setPrintOptions(-2);
    assertEquals(Printable.PAGE_EXISTS, p.print(g, pf, index, HEADER, FOOTER, false, false));
    p.resetPrintOptions();
    g.dispose();
    return image;
  }

  static byte[] export(com.lannetia.app.export.Exporter exporter) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The exporter gets the in-memory stream whenever it asks for one, so the bytes can be read as
    // soon as export returns.
    exporter.export(new com.lorrerel.LazyOpenOutputStream() {
      public java.io.OutputStream getOutputStream() { return out; }
      public void close() { }
    });
    return out.toByteArray();
  }

  /** The unregistered watermark's half-clear red over white paper. */
  static final Color WATERMARK = new Color(228, 128, 128);

  @Test
  void diagramPrintsToPostScriptAndPagesCarryTheUnregisteredWatermark() throws Exception {
    FLDocument doc = DocumentEditingTest.newDocument();
    tasks(doc);
    FLDocumentWindow win = window(doc);
    GraphComponent gc = install(win, "_graphComponent", new GraphComponent(win) {
      // off screen a component has no graphics to measure text with
      @Override public Graphics getGraphics() { return SCRATCH.createGraphics(); }
    });
    // invokeAndWait runs layout on the event thread and blocks until it finishes, so the shapes
    // exist before the pages are counted.
    SwingUtilities.invokeAndWait(() -> gc.layout(false, false));

    PrinterJob job = PrinterJob.getPrinterJob();
    PageFormat pf = doc.getPrintPreferences(job).getPageFormat();
    Dimension pages = new Dimension();
    gc.setPrintOptions(-2);
    gc.calcNumPages(pages, pf, HEADER, FOOTER);
    gc.resetPrintOptions();
    // calcNumPages fills pages in; three tasks fit on a single page, so both dimensions are 1.
    assertEquals(new Dimension(1, 1), pages);
    // the preview's small page (196 pixels high for letter): the diagram, its header and the mark
    BufferedImage preview = page(gc, pf, 0, 196 / pf.getHeight());
    assertTrue(count(preview, WATERMARK, 0, 0, preview.getWidth(), preview.getHeight()) > 100, "watermark on the preview");
    BufferedImage full = page(gc, pf, 0, 1);
    int imX = (int) pf.getImageableX(), imY = (int) pf.getImageableY();
    // A 60 by 16 point strip at the imageable origin must hold some black from the header text,
    // and the area below it down to half the page must hold the diagram's lines.
    assertTrue(count(full, Color.BLACK, imX, imY, imX + 60, imY + 16) > 10, "header line");
    assertTrue(count(full, Color.BLACK, imX, imY + 16, full.getWidth(), full.getHeight() / 2) > 500, "diagram");
    assertTrue(count(full, WATERMARK, 0, 0, full.getWidth(), full.getHeight()) > 1000, "watermark");

    gc.setPrintOptions(-2);
    // Asks for the diagram to be scaled over 2 by 2 pages; the returned Delta2i gives the page
    // counts actually used, which must multiply to at least 2.
    Delta2i scaled = gc.setPrintScalingFromPages(pf, 2, 2, HEADER, FOOTER);
    ByteArrayOutputStream ps = new ByteArrayOutputStream();
    // The first stream print service that turns printables into PostScript writes the job into ps
    // instead of to a printer.
    job.setPrintService(StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
        DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(ps));
    job.setPrintable((g, f, i) -> gc.print(g, f, i, HEADER, FOOTER, false, false), pf);
    job.print();
    gc.resetPrintOptions();
    assertTrue(scaled.dx * scaled.dy >= 2, scaled.toString());
    // Each PostScript page starts with a %%Page: comment, so the parts of the split minus one
    // count the pages: two pages give three parts, hence 2, which must equal dx times dy.
    assertEquals(scaled.dx * scaled.dy, ps.toString(StandardCharsets.ISO_8859_1).split("%%Page:", -1).length - 1);
  }

  @Test
  void chartHasARowPerTaskInScheduleOrder() throws Exception {
    FLDocument doc = DocumentEditingTest.newDocument();
    Vertex[] v = tasks(doc);
    // A start date and a workweek let operate compute a schedule for the chart.
    doc.graph().setProjectStartDate(new FLDate(2026, 0, 5), null);
    doc.graph().setWorkweek(new Workweek(1, 62, 8.0, null, "Standard"), null);
    doc.setProjectManagementVisible(true);
    doc.graph().operate(null);
    FLDocumentWindow win = window(doc);
    ChartComponent chart = install(win, "_chartComponent", new ChartComponent(win) {
      @Override public Graphics getGraphics() { return SCRATCH.createGraphics(); }
    });
    chart.getScrollPane().setRowHeaderView(chart.getRowView());
    chart.getScrollPane().setColumnHeaderView(chart.getColumnView());
    SwingUtilities.invokeAndWait(() -> chart.layout(false, false));
    // The pane gets a fixed 800 by 600 size, and then it and both headers are laid out on the
    // event thread so every shape has a frame.
    chart.getScrollPane().setSize(800, 600);
    SwingUtilities.invokeAndWait(() -> {
      chart.getScrollPane().doLayout();
      chart.getScrollPane().getColumnHeader().doLayout();
      chart.getScrollPane().getRowHeader().doLayout();
    });
    // each task has a row and a bar, one below the other in schedule order (not the order added)
    double rowY = -1, barY = -1;
    for (int i = 0; i < 3; i++) {
      // The row index equals the position in the chain, although Task C was added first.
      assertEquals(i, chart.getRowIndex(v[i].eid()));
      // A row title shape is keyed by an AID of the task's eid and PART_ROW_TITLE; the bar is
      // keyed by the eid alone.
      double y = chart.shapeForKey(new AID(v[i].eid(), ChartComponent.PART_ROW_TITLE)).frame().origin.y;
      double b = chart.shapeForKey(v[i].eid()).frame().origin.y;
      assertTrue(y > rowY && b > barY, "row " + i);
      rowY = y;
      barY = b;
    }

    PageFormat pf = doc.getPrintPreferences(PrinterJob.getPrinterJob()).getPageFormat();
    chart.setPrintOptions(-2);
    assertEquals(new Delta2i(1, 1), chart.setPrintScalingFromPages(pf, 1, 1, HEADER, FOOTER));
    chart.resetPrintOptions();
    BufferedImage full = page(chart, pf, 0, 1);
    int imX = (int) pf.getImageableX(), imY = (int) pf.getImageableY();
    // Counts pixels not near white in the band from imX to the right edge, 84 rows from just below
    // the header strip: on a 612-point-wide page with imX = 72 the band holds 540 × 84 = 45360
    // pixels, of which more than 2000 must be inked.
    int inked = (full.getWidth() - imX) * 84 - count(full, Color.WHITE, imX, imY + 16, full.getWidth(), imY + 100);
    assertTrue(inked > 2000, "rows drawn: " + inked);
    assertTrue(count(full, WATERMARK, 0, 0, full.getWidth(), full.getHeight()) > 1000, "watermark over the chart");
    int band = (full.getWidth() - 2 * imX - 60) * 16;
    // band is the pixel count of the strip right of the header text, from imX + 60 to the right
    // margin and 16 rows high; all of those pixels must be near white, so no chart content reaches
    // up into the header line.
    assertEquals(band, count(full, Color.WHITE, imX + 60, imY, full.getWidth() - imX, imY + 16), "the chart stays below the header line");
  }

  /** An empty expanded group inside another keeps a bar of its own, and the outer group spans its row. */
  @Test
  void chartBarOfAnEmptyGroupInsideAGroup() throws Exception {
    FLDocument doc = DocumentEditingTest.newDocument();
    Vertex[] v = tasks(doc);
    DecisionGraph g = doc.graph();
    // v[0] goes into outer together with the empty inner group.
    Vertex outer = g.addGroup(null, null);
    Vertex inner = g.addGroup(null, null);
    g.setParent(v[0], outer, null);
    g.setParent(inner, outer, null);
    g.operate(null);
    FLDocumentWindow win = window(doc);
    ChartComponent chart = install(win, "_chartComponent", new ChartComponent(win) {
      @Override public Graphics getGraphics() { return SCRATCH.createGraphics(); }
    });
    SwingUtilities.invokeAndWait(() -> chart.layout(false, false));
    int innerRow = chart.getRowIndex(inner.eid());
    assertTrue(chart.shapeForKey(inner.eid()).frame().width() >= 0, "bar width");
    // The outer group's last row must reach at least the inner group's row.
    assertTrue(chart.getGroupBottomRow(chart.getRowIndex(outer.eid())) >= innerRow, "outer span");
  }

  @Test
  void notesExportToPdfAndTextWithTheUnregisteredWatermark() throws Exception {
    FLDocument doc = DocumentEditingTest.newDocument();
    Vertex[] v = tasks(doc);
    // Called only for what it sets on the document: the Plan.xlogic file name and the window in
    // the controller's list.
    window(doc);
    doc.setNoteForElement("Order the parts first.", v[0].eid());
    doc.setNoteForElement("Check the second delivery.", v[2].eid());

    byte[] pdf = export(new NotesPDFExporter(doc));
    PdfReader reader = new PdfReader(pdf);
    String text = new PdfTextExtractor(reader).getTextFromPage(1);
    assertTrue(text.contains("Order the parts first.") && text.contains("Check the second delivery."), text);
    // Task A's note must come before Task C's on the page.
    assertTrue(text.indexOf("Order the parts") < text.indexOf("Check the second"), text);
    assertTrue(text.contains("Plan.xlogic") && text.contains("\"Task C\""), text);
    assertTrue(text.contains(FLRes.r.get("fl.flying.logic")), text);

    String notes = new String(export(new NotesTextExporter(doc)), StandardCharsets.UTF_8);
    // The text export begins with the data file name followed by a space and an opening
    // parenthesis.
    assertTrue(notes.startsWith("Plan.xlogic ("), notes);
    // Each of the two notes is listed with a number (1 and 2 here), its task's title in quotes and
    // a colon, the note text, then a blank line.
    assertTrue(notes.contains("1    ") && notes.contains("\"Task A\":\nOrder the parts first.\n\n"), notes);
    assertTrue(notes.contains("2    ") && notes.contains("\"Task C\":\nCheck the second delivery.\n\n"), notes);
  }
}
