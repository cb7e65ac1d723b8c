/*
 * Draws the diagram onto a single iText page through a Graphics2D bridge. The canvas is put into
 * print mode for the whole export and reset in the outer finally. The inner finally closes the PDF
 * even if drawing fails. The watermark goes into the layer beneath the direct content, so the
 * diagram drawn afterwards covers it. The header and footer are drawn last, in unshifted page
 * coordinates.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.geom.Rect2i;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLRes;
import com.lannetia.display.CanvasComponent;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Writes the diagram as a one-page PDF of the diagram's own size (frame plus margin, one point
 * per pixel), with the header and footer when the attributes ask for them and the edition
 * watermark beneath. With embedded fonts the text is drawn as outlines.
 */
public class DiagramPDFExporter implements Exporter {
  public static final Color REGISTERED_WATERMARK_COLOR = new Color(0xEE, 0xEE, 0xEE);
  public static final Color UNREGISTERED_WATERMARK_COLOR = new Color(0xFF, 0xD8, 0xD8);
  private final CanvasComponent canvas;
  private final ImageExportAttributes attrs;
  private final String[] header;
  private final String[] footer;

  public DiagramPDFExporter(CanvasComponent canvas, ImageExportAttributes attrs, String[] header, String[] footer) {
    this.canvas = canvas;
    this.attrs = attrs;
    this.header = header;
    this.footer = footer;
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    canvas.setPrintOptions(-2);
    try {
      Rect2i frame = canvas.getPrintFrame();
      int hf = Boolean.TRUE.equals(attrs.get(ImageExportAttributes.INCLUDEHEADERFOOTER)) ? DiagramSVGExporter.HEADER_FOOTER_SPACE : 0;
      // The page grows by the header/footer band twice, once above and once below. For example, a
      // 500×300 frame becomes 536×384 points with the bands and 536×336 without them.
      int width = frame.size.dx + 2 * DiagramPNGExporter.MARGIN, height = frame.size.dy + 2 * DiagramPNGExporter.MARGIN + 2 * hf;
      Document pdf = new Document(new Rectangle(width, height), 0, 0, 0, 0);
      PdfWriter writer = PdfWriter.getInstance(pdf, stream.getOutputStream());
      pdf.open();
      try {
        drawWatermark(writer.getDirectContentUnder(), width, height);
        PdfContentByte cb = writer.getDirectContent();
        Graphics2D g = Boolean.TRUE.equals(attrs.get(ImageExportAttributes.EMBEDFONTS))
            ? cb.createGraphicsShapes(width, height) : cb.createGraphics(width, height);
        // Shifting by hf moves the diagram below the header band; the shift is undone before the
        // header and footer are drawn, so they use page coordinates.
        g.translate(0, hf);
        DiagramPNGExporter.drawDiagram(canvas, g, frame, attrs);
        g.translate(0, -hf);
        if (hf > 0) {
          DiagramSVGExporter.drawHeaderFooter(g, header, footer, width, height);
        }
        // Disposal comes before close so that the Graphics2D drawing has been handed to the
        // content byte before the page is written out.
        g.dispose();
      } finally {
        pdf.close();
      }
    } finally {
      canvas.resetPrintOptions();
    }
  }

  /** Unregistered copies always carry the product name; editions that ask for it carry their name. */
  private static void drawWatermark(PdfContentByte cb, int width, int height) throws Exception {
    FLEditionManager em = FLEditionManager.getInstance();
    // Only a registration status of 1 is treated as unregistered. For any other status, the
    // edition name is drawn only when the edition asks for a watermark.
    boolean unregistered = 1 == AbstractApplication.app().registrationStatus();
    if (!unregistered && !em.addWatermark()) {
      return;
    }
    String text = unregistered ? FLRes.r.get("fl.flying.logic") : em.getLongEditionName().trim().toUpperCase();
    // Saving and restoring the state keeps the watermark's fill colour from carrying over into
    // later drawing on this layer.
    cb.saveState();
    cb.setColorFill(unregistered ? UNREGISTERED_WATERMARK_COLOR : REGISTERED_WATERMARK_COLOR);
    cb.beginText();
    // The font size scales with the page's shorter side against 612: a shorter side of 612 gives
    // 64 points, one of 306 gives 32. The text is centred on the page and turned 45 degrees.
    cb.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false), 64f * Math.min(width, height) / 612f);
    cb.showTextAligned(PdfContentByte.ALIGN_CENTER, text, width / 2f, height / 2f, 45f);
    cb.endText();
    cb.restoreState();
  }
}
