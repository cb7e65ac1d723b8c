package com.lorrerel.ui.text;

import java.text.AttributedString;

/**
 * Sizes text by its length: a few words get large type, a long text small type, between
 * MAX_SIZE and MIN_SIZE points.
 */
public class BasicFontSizeFunctor implements FontSizeFunctor {
  public static final BasicFontSizeFunctor DEFAULT = new BasicFontSizeFunctor();
  public static final float MAX_SIZE = 24;
  public static final float MIN_SIZE = 10;
  /** Texts up to this many characters get the largest size. */
  private static final int SHORT_TEXT = 12;
  /** Characters more for each point less. */
  private static final int CHARS_PER_POINT = 6;

  public float sizeForLength(int length) {
    // Each 6 characters past 12 take a point off: 30 characters give 24 - 18/6 = 21, and from 96
    // characters on the size stays at MIN_SIZE.
    float size = MAX_SIZE - Math.max(0, length - SHORT_TEXT) / (float) CHARS_PER_POINT;
    // Rounded to whole points before the floor, so the size is always a whole number between 10
    // and 24.
    return Math.max(MIN_SIZE, Math.round(size));
  }

  @Override
  public float getIdealSize(String text) {
    return sizeForLength(text == null ? 0 : text.length());
  }

  @Override
  public float getIdealSize(AttributedString text) {
    // The length is the distance between the iterator's begin and end index; unlike the String
    // form, a null text throws here.
    return sizeForLength(text.getIterator().getEndIndex() - text.getIterator().getBeginIndex());
  }
}
