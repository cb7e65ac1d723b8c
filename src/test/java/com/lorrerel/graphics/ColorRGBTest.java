/*
 * Checks color arithmetic and how colors are saved. Compositing is done on a copy of a shared
 * constant, and interpolation starts from a missing color. The label color comes out black or
 * white, and web output is hex. A color with alpha must read back unchanged after being written to
 * an XML attribute element and parsed through its class attribute.
 */
package com.lorrerel.graphics;

import static org.junit.jupiter.api.Assertions.*;

import com.lorrerel.Attributes;
import com.lorrerel.xml.XML;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ColorRGBTest {
  @Test
  void dimmedAncestorsCompositeOverTheBackgroundAndFadesHandleMissingColors() {
    // Compositing changes the color it is called on, so it works on a copy; black at alpha 0.5
    // over white gives grey 0.5 with full alpha.
    ColorRGB c = new ColorRGB(ColorRGB.WHITE);
    c.composite(ColorRGB.BLACK.setA(0.5));
    assertEquals(new ColorRGB(0.5, 0.5, 0.5, 1.0), c);
    assertEquals(ColorRGB.WHITE, new ColorRGB(1, 1, 1), "the constant is left alone");

    // A null start color fades in from nothing: at fraction 0.25 the result is red with alpha
    // 0.25.
    assertEquals(ColorRGB.RED.setA(0.25), ColorRGB.interpolate(null, ColorRGB.RED, 0.25, true));
    assertEquals(ColorRGB.BLACK, new ColorRGB(1, 1, 0.6).labelColor(2.2));
    assertEquals(ColorRGB.WHITE, new ColorRGB(0.2, 0.2, 0.5).labelColor(2.2));
    assertEquals("#ff8000", ColorRGB.ORANGE.webColor());
  }

  @Test
  void aClassColorReadsBackFromItsSavedAttribute() throws Exception {
    Document doc = XML.newDocument("attributes");
    Element e = doc.createElement("attribute");
    ColorRGB color = new ColorRGB(0.929, 0.76, 0.486, 0.5);
    Attributes.appendElementFromObject(doc, e, color);
    Element read = XML.parseDocument(XML.toString(e)).getDocumentElement();
    assertEquals(color, Attributes.objectFromClassAttribute(read));
  }
}
