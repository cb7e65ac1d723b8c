/*
 * Holds a bean's value with no Swing component. Each new value is checked against the bean's
 * declared type, and accepted changes go out as vetoable and plain change events. The value,
 * enabled and empty flags are seeded from the bean, and the value stays null when the bean is
 * empty. create picks an option-list subclass for ComboBean beans. That subclass keeps its own
 * copy of the options, listens weakly to the bean's options property, and reports itself empty
 * whenever the current value is not among the options.
 */
package app.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;

import app.convert.Converter;
import app.convert.Partition;

class ValueEditor extends BaseField
                    implements Mapper {

    private Object value;
    private boolean enabled;
    private boolean blank;

    private final Converter converter;


    ValueEditor(Bean bean) {
        super(bean);

        this.converter = Partition.getConverter();

        if ( !bean.isEmpty() ) {
            this.value = bean.getValue();
        }
        this.enabled = bean.isEnabled();
        this.blank = bean.isEmpty();
    }

    public Object getValue() {
        return value;
    }


    /**
     * A String that does not fit the type is parsed into the bean's type, and a failed parse is
     * dropped silently. Any other non-null value of the wrong type throws, while null always
     * passes. A veto returns before setEmpty. Every accepted call clears the empty flag, even when
     * the value is unchanged.
     */
    public void setValue(Object value) {
        if ( value instanceof String && !isAssignable(value.getClass()) ) {
            try {
                value = converter.parse((String)value, bean.getType());
            } catch (Exception x) {
                return;
            }
        } else if ( value != null && !isAssignable(value.getClass()) ) {
            throw new IllegalArgumentException("argument type mismatch");
        }

        Object oldValue = this.value;
        if ( ObjectUtil.differs(oldValue, value) ) {
            try {
                fireVetoableChange(VALUE_PROPERTY, oldValue, value);
            } catch (PropertyVetoException vx) {
                return;
            }

            this.value = value;

            fireValueChange(oldValue, this.value);
        }
        setEmpty(false);
    }

    public boolean isEnabledValue() {
        return isEnabled();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean state) {
        boolean oldEnabled = enabled;

        if ( oldEnabled != state ) {
            enabled = state;

            fireEnabledChange(oldEnabled, state);
        }
    }

    public boolean isEmpty() {
        return blank;
    }

    public void setEmpty(boolean state) {
        boolean oldBlank = blank;

        if ( oldBlank != state ) {
            blank = state;

            fireEmptyChange(oldBlank, state);
        }
    }

    /**
     * Has no visual component; callers must not ask for one.
     */
    public JComponent getComponent() {
        throw new UnsupportedOperationException();
    }

    public boolean isCompound() {
        return false;
    }

    public boolean isLeaf() {
        return true;
    }

    public String getName() {
        return bean.getName();
    }

    public Object getProperty(String key) {
        return bean.getAttribute(key);
    }

    boolean isAssignable(Class valueType) {
        Class typeClass = bean.getType();
        // Without a declared type any value is accepted
        if ( typeClass == null ) return true;

        // Use the wrapper classes of primitives for the assignability comparison
        if ( typeClass.isPrimitive() ) {
            if ( boolean.class.equals(typeClass) ) {
                 typeClass = booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass;
            } else if ( int.class.equals(typeClass) ) {
                 typeClass = integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass;
            } else if ( double.class.equals(typeClass) ) {
                 typeClass = doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass;
            } else if ( byte.class.equals(typeClass) ) {
                 typeClass = byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass;
            } else if ( short.class.equals(typeClass) ) {
                 typeClass = shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass;
            } else if ( long.class.equals(typeClass) ) {
                 typeClass = longClass == null ? (longClass = classForName("java.lang.Long")) : longClass;
            } else if ( float.class.equals(typeClass) ) {
                 typeClass = floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass;
            }
        }

        return typeClass.isAssignableFrom(valueType);
    }

    /**
     * ComboBean beans get the option-list subclass; every other bean gets a plain ValueEditor.
     */
    static ValueEditor create(Bean bean) {
        ValueEditor editor;
        if ( bean instanceof ComboBean ) {
            editor = new EnumValueEditor((ComboBean)bean);
        } else {
            editor = new ValueEditor(bean);
        }
        return editor;
    }

    static Class booleanClass, integerClass, doubleClass, byteClass, shortClass,
                 longClass, floatClass;

    /**
     * Turns the checked exception into NoClassDefFoundError, so the Class caches above can be
     * filled inside expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static final class EnumValueEditor
                            extends ValueEditor
                            implements OptionsHolder {

        public static final String ENUM_PROPERTY = "enum";

        private OptionList values;

        EnumValueEditor(ComboBean bean) {
            super(bean);
            this.values = new OptionList(bean.getOptions());
            new WeakEnumListener(this);
        }

        /**
         * Reports empty whenever values.indexOf gives a negative index for the current value,
         * whatever the caller asks.
         */
        public void setEmpty(boolean blank) {
            super.setEmpty(blank || values.indexOf(getValue()) < 0);
        }

        public void syncFromSource() {
            // When the options differ from the bean's, it pushes options and value to the bean
            // together, then the empty and enabled flags, instead of running the base sync.
            if ( ObjectUtil.differs(getOptions(), ((OptionsHolder)bean).getOptions()) ) {
                ((ComboBean)bean).setOptionsAndValue(getOptions(), getValue());
                bean.setEmpty(isEmpty());
                bean.setEnabled(isEnabled());
            } else {
                super.syncFromSource();
            }
        }

        public void syncOptionsFromSource() {
            // Takes the bean's options when they differ, before the base class step runs.
            Object[] newValues = ((OptionsHolder)bean).getOptions();
            if ( ObjectUtil.differs(getOptions(), newValues) ) {
                setOptions(newValues);
            }
            super.syncOptionsFromSource();
        }

        public void syncSelectionFromSource() {
            Object[] newValues = ((ComboBean)bean).getOptions();
            if ( ObjectUtil.differs(getOptions(), newValues) ) {
                setOptions(newValues);
            }
            super.syncSelectionFromSource();
        }

        public Object[] getOptions() {
            return values.getOptions();
        }

        /**
         * Does nothing when the options are unchanged. Otherwise it fires the enum change, writes
         * through to the bean only when write-through is on and the bean's options differ, then
         * recomputes empty from the value held before the change. That value is kept even if it is
         * no longer an option.
         */
        public void setOptions(Object[] values) {
            Object oldValue = getValue();
            Object[] oldValues = this.values.getOptions();
            if ( ObjectUtil.differs(oldValues, values) ) {
                this.values.setOptions(values);
                firePropertyChange(ENUM_PROPERTY, oldValues, values);

                // Pass the new values on to the bean while listening,
                // unless the bean already holds them
                if ( isWriteThrough() &&
                     ObjectUtil.differs(values, ((OptionsHolder)bean).getOptions())) {
                    ((ComboBean)bean).setOptionsAndValue(values, oldValue);
                }
                setEmpty(this.values.indexOf(oldValue) < 0);
            }
        }

        /**
         * Every type is accepted, so setValue never parses a String and never rejects a value by
         * type.
         */
        boolean isAssignable(Class valueType) {
            return true;
        }

        /**
         * Holds the editor only through a WeakReference, so the bean's listener list does not keep
         * it alive. After the editor is collected, the next options event removes this listener
         * from its source, provided that source is Bindable.
         */
        private static final class WeakEnumListener
                            implements PropertyChangeListener {

            private static final String PROPERTY = ComboBean.OPTIONS_PROPERTY;
            private final WeakReference editorRef;

            WeakEnumListener(EnumValueEditor editor) {
                super();
                this.editorRef = new WeakReference(editor);

                editor.bean.addPropertyChangeListener(PROPERTY, this);
            }

            public void propertyChange(PropertyChangeEvent e) {
                EnumValueEditor editor = (EnumValueEditor)editorRef.get();
                if ( editor == null ) {
                    Object source = e.getSource();
                    if ( source instanceof Bindable ) {
                        ((Bindable)source).removePropertyChangeListener(PROPERTY, this);
                    }
                } else {
                    refresh(editor, e);
                }
            }

            /**
             * Acts only when read-through is on. It reads the bean's value first, installs the new
             * options, then reapplies that value. The setEmpty(false) inside setValue then goes
             * through the subclass override, which marks the editor empty if the value is not an
             * option.
             */
            private void refresh(EnumValueEditor editor,
                                PropertyChangeEvent e) {
                if ( editor.isReadThrough() ) {
                    Object oldValue = editor.bean.getValue();
                    editor.setOptions((Object[])e.getNewValue());
                    editor.setValue(oldValue);
                }
            }
        }

    }
}
