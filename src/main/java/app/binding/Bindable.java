/*
 * Lets listeners watch every property or only one named property; Bean and BaseField pass these
 * calls to a PropertyChangeSupport.
 */
package app.binding;

import java.beans.PropertyChangeListener;

/**
 * Something whose properties can be watched.
 */
public interface Bindable {
  void addPropertyChangeListener(PropertyChangeListener l);

  void addPropertyChangeListener(String property, PropertyChangeListener l);

  void removePropertyChangeListener(PropertyChangeListener l);

  void removePropertyChangeListener(String property, PropertyChangeListener l);
}
