package app.graphml.io;

import app.util.Version;

import java.io.IOException;

public class GraphmlDocumentWriter implements ObjectWriter {
  private ObjectWriter delegate;

  public GraphmlDocumentWriter() {
    this(null);
  }

  public GraphmlDocumentWriter(ObjectWriter p) {
    delegate = p;
  }

  public void write(Object o, XmlWriter h) throws IOException {
    h.writeStringAttribute("Creator", "yFiles");
    h.writeStringAttribute("Version", Version.getVersion());
    if (delegate != null) {
      h.startElement("graph");
      delegate.write(o, h);
      h.endElement();
    }
  }

  public ObjectWriter getDelegate() {
    return delegate;
  }

  public void setDelegate(ObjectWriter p) {
    delegate = p;
  }
}
