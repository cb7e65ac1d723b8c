package app.graphml;

import app.graphml.io.AttributeXmlReader;
import app.graphml.io.GraphmlDocumentWriter;
import app.graphml.io.GraphmlSerializer;
import app.graphml.io.GraphmlSerializerFactory;
import app.graphml.io.XmlSectionWriter;
import app.view.RealizedGraph;
import events.Paint2;
import parser.ParseHandler;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes graphs as attribute XML: nested sections of typed attributes, one section
 * per graph, node, edge and their graphics.
 */
public class GraphReader {
  /** Reads the graph at the URL, or at the file path if it is no URL, into the graph. */
  public void read(RealizedGraph graph, String url) throws IOException {
    URL u;
    try {
      u = new URL(url);
    } catch (MalformedURLException e) {
      // A string that is not a URL is taken as a file path and turned into a file URL.
      u = new java.io.File(url).toURI().toURL();
    }
    // A URL already set on the graph is kept; only a graph without one takes this source.
    if (graph.getUrl() == null) {
      graph.setUrl(u);
    }
    // The stream is closed even when reading fails.
    try (InputStream in = u.openStream()) {
      read(graph, in);
    }
  }

  /** Reads a graph from the stream and adds it to the graph. */
  public void read(RealizedGraph graph, InputStream in) throws IOException {
    final ParseHandler root = new GraphmlSerializerFactory().rootParser(graph);
    // Section starts, ends and attributes reach the root parser in document order.
    AttributeXmlReader reader = new AttributeXmlReader(new Paint2() {
      public void startSection(String name) {
        root.startElement(name);
      }

      public void endSection(String name) {
        root.endElement(name);
      }

      public void setAttribute(String key, Object value) {
        // Numbers go to the number setter; any other value is cast to String, so a non-String
        // throws ClassCastException.
        if (value instanceof Number) {
          root.setNumberAttribute(key, (Number) value);
        } else {
          root.setStringAttribute(key, (String) value);
        }
      }
    });
    // Input is decoded as UTF-8 whatever the platform default.
    reader.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  /** Writes the graph to the stream. */
  public void write(RealizedGraph graph, OutputStream out) throws IOException {
    // The writer is flushed but not closed, so the caller's stream stays open.
    Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    XmlSectionWriter h = new XmlSectionWriter(w);
    h.startElement("xgml");
    new GraphmlDocumentWriter(new GraphmlSerializer().createWriter(null)).write(graph, h);
    h.endElement();
    w.flush();
  }

  /** Parses a color written as #rrggbb or #rrggbbaa. */
  public static Color parseColor(String s) {
    // The # is optional. Example: #ff8000 gives red 255, green 128, blue 0 and alpha 255.
    String hex = s.startsWith("#") ? s.substring(1) : s;
    int r = Integer.parseInt(hex.substring(0, 2), 16);
    int g = Integer.parseInt(hex.substring(2, 4), 16);
    int b = Integer.parseInt(hex.substring(4, 6), 16);
    // Alpha is read only when eight or more digits follow; fewer than six digits throws.
    int a = hex.length() >= 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
    return new Color(r, g, b, a);
  }

  /** Writes a color as #rrggbb, with the alpha appended when it is not opaque. */
  public static String colorToString(Color c) {
    String s = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    // Alpha is written only when it is not 255, so parseColor reads the text back to the same
    // color.
    return c.getAlpha() == 255 ? s : s + String.format("%02x", c.getAlpha());
  }
}
