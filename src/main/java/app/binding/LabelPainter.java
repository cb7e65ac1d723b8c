package app.binding;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The text of a field for whole numbers: it takes digits and a leading minus sign only. With
 * select text on, typing replaces the whole text.
 */
class LabelPainter extends PlainDocument {
  private boolean selectText;

  void setSelectText(boolean selectText) {
    this.selectText = selectText;
  }

  /** Whether the text would still be a number, or the start of one, after the insertion. */
  boolean accepts(String text) {
    // The empty text and a lone "-" pass, since they may begin a number.
    return text.matches("-?[0-9]*");
  }

  public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
    // Null inserts nothing.
    if (s == null) {
      return;
    }
    // Only typing at the end of a non-empty text replaces it, and only if the typed piece alone is
    // a number start.
    if (selectText && getLength() > 0 && offset == getLength()) {
      String all = getText(0, getLength());
      if (accepts(s)) {
        remove(0, all.length());
        offset = 0;
      }
    }
    // The whole text after the insertion is checked, and a rejected insertion is dropped without
    // notice.
    String result = getText(0, offset) + s + getText(offset, getLength() - offset);
    if (accepts(result)) {
      super.insertString(offset, s, a);
    }
  }
}
