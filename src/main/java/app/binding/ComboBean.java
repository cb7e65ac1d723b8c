package app.binding;

/**
 * An option whose value is one of a list of options.
 */
public class ComboBean extends Bean implements OptionsHolder {
  /** The property under which changes of the list are announced. */
  public static final String OPTIONS_PROPERTY = "enum";
  /** The attribute holding a ListCellRenderer for the options. */
  public static final String RENDERER_PROPERTY = "ComboBean.renderer";
  /** The attribute holding an ItemListener added to the combo box. */
  public static final String ITEM_LISTENER_PROPERTY = "ComboBean.itemListener";

  private Object[] options;

  public ComboBean(String name, Object[] options, Object value) {
    // A choice has no fixed type; its values may be of any class.
    super(name, null, value);
    this.options = options;
  }

  public Object[] getOptions() {
    return options;
  }

  public void setOptions(Object[] options) {
    Object[] old = this.options;
    this.options = options;
    // Arrays are compared by identity here, so a new array is announced even with the same
    // contents.
    firePropertyChange(OPTIONS_PROPERTY, old, options);
  }

  public void setOptionsAndValue(Object[] options, Object value) {
    // The list is set before the value, so listeners hearing the value find it in the new list.
    setOptions(options);
    setValue(value);
  }

  /** The position of the value in the list, or -1. */
  public int getIndex() {
    for (int i = 0; options != null && i < options.length; i++) {
      // With duplicates the first match wins; a null value matches a null entry.
      if (!ObjectUtil.differs(options[i], getValue())) {
        return i;
      }
    }
    return -1;
  }
}
