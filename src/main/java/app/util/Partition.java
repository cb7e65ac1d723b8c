package app.util;

import java.awt.Color;
import java.lang.reflect.Method;

/**
 * Turns user data values into text and back, for storing them in files:
 * strings, numbers, booleans, characters, colours and any class with a static
 * valueOf(String) method or a constructor taking a String.
 */
public class Partition {
  private static final Partition INSTANCE = new Partition();

  public static Partition instance() {
    return INSTANCE;
  }

  /** The text form of the value, read back by parse with the same class. */
  public String serialize(Object value, Class type) {
    // A colour is written as its ARGB int, which parse reads back with alpha kept.
    if (value instanceof Color) return Integer.toString(((Color) value).getRGB());
    return String.valueOf(value);
  }

  /** The value of the given class that the text stands for. */
  public Object parse(String text, Class type) throws Exception {
    if (type == String.class) return text;
    // Only the first character is kept; an empty text throws.
    if (type == Character.class) return text.charAt(0);
    if (type == Color.class) return new Color(Integer.parseInt(text), true);
    try {
      // getMethod finds only public methods; a valueOf that is not static falls through to the
      // String constructor.
      Method valueOf = type.getMethod("valueOf", String.class);
      if (java.lang.reflect.Modifier.isStatic(valueOf.getModifiers())) return valueOf.invoke(null, text);
    } catch (NoSuchMethodException e) {
      // fall back to a constructor
    }
    // Throws NoSuchMethodException when the class has neither a static valueOf nor this
    // constructor.
    return type.getConstructor(String.class).newInstance(text);
  }
}
