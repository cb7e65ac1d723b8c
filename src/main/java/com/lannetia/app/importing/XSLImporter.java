package com.lannetia.app.importing;

import com.lorrerel.LazyOpenInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Turns a file of any XML form into a document through an XSLT stylesheet: importing runs the
 * transform, and getInputStream then gives the resulting document XML for the codec to load.
 */
public class XSLImporter implements Importer {
  private final InputStream xslt;
  private final File inputFile;
  private byte[] result;

  public XSLImporter(InputStream xslt, File inputFile) {
    this.xslt = xslt;
    this.inputFile = inputFile;
  }

  /** Reads the stream when one is given, otherwise the input file. */
  @Override
  public boolean importing(LazyOpenInputStream inputStream) throws Exception {
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    // Namespace awareness lets the stylesheet match namespaced elements of the input.
    parserFactory.setNamespaceAware(true);
    // With both external entity features off, the parser does not load entity text from other
    // files.
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    XMLReader reader = parserFactory.newSAXParser().getXMLReader();
    // A file is passed as a URI system id, so relative references resolve against its folder.
    InputSource input = inputStream != null ? new InputSource(inputStream.getInputStream()) : new InputSource(inputFile.toURI().toString());
    SAXSource source = new SAXSource(reader, input);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer(new StreamSource(xslt)).transform(source, new StreamResult(out));
    // The whole output is held in memory until getInputStream reads it.
    result = out.toByteArray();
    return true;
  }

  public InputStream getInputStream() {
    // Only valid after importing has run; each call gives a new stream over the same bytes.
    return new ByteArrayInputStream(result);
  }
}
