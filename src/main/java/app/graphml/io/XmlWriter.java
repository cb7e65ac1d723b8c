package app.graphml.io;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;

/**
 * A helper class for writing indented, bracket-nested attribute lists.
 */
public class XmlWriter {
  /**
   * Indentation buffer.
   */
  private StringBuffer indentBuffer = new StringBuffer(100);

  /**
   * Indent level.
   */
  private int depth;

  /**
   * Wrapped Writer instance.
   */
  private Writer writer;

  private String lineSeparator;

  /**
   * Creates an XmlWriter for the given Writer.
   */
  public XmlWriter(Writer writer) {
    indentBuffer.append("\t\t\t\t");
    depth = 0;
    this.writer = writer;
    // Lines end with the platform's line separator.
    lineSeparator = System.getProperty("line.separator");
  }

  /**
   * Prints whatever depth we've reached.
   */
  protected void writeIndent() throws IOException {
    int d = getDepth();
    // The buffer doubles until it covers the depth, and then exactly depth tabs are written. For
    // example, depth 6 grows the buffer from 4 to 8 and writes 6 tabs. Depth 0 writes nothing.
    while (indentBuffer.length() < d)
      indentBuffer.append(indentBuffer.toString());
    writer.write(indentBuffer.toString(), 0, d);
  }

  /**
   * Starts a new element at the current indent and increases depth.
   */
  public void startElement(String s) throws IOException {
    writeIndent();
    writer.write(s);
    writer.write(lineSeparator);
    writeIndent();
    // The opening bracket sits at the same indent as the name. Contents are written one level
    // deeper.
    writer.write("[" + lineSeparator);
    ++depth;
  }

  /**
   * Writes attribute to existing element.
   */
  protected void writeAttribute(String name, String value) throws IOException {
    writeIndent();
    writer.write(name);
    writer.write('\t');
    writer.write(value);
    writer.write(lineSeparator);
  }

  /**
   * Writes double attribute to existing element. Method writes "0" in case v is
   * Infinity or NaN.
   */
  public void writeDoubleAttribute(String name, double v) throws IOException {
    if (Double.isInfinite(v) || Double.isNaN(v)) {
      writeAttribute(name, "0");
    } else {
      writeAttribute(name, Double.toString(v));
    }
  }

  /**
   * Writes integer attribute to existing element.
   */
  public void writeIntAttribute(String name, int v) throws IOException {
    writeAttribute(name, Integer.toString(v));
  }

  /**
   * Writes number attribute to existing element.
   */
  public void writeNumberAttribute(String name, Number n) throws IOException {
    if (Double.isInfinite(n.doubleValue()) || Double.isNaN(n.doubleValue())) {
      writeAttribute(name, "0");
    } else {
      writeAttribute(name, n.toString());
    }
  }

  /**
   * Writes boolean attribute to existing element as "1" or "0".
   */
  public void writeBooleanAttribute(String name, boolean v) throws IOException {
    writeAttribute(name, v ? "1" : "0");
  }

  /**
   * Writes string attribute to existing element. Special characters in the
   * given string are quoted using XML entities for non-ascii chars.
   */
  public void writeStringAttribute(String name, String v) throws IOException {
    writeAttribute(name, quote(v));
  }

  /**
   * Writes attribute value using the default representation.
   */
  public void writeAttributeValue(String s, Object o) throws IOException {
    // Double is tested before Number. Other Number types, such as Long 3, are written as doubles
    // ("3.0"). A null value is written as the quoted text null.
    if (o != null) {
      if (o instanceof Double) {
        writeDoubleAttribute(s, ((Double) o).doubleValue());
      } else if (o instanceof Integer) {
        writeIntAttribute(s, ((Integer) o).intValue());
      } else if (o instanceof Number) {
        writeDoubleAttribute(s, ((Number) o).doubleValue());
      } else if (o instanceof Collection)
        writeList(s, "item", (Collection) o);
      else
        writeStringAttribute(s, o.toString());
    } else
      writeStringAttribute(s, "null");
  }

  /**
   * Writes the given list of values.
   */
  public void writeList(String name, String itemName, Collection list) throws IOException {
    startElement(name);
    for (Iterator it = list.iterator(); it.hasNext(); )
      writeAttributeValue(itemName, it.next());
    endElement();
  }

  /**
   * Quotes the given string for XML output.
   */
  protected String quote(String s) {
    // Characters above 127 are written as hexadecimal character references.
    // For example, û is now &#xfb;
    boolean mustquote = false;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch > 127 || ch == '&' || ch == '"') {
        mustquote = true;
        break;
      }
    }
    // The first pass avoids building a buffer when nothing needs escaping. The value is quoted
    // either way.
    if (!mustquote)
      return '"' + s + '"';
    StringBuffer sb = new StringBuffer(s.length() + 9);
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch > 127) {
        sb.append("&#x");
        sb.append(Integer.toHexString(ch));
        sb.append(';');
      } else
        switch (ch) {
          case '"':
            sb.append("&quot;");
            break;
          case '&':
            sb.append("&amp;");
            break;
          default:
            sb.append(ch);
        }
    }
    sb.append('"');
    return sb.toString();
  }

  /**
   * Ends the last element and decreases indent.
   */
  public void endElement() throws IOException {
    // Depth is decremented before the indent is written, so the closing bracket aligns with its
    // opening one.
    --depth;
    writeIndent();
    writer.write("]" + lineSeparator);
  }

  /**
   * Returns the indentation value.
   */
  public int getDepth() {
    return depth;
  }
}
