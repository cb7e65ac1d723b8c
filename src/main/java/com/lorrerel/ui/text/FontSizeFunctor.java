package com.lorrerel.ui.text;

import java.text.AttributedString;

/**
 * Chooses the font size for a text to be laid out.
 */
public interface FontSizeFunctor {
  /**
   * In BasicFontSizeFunctor, a null text counts as empty.
   */
  float getIdealSize(String text);

  float getIdealSize(AttributedString text);
}
