package com.lorrerel;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.Random;

public class StringUtils {
  /** A text that redact can walk and rewrite a character at a time (styled text, for example). */
  public interface RedactIterator {
    boolean hasMoreCharacters();

    Character nextCharacter();

    void replaceCharacter(Character character);

    String getText();
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** The texts of the objects joined by the separator; with includeEmpty false, nulls and empty texts are left out. */
  public static String joinObjects(String separator, boolean includeEmpty, Object... objects) {
    StringBuilder b = new StringBuilder();
    for (Object o : objects) {
      String s = o == null ? "" : o.toString();
      if (includeEmpty || !s.isEmpty()) {
        if (b.length() > 0) {
          b.append(separator);
        }
        b.append(s);
      }
    }
    return b.toString();
  }

  /** A, B, … Z, AA, AB, … for 0, 1, … 25, 26, 27, … */
  public static String letterCodeFromUnsignedInt(int n) {
    StringBuilder b = new StringBuilder();
    // The int is read as unsigned through a long, so a negative n gives a long code rather than
    // failing, and i cannot overflow. The +1 and the (i - 1) make the counting bijective base 26.
    // For example, 27 gives i = 28, which yields 'B'; then i = 1, which yields 'A', so the result
    // is "AB".
    for (long i = (n & 0xffffffffL) + 1; i > 0; i = (i - 1) / 26) {
      b.insert(0, (char) ('A' + (i - 1) % 26));
    }
    return b.toString();
  }

  /** The text with line breaks put between words so that no line is longer than width characters (where a word allows). */
  public static String wrap(String text, int width) {
    StringBuilder b = new StringBuilder();
    // The limit -1 keeps trailing empty lines, so "a\n" comes back with its final break.
    for (String line : text.split("\n", -1)) {
      if (b.length() > 0) {
        b.append('\n');
      }
      int lineLength = 0;
      for (String word : line.split(" ")) {
        // The first word of a line is never preceded by a break, so a word longer than width stays
        // whole on a line of its own.
        if (lineLength > 0 && lineLength + 1 + word.length() > width) {
          b.append('\n');
          lineLength = 0;
        } else if (lineLength > 0) {
          b.append(' ');
          lineLength++;
        }
        b.append(word);
        lineLength += word.length();
      }
    }
    return b.toString();
  }

  /** The text as HTML for a label that wraps its lines at width pixels. */
  public static String wrapWithHTML(String text, int width) {
    return "<html><div style=\"width:" + width + "px\">" + text + "</div></html>";
  }

  /** The text, shortened with an ellipsis where it would be wider than maxWidth in the font. */
  public static String truncateWithEllipsis(String text, Font font, FontRenderContext frc, int maxWidth) {
    // A null text is returned unchanged without measuring.
    if (text == null || font.getStringBounds(text, frc).getWidth() <= maxWidth) {
      return text;
    }
    // This measures ever shorter prefixes, one character at a time, so a long text costs one
    // measurement per character removed. At least one character is always kept before the bare
    // ellipsis is used.
    for (int n = text.length() - 1; n > 0; n--) {
      String s = text.substring(0, n) + "\u2026";
      if (font.getStringBounds(s, frc).getWidth() <= maxWidth) {
        return s;
      }
    }
    return "\u2026";
  }

  private static final Random sRandom = new Random();

  /** A random character of the same kind: letters keep their case, digits stay digits (only when digitsToo). */
  private static char redact(char c, boolean digitsToo) {
    if (Character.isUpperCase(c)) {
      return (char) ('A' + sRandom.nextInt(26));
    } else if (Character.isLowerCase(c)) {
      return (char) ('a' + sRandom.nextInt(26));
    } else if (digitsToo && Character.isDigit(c)) {
      return (char) ('0' + sRandom.nextInt(10));
    }
    return c;
  }

  /** The text with every letter (and with digitsToo, every digit) replaced by a random one, so its shape stays but not its content. */
  public static String redact(String text, boolean digitsToo) {
    StringBuilder b = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      b.append(redact(c, digitsToo));
    }
    return b.toString();
  }

  public static String redact(RedactIterator iterator, boolean digitsToo) {
    while (iterator.hasMoreCharacters()) {
      char c = iterator.nextCharacter();
      char r = redact(c, digitsToo);
      // Only characters that change are written back, so the iterator's other characters and their
      // styling stay as they were.
      if (r != c) {
        iterator.replaceCharacter(r);
      }
    }
    return iterator.getText();
  }
}
