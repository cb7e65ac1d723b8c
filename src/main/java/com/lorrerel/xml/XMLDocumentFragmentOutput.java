package com.lorrerel.xml;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/**
 * An object that writes its content as a fragment of several elements for its caller to append.
 */
public interface XMLDocumentFragmentOutput {
  /**
   * Appending the fragment moves its elements into the parent it is appended to.
   */
  DocumentFragment toDocumentFragment(Document document, boolean flag);
}
