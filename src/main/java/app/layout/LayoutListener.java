package app.layout;

/**
 * Is told of the steps of a run of a {@link LayoutAlgorithm}.
 */
public interface LayoutListener {
  /**
   * Each method gets the algorithm that the dispatcher was made for.
   */
  void beforeLayout(LayoutAlgorithm algorithm);

  void afterPrepare(LayoutAlgorithm algorithm);

  void afterPerform(LayoutAlgorithm algorithm);

  void afterFinish(LayoutAlgorithm algorithm);

  /** The run stopped with the given error. */
  void layoutFailed(LayoutAlgorithm algorithm, Throwable error);
}
