package app.view;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import app.graph.model.Partition;

/**
 * The base of editors that work for a mouse tool: they tell listeners of changes of their
 * properties and may copy nodes and edges through a partition.
 */
public abstract class BaseEditor {
  protected final MouseTool controller;
  /**
   * Fires with this editor as source; subclasses report their property changes through it.
   */
  protected final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  /**
   * The Partition of app.graph.model, not the one in app.util.
   */
  private Partition partition;

  protected BaseEditor(MouseTool controller) {
    this.controller = controller;
  }

  /** Makes the copies of nodes and edges; null to copy their figures and shapes. */
  public Partition getPartition() {
    return partition;
  }

  public void setPartition(Partition partition) {
    this.partition = partition;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }
}
