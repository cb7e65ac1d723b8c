package com.lorrerel.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helpers for the DOM: building, reading and printing the UTF-8 XML that documents are saved in.
 */
public class XML {
  private static DocumentBuilder newBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Turning off external entities, external DTDs and XInclude keeps the parser from reading
    // files or URLs named inside a document.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // If a parser does not know this feature name, setFeature throws ParserConfigurationException.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setXIncludeAware(false);
    return factory.newDocumentBuilder();
  }

  /** A new document whose root element has the given tag. */
  public static Document newDocument(String rootTag) throws ParserConfigurationException {
    // Each call gets a new builder, since a DocumentBuilder must not be used by two threads at
    // once.
    Document document = newBuilder().newDocument();
    document.appendChild(document.createElement(rootTag));
    return document;
  }

  public static Document parseDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    return newBuilder().parse(in);
  }

  public static Document parseDocument(File file) throws ParserConfigurationException, SAXException, IOException {
    return newBuilder().parse(file);
  }

  /** Parses XML text (not a file name). */
  public static Document parseDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
    // The text is handed over as UTF-8 bytes, so it should declare UTF-8 or no encoding at all.
    return parseDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /** The node as XML text, indented; a document gets its XML declaration. */
  public static String toString(Node node) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      // An element prints without a declaration, so its text can go inside a larger document.
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(w));
      return w.toString();
    } catch (TransformerException e) {
      // Wrapped so that callers handle a single exception type for write failures.
      throw new IOException(e);
    }
  }

  /**
   * A new element with the given children appended in order. A child is an Element or an
   * XMLElementOutput, which writes itself in full.
   */
  public static Element newElement(Document document, String tag, Object... children) {
    Element e = document.createElement(tag);
    for (Object child : children) {
      // An XMLElementOutput is asked for its full element (false), never a reference. Any other
      // child must be a Node of this document, or the cast or appendChild throws.
      e.appendChild(child instanceof XMLElementOutput ? ((XMLElementOutput) child).toElement(document, false) : (Node) child);
    }
    return e;
  }

  public static Element importNode(Element element, Document document, boolean deep) {
    // The copy belongs to document, and the original stays where it was.
    return (Element) document.importNode(element, deep);
  }

  /** The first child element with the tag, or null. */
  public static Element childElement(Element parent, String tag) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      // The node name is the element's qualified name, so any prefix must be part of tag.
      if (n instanceof Element && n.getNodeName().equals(tag)) {
        return (Element) n;
      }
    }
    return null;
  }

  public static List<Element> childElements(Element parent) {
    return childElements(parent, null);
  }

  /** The child elements with the tag (all of them when tag is null), in document order. */
  public static List<Element> childElements(Element parent, String tag) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (tag == null || n.getNodeName().equals(tag))) {
        result.add((Element) n);
      }
    }
    return result;
  }

  /** The attribute's value, or "" when it is missing. */
  public static String getAttribute(Element element, String name) {
    // DOM returns "" for a missing attribute, so a missing attribute and an empty one look the
    // same here.
    return element.getAttribute(name);
  }

  public static String getAttribute(Element element, String name, String defaultValue) {
    return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
  }

  /** The attribute as an integer, or defaultValue when it is missing; a bad number throws. */
  public static Integer getAttribute(Element element, String name, Integer defaultValue) throws IOException {
    return number(element, name, defaultValue, Integer::valueOf);
  }

  public static Long getAttribute(Element element, String name, Long defaultValue) throws IOException {
    return number(element, name, defaultValue, Long::valueOf);
  }

  public static Double getAttribute(Element element, String name, Double defaultValue) throws IOException {
    return number(element, name, defaultValue, Double::valueOf);
  }

  /** The attribute as a boolean ("true" in any case is true), or defaultValue when it is missing. */
  public static Boolean getAttribute(Element element, String name, Boolean defaultValue) {
    // Any value other than "true" in some case, such as "yes" or "1", reads as false.
    return element.hasAttribute(name) ? Boolean.valueOf(element.getAttribute(name).trim()) : defaultValue;
  }

  private static <T> T number(Element element, String name, T defaultValue, Function<String, T> parse) throws IOException {
    if (!element.hasAttribute(name)) {
      return defaultValue;
    }
    try {
      // Trimmed first, because Integer.valueOf and Long.valueOf reject surrounding spaces: " 12 "
      // reads as 12.
      return parse.apply(element.getAttribute(name).trim());
    } catch (NumberFormatException e) {
      // A malformed number becomes an IOException that names the attribute and shows its raw
      // value, so it reports as a read error.
      throw new IOException("Attribute " + name + " is not a number: " + element.getAttribute(name), e);
    }
  }

  /** Sets the attribute to the value's text; a null value removes it. */
  public static void setAttribute(Element element, String name, Object value) {
    if (value == null) {
      element.removeAttribute(name);
    } else {
      // The value is stored as its toString text: Integer 5 gives "5" and Double 1.0 gives "1.0",
      // and the number getters read both back.
      element.setAttribute(name, value.toString());
    }
  }

  /** The text without the characters that XML 1.0 does not allow (most control characters, lone surrogates, U+FFFE and U+FFFF). */
  public static String filterInvalidCharactersXML10(String s) {
    StringBuilder b = new StringBuilder(s.length());
    s.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF))
        .forEach(b::appendCodePoint);
    return b.toString();
  }

  /** Escapes the characters that XML text and attribute values reserve. */
  public static String encodeSpecialChars(String s) {
    StringBuilder b = new StringBuilder(s.length());
    // Works on UTF-16 units; surrogate halves never match a case and pass through unchanged.
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        // Both quote kinds are escaped, so the result fits inside either kind of attribute quotes.
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&apos;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }
}
