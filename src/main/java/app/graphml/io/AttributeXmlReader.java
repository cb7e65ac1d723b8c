package app.graphml.io;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import app.util.DebugLog;
import events.Paint2;

/**
 * A parser implementation for the custom graphml attribute xml content.
 * 
 */
public class AttributeXmlReader {

  private Paint2 listener;

  /**
   * Creates a new instance of <code>AttributeXmlReader</code>.
   */
  public AttributeXmlReader() {
    this(null);
  }

  /**
   * Creates a new instance of <code>AttributeXmlReader</code> given a
   * listener.
   */
  public AttributeXmlReader(final Paint2 listener) {
    setListener(listener);
  }
  
  /**
   * Parses the given reader using a temporary SAX XMLReader and forwards
   * received section and attribute events to the given listener.
   * 
   * @throws IOException on parsing errors or io problems with the reader.
   */
  public void parse(final Reader in) throws IOException {
    parse(new InputSource(in));
  }
  
  /**
   * Parses the given input source using a temporary SAX XMLreader and forwards
   * received section and attribute events to the given listener.
   * 
   * @throws IOException on parsing errors or io problems with the reader.
   */
  public void parse(final InputSource in) throws IOException {
    
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(false);
      // keep external entities and DTDs from being loaded
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Parsers that do not recognize a feature throw SAXNotRecognizedException. That is a
      // SAXException, so the catch below turns it into an IOException.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser parser = factory.newSAXParser();
      XMLReader reader = parser.getXMLReader();
      // A new parser and handler are built on every call, so the section stack and text buffer
      // always start empty. The listener is read once here, so calling setListener during a parse
      // does not affect it.
      reader.setContentHandler(new AttributeHandler(listener));
      reader.parse(in);
    } catch (ParserConfigurationException e) {
      DebugLog.log((Object) e);
      throw new IOException(
          "Could not initialize XML Parser: " + e.getMessage());
    } catch (SAXException e) {
      DebugLog.log((Object) e);
      throw new IOException(
          "An error occured during the parsing: " + e.getMessage());
    }
  }

  /**
   * Gets the listener for parser events.
   */
  public Paint2 getListener() {
    return listener;
  }

  /**
   * Sets the listener for parser events
   */
  public void setListener(Paint2 listener) {
    this.listener = listener;
  }

  /**
   * The XML SAX content handler implementation.
   */
  static final class AttributeHandler implements ContentHandler {

    /**
     * Type codes picked in startElement from the "type" attribute and read back in endElement when
     * the value is converted.
     */
    private static final int TYPE_STRING = 1;
    private static final int TYPE_DOUBLE = 2;
    private static final int TYPE_INT = 3;

    /** Current parser state. */
    private int state;

    private Paint2 listener;

    /**
     * Names of the open section elements, innermost last. Entries may be null when a section has
     * no "name" attribute; they are still pushed so every end tag pops exactly one entry.
     */
    private List sectionStack;

    /**
     * Collects the text of the current attribute element. SAX may deliver one text node in several
     * characters calls, so the value is only complete at the end tag.
     */
    private StringBuffer textBuffer;
    private String currentKey;
    private int valueType;

    /**
     * Creates a new instance fo <code>AttributeHandler</code>
     */
    public AttributeHandler(final Paint2 listener) {
      sectionStack = new ArrayList();
      this.listener = listener;
      textBuffer = new StringBuffer(1024);
    }

    /**
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {
      state = 1;
    }

    /**
     * Receive notification of the end of an element.
     * 
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void endElement(final String namespaceURI, final String localName,
        final String qName) throws SAXException {
      if ("section".equals(qName)) {
        // Pops the section being closed. When the stack is now empty the outermost section ended,
        // and it is not reported, matching startElement, which reports only sections nested inside
        // it.
        String sec = (String) sectionStack.remove(sectionStack.size() - 1);
        if (sectionStack.size() > 0) {
          listener.endSection(sec);
        }
      } else if ("attribute".equals(qName)) {
        switch (valueType) {
          case TYPE_STRING:
            try {
              // The finally clears the key and buffer even if the listener throws, so a failed
              // attribute never leaks into the next one.
              listener.setAttribute(currentKey, textBuffer.toString());
            } finally {
              currentKey = null;
              textBuffer.setLength(0);
            }
            break;
          case TYPE_DOUBLE:
            try {
              listener.setAttribute(currentKey, new Double(textBuffer
                  .toString()));
            } catch (NumberFormatException e) {
              // A malformed double is reported as 0.0 rather than aborting the parse. Double
              // parsing trims surrounding whitespace, so " 1.5 " still yields 1.5.
              listener.setAttribute(currentKey, new Double(0.0));
            } finally {
              currentKey = null;
              textBuffer.setLength(0);
            }
            break;
          case TYPE_INT:
            try {
              listener
                  .setAttribute(currentKey, new Integer(textBuffer.toString()));
            } catch (NumberFormatException e) {
              // A malformed int is reported as 0. Integer parsing does not trim whitespace, so " 5
              // " also ends up as 0.
              listener.setAttribute(currentKey, new Integer(0));
            } finally {
              currentKey = null;
              textBuffer.setLength(0);
            }
            break;
        }
      }
    }

    /**
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(final char[] ch, final int start, final int length)
        throws SAXException {
      // Text outside attribute elements is collected too. It is discarded by the setLength(0) at
      // the next section or attribute start.
      textBuffer.append(ch, start, length);
    }

    /**
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument() throws SAXException {
      state = 0;
    }

    /**
     * Receive notification of the end of a Namespace mapping.
     */

    public void endPrefixMapping(final String prefix) throws SAXException {
    }

    /**
     * Receive notification of ignorable whitespace in element content.
     */
    public void ignorableWhitespace(final char[] ch, final int start,
        final int length) throws SAXException {
    }

    /**
     * Receive notification of a processing instruction.
     * 
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String,
     *      java.lang.String)
     */
    public void processingInstruction(final String target, final String data)
        throws SAXException {
    }

    /**
     * Receive an object for locating the origin of SAX document events.
     * 
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(final Locator locator) {
    }

    /**
     * Receive notification of a skipped entity.
     */
    public void skippedEntity(final String name) throws SAXException {
    }

    /**
     * Begin the scope of a prefix-URI Namespace mapping.
     */
    public void startPrefixMapping(final String prefix, final String uri)
        throws SAXException {
    }

    /**
     * Receive notification of the beginning of an element.
     */
    public void startElement(final String namespaceURI, final String localName,
        final String qName, final Attributes attributes) throws SAXException {
      
      if ("section".equals(qName)) {
        String sec = attributes.getValue("name");
        sectionStack.add(sec);
        textBuffer.setLength(0);
        // The outermost section only opens the document and is never forwarded. Nested sections
        // are reported, along with their matching endSection.
        if(sectionStack.size()>1) {
          listener.startSection(sec);  
        }
        
      } else if ("attribute".equals(qName)) {
        currentKey = attributes.getValue("key");
        String vt = attributes.getValue("type");
        textBuffer.setLength(0);
        if ("double".equals(vt)) {
          valueType = TYPE_DOUBLE;
        } else if ("int".equals(vt)) {
          valueType = TYPE_INT;
        } else {
          valueType = TYPE_STRING;
        }
      } else {
        // RuntimeException is not a SAXException, so parse does not wrap it. It reaches the caller
        // as is, not as an IOException.
        throw new RuntimeException("Unexpected element " + qName);
      }
    }
  }

}
