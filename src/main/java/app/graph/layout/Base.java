package app.graph.layout;

/**
 * A layout stage: a layouter that wraps a core layouter and does its work before and after it.
 */
public interface Base extends Core {
  /**
   * The wrapped layouter, which the stage runs between its own steps.
   */
  Core getCore();

  void setCore(Core core);
}
