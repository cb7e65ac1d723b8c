package app.binding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * An option: a named, typed value that may be disabled or left empty, with attributes that tell
 * editors how to show it. Changes of the value, the state and the attributes are announced to
 * listeners under the names "value", "enabled", "empty" and the attribute key.
 */
public class Bean implements Bindable {
  /** The attribute that holds the groups (KeyFilters) the option belongs to. */
  public static final String GROUPS = "OptionItem.groups";
  /** The attribute that holds the prefix of the option's text keys. */
  public static final String PREFIX_KEY = "OptionItem.i18nPrefix";
  /** The attribute that holds the option's description. */
  public static final String DESCRIPTION = "OptionItem.description";
  /** The attribute that holds the option's label; Boolean.FALSE shows no label. */
  public static final String LABEL = "OptionItem.label";

  private final String name;
  private final Class type;
  private Object value;
  private boolean enabled = true;
  private boolean empty;
  private final Map attributes = new HashMap();
  private final PropertyChangeSupport support = new PropertyChangeSupport(this);

  /**
   * The value is not checked against the type, and the type may be null, as in ComboBean.
   */
  public Bean(String name, Class type, Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Class getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    Object old = this.value;
    this.value = value;
    // PropertyChangeSupport sends nothing when the old and new values are equal and not null.
    support.firePropertyChange("value", old, value);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    boolean old = this.enabled;
    this.enabled = enabled;
    // The flag is boxed, so an unchanged flag sends no event.
    support.firePropertyChange("enabled", old, enabled);
  }

  public boolean isEmpty() {
    return empty;
  }

  public void setEmpty(boolean empty) {
    boolean old = this.empty;
    this.empty = empty;
    support.firePropertyChange("empty", old, empty);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  public void setAttribute(String key, Object value) {
    // Attributes are announced under their own key. A key equal to "value", "enabled" or "empty"
    // would be taken by editors for those changes.
    Object old = attributes.put(key, value);
    support.firePropertyChange(key, old, value);
  }

  public String getDescription() {
    // A description that is not a String throws ClassCastException.
    return (String) getAttribute(DESCRIPTION);
  }

  public boolean hasLabel() {
    // Only Boolean.FALSE hides the label; a missing attribute shows it.
    return !Boolean.FALSE.equals(getAttribute(LABEL));
  }

  /** The label text: the LABEL attribute if it is a String, else the name. */
  public String getLabel() {
    Object label = getAttribute(LABEL);
    return label instanceof String ? (String) label : name;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    support.addPropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String property, PropertyChangeListener l) {
    support.addPropertyChangeListener(property, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    support.removePropertyChangeListener(l);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener l) {
    support.removePropertyChangeListener(property, l);
  }

  protected void firePropertyChange(String property, Object old, Object value) {
    support.firePropertyChange(property, old, value);
  }
}
