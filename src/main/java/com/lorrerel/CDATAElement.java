package com.lorrerel;

import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A text (HTML, for example) that is saved as a CDATA section, so its markup stays as written.
 */
public class CDATAElement implements XMLElementOutput, XMLElementInput {
  private static final String CDATA_TAG = "cdata";
  private final String mText;

  public CDATAElement(String text) {
    mText = text;
  }

  @Override
  public Element toElement(Document document, boolean okToReference) {
    Element e = document.createElement(CDATA_TAG);
    // The CDATA section keeps characters such as < and & as written instead of escaping them in
    // the file.
    e.appendChild(document.createCDATASection(mText));
    return e;
  }

  public static Object fromElement(Element element) {
    // getTextContent gives the CDATA text back, so writing and reading return the same string.
    return new CDATAElement(element.getTextContent());
  }

  @Override
  public String toString() {
    return mText;
  }
}
