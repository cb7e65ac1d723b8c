/*
 * Saves the document into an in-memory buffer with the extended settings switched on. That buffer
 * is then fed through a JAXP transformer built from the stylesheet, and the result goes straight
 * to the output stream.
 */
package com.lannetia.app.export;

import com.lorrerel.LazyOpenOutputStream;
import com.lannetia.app.FLDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** Writes the document's XML, with the extended output asked for, through an XSLT stylesheet. */
public class DiagramXSLExporter implements Exporter {
  private final InputStream xslt;
  private final FLDocument document;
  private final ExtendedXMLExportSettings settings;

  public DiagramXSLExporter(InputStream xslt, FLDocument document, ExtendedXMLExportSettings settings) {
    this.xslt = xslt;
    this.document = document;
    this.settings = settings;
  }

  @Override
  public void export(LazyOpenOutputStream stream) throws Exception {
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    // The settings are cleared in finally, even when saving fails, so later ordinary saves of the
    // document do not carry the extended output.
    document.setExtendedXMLExportSettings(settings);
    try {
      document.saveToStream(xml);
    } finally {
      document.clearExtendedXMLExportSettings();
    }
    TransformerFactory.newInstance().newTransformer(new StreamSource(xslt))
        .transform(new StreamSource(new ByteArrayInputStream(xml.toByteArray())), new StreamResult(stream.getOutputStream()));
  }
}
