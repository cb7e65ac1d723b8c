/*
 * Applies an inline stylesheet to an XML file on disk and checks the XML it produces, read back
 * through the importer's own input stream. The stylesheet turns each row element into an entity
 * element whose title is the row's text.
 */
package com.lannetia.app.importing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A stylesheet applied to a file gives the XML that the document codec then loads. */
class XSLImporterTest {
  @TempDir
  Path dir;

  @Test
  void transformsTheInputFileWhenNoStreamIsGiven() throws Exception {
    Path input = dir.resolve("rows.xml");
    Files.writeString(input, "<rows><row>Plan</row><row>Build</row></rows>");
    // The XML declaration is left out, so the result can be compared as an exact string.
    String xslt = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='xml' omit-xml-declaration='yes'/>"
        + "<xsl:template match='/rows'><graph><xsl:for-each select='row'><entity title='{.}'/></xsl:for-each></graph></xsl:template>"
        + "</xsl:stylesheet>";
    XSLImporter importer = new XSLImporter(new ByteArrayInputStream(xslt.getBytes(StandardCharsets.UTF_8)), input.toFile());
    // Passing null makes the importer read the file given to its constructor.
    assertTrue(importer.importing(null));
    assertEquals("<graph><entity title=\"Plan\"/><entity title=\"Build\"/></graph>",
        new String(importer.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
  }
}
