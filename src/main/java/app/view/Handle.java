package app.view;

import javax.swing.event.ChangeListener;

/**
 * Something in a view that takes over the mouse while it is active, such as an in-place editor
 * of a node. Listeners hear when it activates or deactivates itself.
 */
public interface Handle {
  /** Whether the handle wants the event to start with. */
  boolean accepts(WorldMouseEvent e);

  /**
   * Receives the events while the handle is active; accepts decides only whether it starts.
   */
  void handleEvent(WorldMouseEvent e);

  boolean isEnabled();

  boolean isActive();

  void activate();

  void deactivate();

  void addChangeListener(ChangeListener l);

  void removeChangeListener(ChangeListener l);
}
