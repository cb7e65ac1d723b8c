package com.lorrerel.app;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Keeps a text field to a positive number with at most a set number of decimals. Digits past that
 * number are dropped from text put in, so a longer number set into the field shows rounded down.
 */
public class FixedPointTextFilter extends NumberTextFilter {
  private int mDecimalPlaces;

  public FixedPointTextFilter(int decimalPlaces) {
    super(true, true);
    mDecimalPlaces = decimalPlaces;
  }

  public void setDecimalPlaces(int decimalPlaces) {
    mDecimalPlaces = decimalPlaces;
  }

  /** A field of that many columns for numbers with up to decimalPlaces decimals. */
  public static JTextField createFixedPointOnlyField(int decimalPlaces, int columns) {
    JTextField field = new JTextField(columns);
    ((PlainDocument) field.getDocument()).setDocumentFilter(new FixedPointTextFilter(decimalPlaces));
    return field;
  }

  @Override
  public boolean isAllowed(String text) {
    if (!super.isAllowed(text))
      return false;
    int point = text.indexOf('.');
    // The digits after the point are length - point - 1. With 2 places, "1." and "1.25" pass but
    // "1.255" fails. With 0 places any point fails.
    return point < 0 ? true : mDecimalPlaces > 0 && text.length() - point - 1 <= mDecimalPlaces;
  }

  @Override
  public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
    // The present text is read to tell whether the whole contents are being replaced.
    String present = fb.getDocument().getText(0, fb.getDocument().getLength());
    // Only a replacement of the whole text, as setText does, is shortened. Text typed or pasted in
    // part still has to pass isAllowed.
    if (text != null && offset == 0 && length == present.length()) {
      int point = text.indexOf('.');
      // For example, with 2 places "3.14159" becomes "3.14"; with 0 places "3.7" becomes "3".
      if (point >= 0)
        text = mDecimalPlaces == 0 ? text.substring(0, point) : text.substring(0, Math.min(text.length(), point + 1 + mDecimalPlaces));
    }
    super.replace(fb, offset, length, text, attrs);
  }
}
