package app.tree.view;

/**
 * Told of the edits made to a graph hierarchy.
 */
public interface ActiveModel {
  /**
   * Receives each edit; getNode of the event gives the new parent where nodes move.
   */
  void applyEdit(EditEvent e);
}
