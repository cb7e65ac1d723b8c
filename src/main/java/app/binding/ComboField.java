/*
 * Binds a bean that holds one choice from a list of options to a Swing combo box, and keeps the
 * selected index, empty flag, enabled state, option list and renderer in step between them. Three
 * bindings listen to the bean's options, renderer and item-listener properties while holding the
 * field only weakly. A SelectionGate item listener turns selections made in the box into setValue
 * calls. setValue fires a vetoable change before it moves the index. setOptions mutes the gate
 * while it refills the box, then reselects the old value or marks the field empty.
 */
package app.binding;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.ref.WeakReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

class ComboField extends BaseField implements OptionsHolder {

    /**
     * Property name used for the events fired by setOptions.
     */
    public static final String OPTIONS_PROPERTY = "enum";
    public static final String RENDERER_PROPERTY = "renderer";

    /**
     * Wraps the current option array; getValue maps selectedIndex through it, and -1 means nothing
     * is selected.
     */
    private OptionList options;
    private int selectedIndex;
    private JComboBox comboBox;
    private SelectionGate itemListener;
    /**
     * Tracked apart from selectedIndex: marking the field empty clears the box's selection but
     * leaves selectedIndex as it was.
     */
    private boolean empty;

    /**
     * Takes the options from the bean when it is an OptionsHolder, otherwise starts with none.
     */
    public ComboField(final Bean bean, final BindingContext context) {
        super(bean);
        final Object[] options;

        if (bean instanceof OptionsHolder)
            options = ((OptionsHolder) bean).getOptions();
        else
            options = null;
        initialize(bean, context, options);
    }

    /**
     * The given options are used instead of any the bean holds.
     */
    public ComboField(final Bean bean, final BindingContext context, final Object[] options) {
        super(bean);
        initialize(bean, context, options);
    }

    /**
     * The options list, renderer and bindings are set up before the state is copied from the
     * bean. setEmpty and setValue depend on all of them.
     */
    private void initialize(final Bean bean, final BindingContext context, final Object[] options) {
        this.options = new OptionList(options);
        selectedIndex = -1;
        final RendererHolder renderer = new RendererHolder();

        // With null options the box starts with no items and OptionList wraps null.
        comboBox = (options != null) ? new JComboBox(options) : new JComboBox();
        comboBox.setRenderer(renderer);

        // The box keeps a RendererHolder as its renderer, so a later renderer change can swap the
        // delegate instead of replacing the box's renderer.
        final Object rendererValue = bean.getAttribute(ComboBean.RENDERER_PROPERTY);

        if (rendererValue instanceof ListCellRenderer)
            renderer.setDelegate((ListCellRenderer) rendererValue);
        else
            renderer.setDelegate(new DefaultRenderer(bean, context));
        // Each binding registers itself on the bean in its constructor, so no reference to it is
        // kept here.
        new OptionsListenerBinding(this);
        new RendererListenerBinding(this);
        new ItemListenerBinding(this);
        itemListener = new SelectionGate();

        // Starting from false makes setEmpty(true) take effect and clear the box's selection;
        // setEmpty(false) then changes nothing and fires nothing.
        empty = false;
        setEmpty(bean.isEmpty());
        setEnabled(bean.isEnabled());
        if (!isEmpty())
            setValue(bean.getValue());
        // The gate is attached only after the initial value is applied, so building the field does
        // not feed the bean's own value back as a selection.
        comboBox.addItemListener(itemListener);
        // An extra item listener supplied as a bean attribute is added next to the gate.
        Object itemListenerValue = bean.getAttribute(ComboBean.ITEM_LISTENER_PROPERTY);
        if (itemListenerValue instanceof ItemListener)
            comboBox.addItemListener((ItemListener) itemListenerValue);
    }

    public Object getValue() {
        return options.getOption(selectedIndex);
    }

    public void setValue(final Object newValue) {
        final Object oldValue = getValue();

        if (ObjectUtil.differs(oldValue, newValue)) {
            try {
                // On veto the box is moved back to selectedIndex, which undoes a selection that
                // reached here through the gate.
                fireVetoableChange(VALUE_PROPERTY, oldValue, newValue);
            } catch (PropertyVetoException e) {
                selectIndex(selectedIndex);
                return;
            }
            final int newIndex = options.indexOf(newValue);

            // A value missing from the options makes the field empty and fires no value change.
            if (newIndex < 0) {
                setEmpty(true);
                return;
            } else {
                setEmpty(false);
                // selectIndex runs before the event, so listeners and any re-entrant gate call
                // already see the new value through getValue.
                selectIndex(newIndex);
                fireValueChange(oldValue, newValue);
            }
        }
        // Covers an unchanged value on an empty field: with selectedIndex 2 and the field empty,
        // setValue(option at 2) skips the block above, and this block clears empty and reselects
        // index 2.
        if (isEmpty()) {
            final int newIndex = options.indexOf(newValue);

            if (newIndex > -1) {
                setEmpty(false);
                selectIndex(newIndex);
            }
        }
    }

    public Object[] getOptions() {
        return options.getOptions();
    }

    public void setOptions(final Object[] newOptions) {
        final Object oldValue = getValue();
        final Object[] oldOptions = options.getOptions();

        if (ObjectUtil.differs(oldOptions, newOptions)) {
            options.setOptions(newOptions);
            // The gate's state is saved and muted, because removeAllItems and addItem fire item
            // events that would otherwise be written back as selections.
            final boolean forwarding = itemListener.isForwarding();
            itemListener.setForwarding(false);
            comboBox.removeAllItems();
            if (newOptions != null) {
                for (int i = 0; i < newOptions.length; i++)
                    comboBox.addItem(newOptions[i]);
            }
            itemListener.setForwarding(forwarding);
            firePropertyChange(OPTIONS_PROPERTY, oldOptions, newOptions);

            // With write-through, the bean receives the new options together with the old value,
            // so it is not left with a value outside its list.
            if (isWriteThrough() && bean instanceof ComboBean && ObjectUtil.differs(newOptions, ((OptionsHolder) bean).getOptions()))
                ((ComboBean) bean).setOptionsAndValue(newOptions, oldValue);
            // Reselects the old value if it is still offered: old value B with new options [A, B]
            // selects index 1, while new options [A, C] make the field empty.
            final int newIndex = options.indexOf(oldValue);

            if (newIndex < 0)
                setEmpty(true);
            else {
                setEmpty(false);
                selectIndex(newIndex);
            }
        }
    }

    public boolean isEnabled() {
        return comboBox.isEnabled();
    }

    public void setEnabled(final boolean newValue) {
        final boolean oldValue = comboBox.isEnabled();

        // Fires only on a real change, so repeated calls with the same state send no events.
        if (oldValue != newValue) {
            comboBox.setEnabled(newValue);
            fireEnabledChange(oldValue, newValue);
        }
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(final boolean newValue) {
        if (empty != newValue) {
            final boolean oldValue = empty;

            empty = newValue;
            // The gate is muted while the selection is cleared, so the resulting deselection event
            // does not call setEmpty(false) back; the gate is always left forwarding afterwards.
            itemListener.setForwarding(false);
            if (newValue)
                comboBox.setSelectedItem(null);
            itemListener.setForwarding(true);
            fireEmptyChange(oldValue, newValue);
        }
    }

    public JComponent getComponent() {
        return comboBox;
    }

    public ListCellRenderer getRenderer() {
        return comboBox.getRenderer();
    }

    public void setRenderer(final ListCellRenderer newValue) {
        final ListCellRenderer oldValue = getRenderer();

        if (ObjectUtil.differs(oldValue, newValue)) {
            comboBox.setRenderer(newValue);
            firePropertyChange(RENDERER_PROPERTY, oldValue, newValue);
        }
    }

    /**
     * When the options differ, they are pushed to the bean together with the value, unless the
     * field is empty. The empty and enabled state are then pushed explicitly instead of through
     * the base synchronisation.
     */
    public void syncFromSource() {
        if (bean instanceof ComboBean) {
            if (ObjectUtil.differs(getOptions(), ((OptionsHolder) bean).getOptions())) {
                if (!isEmpty())
                    ((ComboBean) bean).setOptionsAndValue(getOptions(), getValue());
                else
                    ((ComboBean) bean).setOptions(getOptions());
                bean.setEmpty(isEmpty());
                bean.setEnabled(isEnabled());
            } else
                super.syncFromSource();
        } else
            super.syncFromSource();
    }

    /**
     * Pulls the bean's options only when the bean is an OptionsHolder, then runs the base
     * synchronisation.
     */
    public void syncOptionsFromSource() {
        if (bean instanceof OptionsHolder) {
            final Object[] newOptions = ((OptionsHolder) bean).getOptions();

            if (ObjectUtil.differs(getOptions(), newOptions))
                setOptions(newOptions);
        }
        super.syncOptionsFromSource();
    }

    /**
     * The bean's available options replace the current list before the base selection
     * synchronisation runs.
     */
    public void syncSelectionFromSource() {
        if (bean instanceof ComboBean) {
            final Object[] newOptions = ((ComboBean) bean).getOptions();

            if (ObjectUtil.differs(getOptions(), newOptions))
                setOptions(newOptions);
        }
        super.syncSelectionFromSource();
    }

    /**
     * selectedIndex is set before the box so that item events fired by setSelectedIndex reach the
     * gate, whose setValue then sees an equal value and changes nothing.
     */
    private void selectIndex(final int index) {
        selectedIndex = index;
        comboBox.setSelectedIndex(index);
    }

    private final static class ItemListenerBinding extends ComboField.Binding {

        public ItemListenerBinding(final ComboField source) {
            super(ComboBean.ITEM_LISTENER_PROPERTY, source);
        }

        /**
         * Moves a listener set on the bean over to the box, removing the previous one; ignored
         * unless the field reads through.
         */
        void handleChange(final ComboField source, final PropertyChangeEvent event) {
            if (source.isReadThrough()) {
                ItemListener listener = (ItemListener) event.getNewValue();
                final ItemListener oldListener = (ItemListener) event.getOldValue();
                if (oldListener != null)
                    source.comboBox.removeItemListener(oldListener);
                if (event.getNewValue() != null)
                    source.comboBox.addItemListener(listener);
            }
        }
    }

    private final static class RendererListenerBinding extends ComboField.Binding {

        public RendererListenerBinding(final ComboField source) {
            super(ComboBean.RENDERER_PROPERTY, source);
        }

        void handleChange(final ComboField source, final PropertyChangeEvent event) {
            if (source.isReadThrough()) {
                final ListCellRenderer renderer = source.getRenderer();
                final Object newValue = event.getNewValue();

                // Values that are not renderers, including null, are ignored.
                if (newValue instanceof ListCellRenderer) {
                    // While the holder is still installed only its delegate changes; otherwise the
                    // renderer is replaced and RENDERER_PROPERTY is fired.
                    if (renderer instanceof RendererHolder)
                        ((RendererHolder) renderer).setDelegate((ListCellRenderer) newValue);
                    else
                        source.setRenderer((ListCellRenderer) newValue);
                }
            }
        }
    }

    private final static class OptionsListenerBinding extends ComboField.Binding {

        public OptionsListenerBinding(final ComboField source) {
            super(ComboBean.OPTIONS_PROPERTY, source);
        }

        /**
         * The bean value is read before setOptions, because setOptions may write options and
         * value back to the bean.
         */
        void handleChange(final ComboField source, final PropertyChangeEvent event) {
            if (source.isReadThrough()) {
                final Object value = source.getSide().getValue();

                source.setOptions((Object[]) event.getNewValue());
                source.setValue(value);
            }
        }
    }

    /** Listens to a property of the bean while holding the field only weakly. */
    private abstract static class Binding implements PropertyChangeListener {

        private final String propertyName;

        private final WeakReference owner;

        Binding(final String propertyName, final ComboField source) {
            this.propertyName = propertyName;
            // The weak reference lets the field be collected even though the bean keeps this
            // listener.
            owner = new WeakReference<ComboField>(source);
            source.bean.addPropertyChangeListener(propertyName, this);
        }

        public void propertyChange(final PropertyChangeEvent event) {
            final ComboField source = (ComboField) owner.get();

            // Once the field is gone, the listener removes itself from the event source on the
            // next event, provided the source is Bindable.
            if (source == null) {
                final Object binding = event.getSource();

                if (binding instanceof Bindable)
                    ((Bindable) binding).removePropertyChangeListener(propertyName, this);
            } else
                handleChange(source, event);
        }

        abstract void handleChange(final ComboField source, final PropertyChangeEvent event);
    }

    private final class SelectionGate implements ItemListener {

        /**
         * Starts forwarding; setOptions and setEmpty switch it off while they change the box
         * themselves.
         */
        private boolean forwarding = true;

        public SelectionGate() {
        }

        public boolean isForwarding() {
            return forwarding;
        }

        public void setForwarding(final boolean newValue) {
            forwarding = newValue;
        }

        /**
         * A selection in the box clears the empty flag and becomes the new value, which may still
         * be vetoed in setValue.
         */
        public void itemStateChanged(final ItemEvent event) {
            if (forwarding) {
                setEmpty(false);
                setValue(comboBox.getSelectedItem());
            }
        }
    }
}
