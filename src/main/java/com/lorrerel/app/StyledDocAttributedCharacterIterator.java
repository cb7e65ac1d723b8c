/*
 * Copies a styled document's text once, at construction, into an AttributedString, turning each
 * character element's style into Java2D font attributes, and then passes every iterator call
 * straight to that string's iterator. Edits made to the document afterwards are not seen by the
 * iterator. A clone wraps a clone of the inner iterator, so the two positions move independently.
 */
package com.lorrerel.app;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The text of a styled document with its character styles as font attributes (family, size,
 * weight, posture, underline, strikethrough, colour), for measuring and drawing with Java2D.
 */
public class StyledDocAttributedCharacterIterator implements AttributedCharacterIterator {
  private final AttributedCharacterIterator mIterator;

  public StyledDocAttributedCharacterIterator(StyledDocument document) {
    String text;
    try {
      // A BadLocationException is rethrown unchecked, so the constructor declares no checked
      // exception.
      text = document.getText(0, document.getLength());
    }
    catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    AttributedString attributed = new AttributedString(text);
    int position = 0;
    // Walks the text one character element at a time, giving each element's span its attributes;
    // for "abc" with elements [0,2) and [2,4), the runs are 0..2 and then 2..min(4,3)=3, and the
    // loop stops at 3.
    while (position < text.length()) {
      Element run = document.getCharacterElement(position);
      // The element's end offset can lie past the copied text, so it is clamped to the text length
      // before attributes are added.
      int end = Math.min(run.getEndOffset(), text.length());
      if (end > position)
        attributed.addAttributes(fontAttributes(run.getAttributes()), position, end);
      // Moves on by at least one character, so an element whose end does not pass the position
      // cannot stall the loop.
      position = Math.max(end, position + 1);
    }
    mIterator = attributed.getIterator();
  }

  private static Map<TextAttribute, Object> fontAttributes(AttributeSet set) {
    Map<TextAttribute, Object> map = new HashMap<>();
    map.put(TextAttribute.FAMILY, StyleConstants.getFontFamily(set));
    // TextAttribute.SIZE takes a Float, while the style gives an int size; the cast boxes it as a
    // Float.
    map.put(TextAttribute.SIZE, (float) StyleConstants.getFontSize(set));
    map.put(TextAttribute.WEIGHT, StyleConstants.isBold(set) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
    map.put(TextAttribute.POSTURE, StyleConstants.isItalic(set) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
    // Underline and strikethrough are put only when on; leaving them out means off.
    if (StyleConstants.isUnderline(set))
      map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    if (StyleConstants.isStrikeThrough(set))
      map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
    map.put(TextAttribute.FOREGROUND, StyleConstants.getForeground(set));
    return map;
  }

  @Override
  public int getRunStart() {
    return mIterator.getRunStart();
  }

  @Override
  public int getRunStart(Attribute attribute) {
    return mIterator.getRunStart(attribute);
  }

  @Override
  public int getRunStart(Set<? extends Attribute> attributes) {
    return mIterator.getRunStart(attributes);
  }

  @Override
  public int getRunLimit() {
    return mIterator.getRunLimit();
  }

  @Override
  public int getRunLimit(Attribute attribute) {
    return mIterator.getRunLimit(attribute);
  }

  @Override
  public int getRunLimit(Set<? extends Attribute> attributes) {
    return mIterator.getRunLimit(attributes);
  }

  @Override
  public Map<Attribute, Object> getAttributes() {
    return mIterator.getAttributes();
  }

  @Override
  public Object getAttribute(Attribute attribute) {
    return mIterator.getAttribute(attribute);
  }

  @Override
  public Set<Attribute> getAllAttributeKeys() {
    return mIterator.getAllAttributeKeys();
  }

  @Override
  public char first() {
    return mIterator.first();
  }

  @Override
  public char last() {
    return mIterator.last();
  }

  @Override
  public char current() {
    return mIterator.current();
  }

  @Override
  public char next() {
    return mIterator.next();
  }

  @Override
  public char previous() {
    return mIterator.previous();
  }

  @Override
  public char setIndex(int position) {
    return mIterator.setIndex(position);
  }

  @Override
  public int getBeginIndex() {
    return mIterator.getBeginIndex();
  }

  @Override
  public int getEndIndex() {
    return mIterator.getEndIndex();
  }

  @Override
  public int getIndex() {
    return mIterator.getIndex();
  }

  /**
   * Used only by clone, to wrap an iterator that has already been built.
   */
  private StyledDocAttributedCharacterIterator(AttributedCharacterIterator iterator) {
    mIterator = iterator;
  }

  @Override
  public Object clone() {
    return new StyledDocAttributedCharacterIterator((AttributedCharacterIterator) mIterator.clone());
  }
}
