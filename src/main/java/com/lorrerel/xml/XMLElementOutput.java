package com.lorrerel.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that writes itself as one element. When okToReference is true an object that is
 * defined elsewhere in the document may write only a reference to itself.
 */
public interface XMLElementOutput {
  /**
   * XML.newElement calls this with okToReference false and appends the result.
   */
  Element toElement(Document document, boolean okToReference);
}
