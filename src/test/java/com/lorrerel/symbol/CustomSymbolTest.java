/*
 * Checks symbols made from an imported SVG string and from a bitmap after a save-and-load cycle.
 * reloaded writes a symbol into an XML attribute element, parses it back through its class
 * attribute and hands over the original's app data. pixelAfterDrawing renders at scale 32 into a
 * transparent image and samples one pixel. The tests compare sizes and sampled colors, and check
 * that the no-symbol constant reloads as the very same instance.
 */
package com.lorrerel.symbol;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrerel.Attributes;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Point2;
import com.lorrerel.xml.XML;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class CustomSymbolTest {
  /** Draws symbol at scale 32 on a clear image and returns the pixel at (x, y). */
  private static int pixelAfterDrawing(Symbol symbol, int x, int y) {
    // A TYPE_INT_ARGB image starts fully transparent, so any pixel the symbol does not touch reads
    // as 0.
    BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    symbol.draw(g, Point2.ZERO, 32);
    g.dispose();
    return image.getRGB(x, y);
  }

  /** The symbol as the document has it after loading: read back from its attribute, then given its definition. */
  private static Symbol reloaded(Symbol symbol) throws Exception {
    Document doc = XML.newDocument("attributes");
    Element e = doc.createElement("attribute");
    Attributes.appendElementFromObject(doc, e, symbol);
    Symbol result = (Symbol) Attributes.objectFromClassAttribute(XML.parseDocument(XML.toString(e)).getDocumentElement());
    result.setAppData((Element) symbol.getAppData());
    return result;
  }

  @Test
  void anImportedSVGSymbolIsClippedScaledAndDrawnAfterReloading() throws Exception {
    String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
        + "<rect x='0' y='0' width='20' height='10' fill='#0000ff'/><rect x='20' y='10' width='20' height='10' fill='#ff0000'/></svg>";
    // The 20 by 10 rectangle clips the 40 by 20 drawing to its top-left quarter, which is the blue
    // rectangle.
    Symbol symbol = SVGSymbolGenerator.getInstance().createSymbolFromObject(svg, new Rectangle(0, 0, 20, 10));
    assertNotNull(symbol);

    Symbol copy = reloaded(symbol);
    assertEquals(symbol, copy);
    // Both tests get 64 by 32 at scale 32 from a 2:1 source: here the clipped 20 by 10 area, below
    // the whole 40 by 20 bitmap.
    assertEquals(new Delta2(64, 32), copy.getSize(32));
    // (32, 16) is the middle of the 64 by 32 area the symbol covers, which shows the blue part.
    assertEquals(Color.BLUE.getRGB(), pixelAfterDrawing(copy, 32, 16));
    // x = 70 lies beyond the 64-pixel width the clipped symbol covers.
    assertEquals(0, pixelAfterDrawing(copy, 70, 16), "outside the clip nothing is drawn");
  }

  @Test
  void anImportedBitmapSymbolDrawsItsImageAfterReloading() throws Exception {
    BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 40, 20);
    g.dispose();
    // No clip is passed; the size check below shows the whole 40 by 20 image is used.
    Symbol symbol = BitmapSymbolGenerator.getInstance().createSymbolFromObject(image, null);
    assertNotNull(symbol);

    Symbol copy = reloaded(symbol);
    assertEquals(new Delta2(64, 32), copy.getSize(32));
    assertEquals(Color.RED.getRGB(), pixelAfterDrawing(copy, 32, 16));
    // The no-symbol constant must come back as the identical instance, not merely an equal one.
    assertSame(Symbol.NO_SYMBOL, reloaded(Symbol.NO_SYMBOL));
  }
}
