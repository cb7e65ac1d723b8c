package app.binding;

import javax.swing.JComponent;

/**
 * An editor of options: a single field or a panel of them.
 */
public interface Node2 {
  /** The component that shows the editor. */
  JComponent getComponent();

  /** Hears editors being added to or removed from a model. */
  interface Listener {
    /**
     * Called after the editor is in the model's list of nodes.
     */
    void added(Event event);

    void removed(Event event);
  }

  /** An editor was added to or removed from a model. */
  class Event {
    /**
     * The event carries only the editor, not the model.
     */
    private final Node2 node;

    public Event(Node2 node) {
      this.node = node;
    }

    public Node2 getNode() {
      return node;
    }
  }
}
