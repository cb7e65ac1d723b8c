package app.graph.model;

/**
 * A change that can be taken back and made again.
 */
public interface Edit {
  /**
   * Takes the change back. redo makes it again after an undo.
   */
  void undo();

  void redo();
}
