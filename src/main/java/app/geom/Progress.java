package app.geom;

/**
 * Something that follows the progress of an animation, from 0 to 1.
 */
public interface Progress {
  /**
   * Takes values from 0 at the start to 1 at the end.
   */
  void setProgress(double progress);
}
