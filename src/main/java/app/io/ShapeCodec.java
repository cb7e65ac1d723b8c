package app.io;

/**
 * Turns the class names of stored shapes into the names written to a stream and back.
 * Names are stored as they are.
 */
public final class ShapeCodec {
  private ShapeCodec() {
  }

  /**
   * Returns the name unchanged; decodeClassName must stay its inverse.
   */
  public static String encodeClassName(String name) {
    return name;
  }

  public static String decodeClassName(String name) {
    return name;
  }
}
