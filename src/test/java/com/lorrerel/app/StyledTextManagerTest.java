/*
 * Checks that the hyperlink identifier, listening on a styled document, turns a URL into a link
 * once a space is typed after it. The link covers only the URL's characters and not the bold text
 * before it.
 */
package com.lorrerel.app;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorrerel.ui.RHTMLEditorKit;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

class StyledTextManagerTest {
  /** A URL typed after bold text, then a space, becomes a link on the URL itself. */
  @Test
  void aTypedURLAfterOtherTextIsLinkedWhereItStands() throws Exception {
    // The pane is never shown, so it could never hold focus. Overriding hasFocus makes any focus
    // check pass.
    JTextPane pane = new JTextPane() {
      @Override
      public boolean hasFocus() {
        return true;
      }
    };
    StyledDocument doc = pane.getStyledDocument();
    SimpleAttributeSet bold = new SimpleAttributeSet();
    StyleConstants.setBold(bold, true);
    doc.insertString(0, "go ", bold);
    // The URL is 18 characters long and takes offsets 3 to 20, after the bold "go ".
    doc.insertString(3, "http://example.org", null);
    // The listener is added after the text is in place, so only the typed space reaches it.
    doc.addDocumentListener(new StyledTextManager.HyperlinkIdentifier(pane));
    pane.setCaretPosition(doc.getLength());
    doc.insertString(doc.getLength(), " ", null);
    // The empty task runs after anything already queued on the event dispatch thread, so work the
    // listener posted there is done before the checks.
    SwingUtilities.invokeAndWait(() -> {});

    assertNull(doc.getCharacterElement(0).getAttributes().getAttribute(RHTMLEditorKit.LINK));
    assertNotNull(doc.getCharacterElement(3).getAttributes().getAttribute(RHTMLEditorKit.LINK));
    // Offset 20 is the URL's last character, so the link covers the whole URL.
    assertNotNull(doc.getCharacterElement(20).getAttributes().getAttribute(RHTMLEditorKit.LINK));
  }
}
