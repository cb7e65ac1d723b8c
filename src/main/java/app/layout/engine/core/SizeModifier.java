package app.layout.engine.core;

/**
 * The target of a size animation: while it runs, every node needs at least the animated share
 * of the given size as room around it.
 */
public class SizeModifier {
  /**
   * Used as a diameter: every node gets at least half of it, times the animated share, as its
   * radius.
   */
  double size;

  public void setSize(double size) {
    this.size = size;
  }
}
