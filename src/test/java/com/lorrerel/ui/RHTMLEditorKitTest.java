/*
 * Checks that the editor kit reads a small HTML fragment into a styled document with plain text,
 * bold, a line break and a link. It must write that markup back and read its own output to the
 * same text. Text without tags, including a bare < and &, must be kept exactly.
 */
package com.lorrerel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.text.DefaultStyledDocument;

import org.junit.jupiter.api.Test;

class RHTMLEditorKitTest {
  /**
   * Reads the markup into doc at offset 0, then writes the whole document, so the returned string
   * reflects everything that was read.
   */
  private static String roundTrip(RHTMLEditorKit kit, String markup, DefaultStyledDocument doc) throws Exception {
    kit.read(new StringReader(markup), doc, 0);
    StringWriter out = new StringWriter();
    kit.write(out, doc, 0, doc.getLength());
    return out.toString();
  }

  @Test
  void noteStylesAndLinksSurviveReadingAndWriting() throws Exception {
    RHTMLEditorKit kit = new RHTMLEditorKit();
    DefaultStyledDocument doc = (DefaultStyledDocument) kit.createDefaultDocument();
    String written = roundTrip(kit, "<html><body>a &amp; <b>bold</b><br/>next <a href=\"http://example.org/x\">link</a></body></html>", doc);
    // The entity becomes a literal ampersand and the br tag becomes a newline in the document's
    // plain text.
    assertEquals("a & bold\nnext link", doc.getText(0, doc.getLength()));
    assertTrue(written.contains("<b>bold</b>"), written);
    assertTrue(written.contains("&amp;"), written);
    assertTrue(written.contains("<br/>"), written);
    assertTrue(written.contains("<a href=\"http://example.org/x\">link</a>"), written);

    // What was written reads back to the same text.
    DefaultStyledDocument again = (DefaultStyledDocument) kit.createDefaultDocument();
    roundTrip(kit, written, again);
    assertEquals(doc.getText(0, doc.getLength()), again.getText(0, again.getLength()));
  }

  @Test
  void plainTextIsReadAsIs() throws Exception {
    RHTMLEditorKit kit = new RHTMLEditorKit();
    DefaultStyledDocument doc = (DefaultStyledDocument) kit.createDefaultDocument();
    // With no markup present, "<" and "&" are taken literally rather than as the start of a tag or
    // entity.
    roundTrip(kit, "1 < 2 & so", doc);
    assertEquals("1 < 2 & so", doc.getText(0, doc.getLength()));
  }
}
