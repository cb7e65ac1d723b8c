package app.view;

/**
 * Hears when the selection state or user data of a graph element changes.
 */
public interface GraphObserver {
  void onNodeChanged(UserEvent e);
}
