package app.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.lang.ref.WeakReference;

/**
 * The base of the editors of one option. With write-through on, every change made in the
 * editor goes to the option at once; with read-through on, every change of the option is shown
 * at once. Listeners hear the editor's changes under "value", "enabled" and "empty".
 */
abstract class BaseField implements Element2, Bindable {
  public static final String VALUE_PROPERTY = "value";
  public static final String ENABLED_PROPERTY = "enabled";
  public static final String EMPTY_PROPERTY = "empty";

  protected final Bean bean;
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private final VetoableChangeSupport vetoes = new VetoableChangeSupport(this);
  /**
   * Both flags are final and true, so write-through and read-through are always on.
   */
  private final boolean writeThrough = true;
  private final boolean readThrough = true;

  BaseField(Bean bean) {
    this.bean = bean;
    // The listener holds this field weakly, so the option does not keep the editor alive. It
    // unregisters itself on the first event after the field is gone.
    bean.addPropertyChangeListener(new SourceListener(this));
  }

  public Bean getSide() {
    return bean;
  }

  public abstract boolean isEmpty();

  public abstract void setEmpty(boolean empty);

  public boolean isWriteThrough() {
    return writeThrough;
  }

  public boolean isReadThrough() {
    return readThrough;
  }

  /** Writes the editor's value and state to the option. */
  public void syncFromSource() {
    // An empty editor leaves the option's last value as it is; only the empty flag is written.
    if (!isEmpty()) {
      bean.setValue(getValue());
    }
    bean.setEmpty(isEmpty());
    bean.setEnabled(isEnabled());
  }

  /** Takes over the list of values the option offers; options without such a list have none. */
  public void syncOptionsFromSource() {
  }

  /** Shows the option's value and state. */
  public void syncSelectionFromSource() {
    // The empty flag comes first, and the value is taken only from an option that is not empty.
    setEmpty(bean.isEmpty());
    if (!bean.isEmpty()) {
      setValue(bean.getValue());
    }
    setEnabled(bean.isEnabled());
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String property, PropertyChangeListener l) {
    changes.addPropertyChangeListener(property, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener l) {
    changes.removePropertyChangeListener(property, l);
  }

  public void addVetoableChangeListener(VetoableChangeListener l) {
    vetoes.addVetoableChangeListener(l);
  }

  protected void fireVetoableChange(String property, Object oldValue, Object newValue)
      throws PropertyVetoException {
    vetoes.fireVetoableChange(property, oldValue, newValue);
  }

  protected void firePropertyChange(String property, Object oldValue, Object newValue) {
    changes.firePropertyChange(property, oldValue, newValue);
  }

  protected void fireValueChange(Object oldValue, Object newValue) {
    firePropertyChange(VALUE_PROPERTY, oldValue, newValue);
    // Writing only on a real difference stops the echo. Without it, the option's event would be
    // shown here again through SourceListener, and that would write back once more.
    if (writeThrough && ObjectUtil.differs(bean.getValue(), newValue)) {
      bean.setValue(newValue);
    }
  }

  protected void fireEnabledChange(boolean oldValue, boolean newValue) {
    firePropertyChange(ENABLED_PROPERTY, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
  }

  protected void fireEmptyChange(boolean oldValue, boolean newValue) {
    firePropertyChange(EMPTY_PROPERTY, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
    // The same difference check as for the value keeps the empty flag from bouncing between editor
    // and option.
    if (writeThrough && bean.isEmpty() != newValue) {
      bean.setEmpty(newValue);
    }
  }

  /** Shows changes of the option in the editor, holding the editor only weakly. */
  private static final class SourceListener implements PropertyChangeListener {
    private final WeakReference owner;

    SourceListener(BaseField owner) {
      this.owner = new WeakReference(owner);
    }

    public void propertyChange(PropertyChangeEvent e) {
      BaseField field = (BaseField) owner.get();
      // The field was collected. The source is the option, because Bean's change support reports
      // it as the source.
      if (field == null) {
        ((Bean) e.getSource()).removePropertyChangeListener(this);
      } else if (field.isReadThrough()) {
        if (VALUE_PROPERTY.equals(e.getPropertyName())) {
          if (ObjectUtil.differs(field.getValue(), e.getNewValue())) {
            field.setValue(e.getNewValue());
          }
        } else if (EMPTY_PROPERTY.equals(e.getPropertyName())) {
          // The option fires the empty flag as a Boolean.
          field.setEmpty(((Boolean) e.getNewValue()).booleanValue());
        } else if (ENABLED_PROPERTY.equals(e.getPropertyName())) {
          // The state is read from the option, not from the event.
          field.setEnabled(field.bean.isEnabled());
        }
      }
    }
  }
}
