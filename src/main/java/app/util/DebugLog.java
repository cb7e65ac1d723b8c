package app.util;

/**
 * Writes diagnostic messages to the standard error stream. Callers decide
 * themselves whether a message is wanted.
 */
public class DebugLog {
  public static void log(Object message) {
    System.err.println(message);
  }

  /** Writes a message tagged with the class of the object it is about. */
  public static void log(Object source, String message) {
    // Tagged with the simple class name; a null source throws NullPointerException.
    System.err.println(source.getClass().getSimpleName() + ": " + message);
  }

  /** Writes a message tagged with its source and a detail level. */
  public static void log(Object source, int level, String message) {
    System.err.println(source.getClass().getSimpleName() + "[" + level + "]: " + message);
  }

  /**
   * Writes no line break, so several calls can build one line.
   */
  public static void print(Object message) {
    System.err.print(message);
  }

  public static void println(Object message) {
    System.err.println(message);
  }
}
