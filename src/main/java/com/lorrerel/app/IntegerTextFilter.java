package com.lorrerel.app;

import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

/**
 * Keeps a text field to digits.
 */
public class IntegerTextFilter extends NumberTextFilter {
  public IntegerTextFilter() {
    // No fraction and positive only: digits alone, with no minus sign or point.
    super(false, true);
  }

  /** A field of that many columns that takes digits only. */
  public static JTextField createIntegerOnlyField(int columns) {
    JTextField field = new JTextField(columns);
    ((PlainDocument) field.getDocument()).setDocumentFilter(new IntegerTextFilter());
    return field;
  }
}
