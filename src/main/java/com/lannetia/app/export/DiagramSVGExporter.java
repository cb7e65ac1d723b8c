/*
 * Draws the diagram into a Batik SVGGraphics2D, which records the drawing as an SVG DOM, then
 * serialises that DOM as UTF-8. The canvas stays in print mode only while drawing. Streaming
 * happens after the reset because the DOM already holds everything. The PDF exporter reuses
 * HEADER_FOOTER_SPACE and drawHeaderFooter, so both formats share the same page layout.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.geom.Rect2i;
import com.lannetia.display.CanvasComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;

/**
 * Writes the diagram as SVG at its own size (frame plus margin), with the header and footer lines
 * above and below it when the attributes ask for them. With embedded fonts the text is drawn as
 * outlines.
 */
public class DiagramSVGExporter implements Exporter {
  /**
   * Height of each band, above and below the diagram, when headers and footers are included.
   */
  static final int HEADER_FOOTER_SPACE = 24;
  private final CanvasComponent canvas;
  private final ImageExportAttributes attrs;
  private final String[] header;
  private final String[] footer;

  public DiagramSVGExporter(CanvasComponent canvas, ImageExportAttributes attrs, String[] header, String[] footer) {
    this.canvas = canvas;
    this.attrs = attrs;
    this.header = header;
    this.footer = footer;
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    org.w3c.dom.Document dom = GenericDOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", "svg", null);
    SVGGeneratorContext context = SVGGeneratorContext.createDefault(dom);
    boolean embedFonts = Boolean.TRUE.equals(attrs.get(ImageExportAttributes.EMBEDFONTS));
    // The second argument tells Batik to draw text as shapes, which is what embedding fonts means
    // here.
    SVGGraphics2D g = new SVGGraphics2D(context, embedFonts);
    canvas.setPrintOptions(-2);
    try {
      Rect2i frame = canvas.getPrintFrame();
      int hf = Boolean.TRUE.equals(attrs.get(ImageExportAttributes.INCLUDEHEADERFOOTER)) ? HEADER_FOOTER_SPACE : 0;
      int width = frame.size.dx + 2 * DiagramPNGExporter.MARGIN, height = frame.size.dy + 2 * DiagramPNGExporter.MARGIN + 2 * hf;
      g.setSVGCanvasSize(new Dimension(width, height));
      g.translate(0, hf);
      DiagramPNGExporter.drawDiagram(canvas, g, frame, attrs);
      g.translate(0, -hf);
      if (hf > 0) {
        drawHeaderFooter(g, header, footer, width, height);
      }
    } finally {
      canvas.resetPrintOptions();
    }
    Writer w = new OutputStreamWriter(stream.getOutputStream(), StandardCharsets.UTF_8);
    // The true flag has Batik write styling as CSS style attributes; the writer is flushed but
    // left open for the caller.
    g.stream(w, true);
    w.flush();
  }

  /** Draws the left, centre and right parts of the header at the top and of the footer at the bottom. */
  static void drawHeaderFooter(Graphics2D g, String[] header, String[] footer, int width, int height) {
    g.setColor(Color.BLACK);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
    FontMetrics fm = g.getFontMetrics();
    for (int row = 0; row < 2; row++) {
      String[] parts = row == 0 ? header : footer;
      // The header baseline sits on the top margin line, so its text rises into the band. The
      // footer baseline is placed one ascent below the bottom margin line, so its text hangs in
      // the lower band: with height 384 and an ascent of 10, it lands at 376.
      int y = row == 0 ? DiagramPNGExporter.MARGIN : height - DiagramPNGExporter.MARGIN + fm.getAscent();
      // At most three parts are used; a null array is skipped, as is any null or empty part.
      for (int i = 0; parts != null && i < parts.length && i < 3; i++) {
        if (parts[i] != null && !parts[i].isEmpty()) {
          int textWidth = fm.stringWidth(parts[i]);
          // Part 0 starts at the margin, part 1 is centred and part 2 ends at the right margin.
          // With width 536 and a text 100 wide, x is 18, 218 and 418.
          int x = i == 0 ? DiagramPNGExporter.MARGIN : i == 1 ? (width - textWidth) / 2 : width - DiagramPNGExporter.MARGIN - textWidth;
          g.drawString(parts[i], x, y);
        }
      }
    }
  }
}
