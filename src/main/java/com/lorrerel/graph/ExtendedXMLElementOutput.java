package com.lorrerel.graph;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extra output for a graph's saved elements (see {@link Graph#setExtendedXMLElementOutput}).
 */
public interface ExtendedXMLElementOutput {
  /** The element to append to the element's own, or null for none. */
  Element toExtendedElement(Document document, EID eid);
}
