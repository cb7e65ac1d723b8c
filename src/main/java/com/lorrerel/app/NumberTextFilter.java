package com.lorrerel.app;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a text field to a number as it is typed: whole or with a fraction, and with or without a
 * minus sign. Edits that would leave anything else are refused with a beep; an empty field, a lone
 * sign or a lone point are let through as a number being begun.
 */
public class NumberTextFilter extends DocumentFilter {
  private final boolean mAllowFraction;
  private final boolean mPositiveOnly;

  public NumberTextFilter(boolean allowFraction, boolean positiveOnly) {
    mAllowFraction = allowFraction;
    mPositiveOnly = positiveOnly;
  }

  /** Whether text is a number, or the start of one, that this filter allows. */
  public boolean isAllowed(String text) {
    // With fraction and sign this is -?\d*\.?\d*: "", "-", ".", "-.5" and "3." pass; "1-2",
    // "1.2.3" and "1e5" fail.
    String regex = (mPositiveOnly ? "" : "-?") + (mAllowFraction ? "\\d*\\.?\\d*" : "\\d*");
    return text.matches(regex);
  }

  @Override
  public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
    // Inserts and removals go through replace so the whole resulting text is checked in one place.
    replace(fb, offset, 0, string, attr);
  }

  @Override
  public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
    replace(fb, offset, length, "", null);
  }

  @Override
  public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
    String present = fb.getDocument().getText(0, fb.getDocument().getLength());
    // The text the edit would leave behind; a null text counts as a pure deletion.
    String result = present.substring(0, offset) + (text == null ? "" : text) + present.substring(offset + length);
    // A refused edit leaves the document unchanged and throws nothing.
    if (isAllowed(result))
      fb.replace(offset, length, text, attrs);
    else
      Toolkit.getDefaultToolkit().beep();
  }
}
