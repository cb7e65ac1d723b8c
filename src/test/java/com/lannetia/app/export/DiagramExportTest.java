/*
 * Exports one fixed canvas to PNG, JPEG, PDF and SVG and reads each result back with an image
 * reader, a PDF reader or an XML parser. The canvas reports a 200 by 100 print frame and draws a
 * red box with a line of text inside it, so sizes, colours and extracted text can be checked. The
 * export helper gives each exporter an output stream wrapper over an in-memory buffer and returns
 * the bytes written. The other test class in this package reuses that helper.
 */
package com.lannetia.app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.geom.Rect2i;
import com.lannetia.app.FLRes;
import com.lannetia.app.scripting.TestDocuments;
import com.lannetia.display.CanvasComponent;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The diagram exports (PNG, JPEG, PDF, SVG) of a canvas, read back. */
class DiagramExportTest {
  /** A 200 x 100 diagram at (10, 20): a red box with a line of text. */
  static final CanvasComponent CANVAS = new CanvasComponent() {
    @Override public Rect2i getPrintFrame() { return new Rect2i(10, 20, 200, 100); }
    @Override public void drawComponentForPrinting(Graphics2D g, boolean halo) {
      g.setColor(Color.RED);
      // The box fills the frame exactly, so any pixel inside the frame's area in the image is red.
      g.fillRect(10, 20, 200, 100);
      g.setColor(Color.BLACK);
      g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
      // The baseline at (20, 60) lies inside the box; the PDF and SVG checks look for this string.
      g.drawString("Hello diagram", 20, 60);
    }
  };

  @BeforeAll
  static void app() throws Exception {
    // The application is installed once for all tests; the PDF check reads a resource string
    // through it.
    TestDocuments.installApp();
  }

  static byte[] export(Exporter exporter) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The wrapper's close does nothing, so the buffer stays readable after the exporter finishes.
    exporter.export(new LazyOpenOutputStream() {
      public OutputStream getOutputStream() { return out; }
      public void close() { }
    });
    return out.toByteArray();
  }

  @Test
  void imagesTakeTheAskedSizeOrTheFramePlusMargins() throws Exception {
    ImageExportAttributes attrs = new ImageExportAttributes();
    attrs.put(ImageExportAttributes.WIDTH, 472);
    attrs.put(ImageExportAttributes.HEIGHT, 272);
    BufferedImage png = ImageIO.read(new ByteArrayInputStream(export(new DiagramPNGExporter(CANVAS, attrs))));
    assertEquals(472, png.getWidth());
    assertEquals(272, png.getHeight());
    // 236 is the 200-wide frame plus 18 on each side, and 472 doubles it, so the box starts at 36
    // in each direction and the pixel at (40, 40) falls inside it.
    assertEquals(Color.RED.getRGB(), png.getRGB(2 * 18 + 4, 2 * 18 + 4));
    // Shifting right by 24 leaves only the alpha byte, so zero means the corner pixel in the
    // margin is fully transparent.
    assertEquals(0, png.getRGB(4, 4) >>> 24, "the margin stays transparent");

    // Without an asked size, the image is the frame plus 18 on each side: 200 + 36 by 100 + 36.
    BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(export(new DiagramJPEGExporter(CANVAS, new ImageExportAttributes()))));
    assertEquals(236, jpeg.getWidth());
    assertEquals(136, jpeg.getHeight());
    // JPEG has no alpha, so the margin is checked as near-white through its low (blue) byte, with
    // room for compression error.
    assertTrue((jpeg.getRGB(4, 4) & 0xFF) > 240, "white background");
  }

  @Test
  void pdfHasTheDiagramTextHeaderAndUnregisteredWatermark() throws Exception {
    ImageExportAttributes attrs = new ImageExportAttributes();
    attrs.put(ImageExportAttributes.INCLUDEHEADERFOOTER, true);
    // Header and footer each take three strings; only the first header entry and the last footer
    // entry are filled.
    byte[] pdf = export(new DiagramPDFExporter(CANVAS, attrs, new String[] { "Left head", "", "" }, new String[] { "", "", "Page 1" }));
    PdfReader reader = new PdfReader(pdf);
    assertEquals(1, reader.getNumberOfPages());
    assertEquals(236f, reader.getPageSize(1).getWidth(), 0.5f);
    // The page is the image size in points, with 24 more above and 24 below for the header and
    // footer.
    assertEquals(136f + 2 * 24, reader.getPageSize(1).getHeight(), 0.5f);
    String text = new PdfTextExtractor(reader).getTextFromPage(1);
    assertTrue(text.contains("Hello diagram"), text);
    assertTrue(text.contains("Left head") && text.contains("Page 1"), text);
    // The watermark text is looked up from the resource bundle, so the check follows whatever that
    // string holds.
    assertTrue(text.contains(FLRes.r.get("fl.flying.logic")), text);
  }

  @Test
  void svgHasTheCanvasSizeAndText() throws Exception {
    // The header and footer arrays have three null entries each.
    byte[] svg = export(new DiagramSVGExporter(CANVAS, new ImageExportAttributes(), new String[3], new String[3]));
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Turning off external DTD loading stops the parser from fetching any DTD that the SVG's
    // doctype names.
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(svg)).getDocumentElement();
    assertEquals("svg", root.getTagName());
    assertEquals("236", root.getAttribute("width"));
    assertEquals("136", root.getAttribute("height"));
    assertTrue(root.getTextContent().contains("Hello diagram"));
  }
}
