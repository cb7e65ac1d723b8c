/*
 * Writes Creator and Version attributes, and when a delegate is set, wraps the delegate's output
 * for the same object in a graph element.
 */
package app.graphml.io;

import app.util.Version;

import java.io.IOException;

public class GraphmlDocumentWriter implements ElementWriter {
  private ElementWriter delegate;

  public GraphmlDocumentWriter() {
    this(null);
  }

  public GraphmlDocumentWriter(ElementWriter p) {
    delegate = p;
  }

  public void write(Object o, XmlWriter h) throws IOException {
    h.writeStringAttribute("Creator", "yFiles");
    h.writeStringAttribute("Version", Version.getVersion());
    // With no delegate, only the two attributes are written and no graph element is opened.
    if (delegate != null) {
      h.startElement("graph");
      delegate.write(o, h);
      h.endElement();
    }
  }

  public ElementWriter getDelegate() {
    return delegate;
  }

  public void setDelegate(ElementWriter p) {
    delegate = p;
  }
}
