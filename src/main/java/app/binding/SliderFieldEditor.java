/*
 * Edits a bounded integer or decimal value with a slider paired with a text field, and keeps both
 * views and the stored value in step. Each constructor picks a SliderModel subclass, creates both
 * listeners switched off, and builds and seeds the components from the bean in initComponents;
 * only then does it switch the listeners on. Slider moves and text commits (a bare Enter, or a
 * permanent focus loss) go through SliderModel.update, which redraws the other view and calls
 * setValue. setValue fires a vetoable change first and redraws both views from the old value if
 * the change is vetoed. A code write to a view turns that view's listener off around the write, so
 * the write does not loop back into update.
 */
package app.binding;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.convert.Converter;

class SliderFieldEditor extends BaseField {

    /**
     * Label font size is 80% of the theme's label font size, rounded to a whole number once at
     * class load; for example 12 becomes 9.6, then 10.
     */
    private static final float labelFontSize = (float)Math.rint(0.80*Theme.getFontSize("Label.font"));

    /**
     * These codes tell SliderModel.update where a new value came from. That decides which view it
     * redraws and whether it commits through setValue.
     */
    private static final byte UPDATE_FROM_SLIDER = 0;
    private static final byte UPDATE_FROM_TEXT   = 1;
    private static final byte UPDATE_ALL         = 2;

    private final SliderModel model;

    // views
    private final JPanel panel;
    private final JSlider slider;
    private final JTextField textField;

    // behaviors
    private final TextInputListener textListener;
    private final SliderChangeListener sliderListener;

    private final BindingContext translator;
    private final Map overrides;

    // state
    private boolean blank;
    /**
     * Last accepted value, seeded from the bean in initComponents and replaced only by setValue.
     * While the slider is being dragged it can differ from what the views show.
     */
    private Number value;

    /**
     * Cache of Class objects passed as the target type to Converter format and parse calls. Each
     * is looked up through classForName on first use and reused after that.
     */
    static Class numberClass, integerClass, doubleClass;

    public static Element2 create(IntRangeBean bean, Map overrides, BindingContext translator) {
        return new SliderFieldEditor(bean, overrides, translator);
    }

    public static Element2 create(DecimalRangeBean bean, Map overrides, BindingContext translator) {
        return new SliderFieldEditor(bean, overrides, translator);
    }

    private SliderFieldEditor(IntRangeBean bean, Map overrides, BindingContext translator) {
        super(bean);

        this.translator = translator;
        this.model = new IntSliderModel(bean);
        this.panel = new JPanel(new GridBagLayout());
        this.textField = new JTextField(4);
        this.slider = new JSlider();
        this.overrides = overrides;

        textListener = !selectsTextOnFocus() ? new TextInputListener()
                                             : new SelectOnFocusListener();
        // Both listeners start inactive, so the text and slider writes made by initComponents are
        // not taken as user input and fed back through update.
        textListener.setActive(false);
        sliderListener = new SliderChangeListener();
        sliderListener.setActive(false);

        initComponents();

        textListener.setActive(true);
        sliderListener.setActive(true);
    }

    /**
     * Same sequence as the integer constructor, but the model maps decimals onto the integer
     * slider with a power-of-ten scale.
     */
    private SliderFieldEditor(DecimalRangeBean bean, Map overrides, BindingContext translator) {
        super(bean);

        this.translator = translator;
        this.model = new DoubleSliderModel(bean);
        this.panel = new JPanel(new GridBagLayout());
        this.textField = new JTextField(4);
        this.slider = new JSlider();
        this.overrides = overrides;

        textListener = !selectsTextOnFocus() ? new TextInputListener()
                                             : new SelectOnFocusListener();
        textListener.setActive(false);
        sliderListener = new SliderChangeListener();
        sliderListener.setActive(false);

        initComponents();

        textListener.setActive(true);
        sliderListener.setActive(true);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Only a value that differs from the current one goes further. A veto leaves value unchanged
     * and resets both views to the old value, which undoes the drag or typed text that produced
     * the rejected value. Otherwise the value is stored and both views are redrawn before the
     * change event fires, so listeners see the updated views.
     */
    public void setValue(Object value) {
        Number oldValue = this.value;
        if ( ObjectUtil.differs(oldValue, value) ) {
            try {
                fireVetoableChange(VALUE_PROPERTY, oldValue, value);
            } catch (PropertyVetoException vx) {
                model.update(oldValue, UPDATE_ALL); // undo slider changes
                return;
            }

            this.value = (Number)value;
            model.update(this.value, UPDATE_ALL);

            fireValueChange(oldValue, this.value);
        }
    }

    public boolean isEnabled() {
        return panel.isEnabled();
    }

    /**
     * As well as the panel, slider and text field, each JComponent in the slider's label table is
     * recoloured with the theme's enabled or disabled label colour. Entries that are not
     * JComponents are left alone.
     */
    public void setEnabled(boolean enabled) {
        boolean oldValue = isEnabled();
        if ( oldValue != enabled) {
            panel.setEnabled(enabled);
            slider.setEnabled(enabled);
            Color color = Theme.getColor(enabled ? "Label.foreground" :
                                                   "Label.disabledForeground");
            Dictionary labelMap = slider.getLabelTable();
            if ( labelMap != null ) {
                Enumeration keys = labelMap.keys();
                while ( keys.hasMoreElements() ) {
                    Object label = labelMap.get(keys.nextElement());
                    if ( label instanceof JComponent ) {
                        ((JComponent)label).setForeground(color);
                    }
                }
            }

            textField.setEnabled(enabled);

            fireEnabledChange(oldValue, enabled);
        }
    }

    public boolean isEmpty() {
        return blank;
    }

    /**
     * Going blank clears the text and shows the theme's blank background, but leaves the slider
     * where it is. Leaving blank restores the normal or inactive background according to
     * isEnabled, but does not refill the text. Callers such as update write the text themselves.
     */
    public void setEmpty(boolean blank) {
        boolean oldValue = isEmpty();
        if ( oldValue != blank ) {
            this.blank = blank;

            if ( this.blank ) {
                textField.setBackground(Theme.getBlankBackground());
                textField.setText("");
            } else {
                Color color = isEnabled() ? Theme.getColor("TextField.background")
                                          : Theme.getColor("TextField.inactiveBackground");
                textField.setBackground(color);
            }

            fireEmptyChange(oldValue, blank);
        }
    }

    public JComponent getComponent() {
        return panel;
    }

    private boolean selectsTextOnFocus() {
        boolean _return;
        // When overrides is given it replaces the bean's attributes for this setting. A map
        // without the key gives false even if the bean's attribute is true.
        if ( overrides != null ) {
            _return = Boolean.TRUE.equals(overrides.get("ItemEditor.selectTextOnFocusGained"));
        } else {
            _return = Boolean.TRUE.equals(bean.getAttribute("ItemEditor.selectTextOnFocusGained"));
        }
        return _return;
    }

    private void initComponents() {
        textField.addFocusListener(textListener);
        textField.addKeyListener(textListener);
        textField.addMouseListener(textListener);
        slider.setPaintLabels(true);
        // A tick spacing of 1 with snapping keeps the slider on whole units. For a decimal bean
        // one unit is 1/scale of the value, for example 0.01 with two decimals.
        slider.setMinorTickSpacing(1);
        slider.setSnapToTicks(true);
        slider.addChangeListener(sliderListener);

        GridBagConstraints gridB = new GridBagConstraints();
        gridB.gridx = 0;
        gridB.gridy = 0;
        gridB.fill = GridBagConstraints.HORIZONTAL;
        gridB.weightx = 0.5;
        panel.add(slider, gridB);

        gridB = new GridBagConstraints();
        // The text field has no gridx, so it goes after the slider in the same row, 10 pixels to
        // its right. Both cells have weight 0.5, so spare width is split evenly.
        gridB.insets.left = 10;
        gridB.gridy = 0;
        gridB.fill = GridBagConstraints.HORIZONTAL;
        gridB.weightx = 0.5;
        panel.add(textField, gridB);

        // The value is read before initSlider so that both views open on the bean's current value.
        // setEmpty and setEnabled come after, and their early-return checks work against the
        // already built components.
        this.value = (Number)bean.getValue();
        model.initSlider(this.value);

        setEmpty(bean.isEmpty());
        setEnabled(bean.isEnabled());

        sizeComponents();
    }

    private void sizeComponents() {
        Dimension size = textField.getPreferredSize();
        // The text field is capped at 500 pixels wide and the slider asks for 100 pixels. Each
        // keeps the height from its own preferred size.
        size.width = 500;
        textField.setMaximumSize(size);
        size = slider.getPreferredSize();
        size.width = 100;
        slider.setPreferredSize(size);
    }

    /**
     * Returns null when the bean has no locale attribute; the value is cast to Locale without a
     * check.
     */
    private static Locale getLocale(Bean bean) {
        return (Locale)bean.getAttribute(DecimalRangeBean.LOCALE_KEY);
    }

    /**
     * Puts "prefix.name." or "name." in front of the key and looks the result up through
     * translator. For example, prefix "form", name "speed" and key "min" give "form.speed.min".
     * With no prefix and an empty name, only the key is looked up. With a prefix and an empty
     * name, no second dot is added: "form.min". Without a translator the bare key is returned.
     */
    private String localize(String key) {
        StringBuffer qualifiedKey = new StringBuffer(100);
        String prefix = (String)bean.getAttribute(Bean.PREFIX_KEY);
        if ( prefix == null || prefix.length() == 0 ) {
            qualifiedKey.append(bean.getName());
            if ( qualifiedKey.length() > 0 ) {
                qualifiedKey.append('.');
            }
        } else {
            qualifiedKey.append(prefix).append('.');
            qualifiedKey.append(bean.getName());
            if ( qualifiedKey.charAt(qualifiedKey.length() - 1) != '.' ) {
                qualifiedKey.append('.');
            }
        }
        if ( translator != null ) {
            qualifiedKey.append(key);
            return translator.getString(qualifiedKey.toString());
        }
        // Use the name as provided if translation impossible
        return key;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy Class caches
     * can be filled inside plain expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * On/off switch that both listeners extend. Handlers do nothing while it is off, so code can
     * write to a view without that view's listener reacting.
     */
    private static class EventGate {

        private boolean active = true;

        public EventGate() {
            super();
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    private final class SliderChangeListener extends EventGate
                            implements ChangeListener{
        /**
         * A slider change becomes an update from the slider. The text follows at once, but the
         * value is committed only once dragging stops.
         */
        public void stateChanged(ChangeEvent e) {
            if ( isActive() ) {
                model.update(model.readSlider(), UPDATE_FROM_SLIDER);
            }
        }
    }

    /**
     * Selects all text when focus arrives without a preceding mouse press, so a click can still
     * place the caret. The flag is cleared on every focus gain, so it affects only that one focus
     * event.
     */
    private class SelectOnFocusListener extends TextInputListener {

        private boolean mouseDown = false;

        public SelectOnFocusListener() {
            super();
        }

        public void focusGained(FocusEvent e) {
            if ( !mouseDown) textField.selectAll();
            mouseDown = false;
        }

        public void mousePressed(MouseEvent e) {
            mouseDown = true;
        }
    }

    private class TextInputListener extends EventGate
                            implements FocusListener, KeyListener, MouseListener {

        public void focusLost(FocusEvent e) {
            // Temporary focus loss, such as switching windows, does not commit. A blank field left
            // without text is not committed on focus loss, so it stays blank.
            if ( isActive() && !(isEmpty() && textField.getText().length() == 0)) {
                // Alert the model that user has typed some input
                if ( !e.isTemporary() ) {
                    // readText parses the text and writes it back formatted, or reverts it to the
                    // slider's value if parsing fails. The caret is then moved to the start.
                    model.update(model.readText(), UPDATE_FROM_TEXT);
                    textField.setCaretPosition(0);
                }
            }
        }

        public void focusGained(FocusEvent e) {}

        public void keyPressed(KeyEvent e) {
            if ( isActive() ) {
                // Only a bare Enter commits. With any modifier held, the key is ignored here.
                if ( KeyEvent.VK_ENTER == e.getKeyCode() &&
                     0 == e.getModifiers() ) {
                       model.update(model.readText(), UPDATE_FROM_TEXT);
                }
            }
        }

        public void keyReleased(KeyEvent e) {}
        public void keyTyped(KeyEvent e) {}
        public void mouseClicked(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
    }

    /**
     * Routes values between the views and the committed value. Subclasses supply the converter and
     * the mapping between numbers and slider positions.
     */
    private abstract class SliderModel  {

        /**
         * UPDATE_ALL only redraws and never calls setValue, so setValue can use it without
         * recursing. A text update moves the slider silently through showValue before committing.
         */
        void update(Number newValue, byte from) {
            switch (from) {
            case UPDATE_FROM_SLIDER:
                refreshText(newValue);
                // Only fire update when slider finished adjusting
                if ( !slider.getValueIsAdjusting() ) {
                    setValue(newValue);
                    setEmpty(false);
                }
                break;
            case UPDATE_FROM_TEXT:
                showValue(newValue);
                setValue(newValue);
                setEmpty(false);
                break;
            case UPDATE_ALL:
            default:
                showValue(newValue);
                refreshText(newValue);
                break;
            }
        }

        void refreshText(Number value) {
            // The text listener is off during the write. A null from the converter leaves the
            // field empty.
            textListener.setActive(false);
            String valueText = getFormat().format(value,
                                                numberClass == null ? (numberClass = classForName("java.lang.Number")) : numberClass);
            textField.setText(valueText != null ? valueText : "");
            textListener.setActive(true);
        }

        abstract Converter getFormat();
        abstract void initSlider(Number value);
        abstract void showValue(Number value);
        abstract Number readSlider();
        abstract Number readText();
    }

    /**
     * Slider units equal the value itself. The bean must hold its min and max attributes as
     * Numbers, or the constructor fails.
     */
    private final class IntSliderModel extends SliderModel {

        final int min, max;
        final Converter format;

        public IntSliderModel(IntRangeBean bean) {
            super();

            Number min = (Number)bean.getAttribute(IntRangeBean.MIN_KEY);
            Number max = (Number)bean.getAttribute(IntRangeBean.MAX_KEY);

            this.min = min.intValue();
            this.max = max.intValue();

            format = new IntegerFormat(this.min, this.max);
        }

        public IntSliderModel(int min, int max) {
            super();

            this.min = min;
            this.max = max;

            format = new IntegerFormat(this.min, this.max);
        }

        Converter getFormat() {
            return format;
        }

        void showValue(Number value) {
            sliderListener.setActive(false);
            slider.setValue(value.intValue());
            sliderListener.setActive(true);
        }

        Number readSlider() {
            return new Integer(slider.getValue());
        }

        /**
         * Parses with the IntegerFormat built from min and max. On success the text is rewritten
         * in formatted form. On NumberFormatException the text is rewritten from the slider's
         * current position, and that position is returned, so the commit leaves the value where
         * the slider already was.
         */
        Number readText() {
            int oldValue = slider.getValue();
            Integer newValue;
            try {
                newValue = (Integer)format.parse(textField.getText(),
                                                integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass);
                textField.setText(format.format(newValue,
                                             integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass));
            } catch (NumberFormatException nfx) {
                // Revert text to last known good value
                newValue = new Integer(oldValue);
                textField.setText(format.format(newValue,
                                              integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass));
            }
            return newValue;
        }

        /**
         * Replaces the text field's document with a LabelPainter, turning its select-text flag on
         * when the bean asks. It then builds end labels keyed at min and max, sets the slider
         * range, and shows the starting value in both views.
         */
        void initSlider(Number value) {
            LabelPainter labelPainter = new LabelPainter();
            if ( Boolean.TRUE.equals(bean.getAttribute(IntRangeBean.SELECT_TEXT_KEY)) ) {
                labelPainter.setSelectText(true);
            }
            textField.setDocument(labelPainter);

            // Begin creating the labels for the slider's ends
            JLabel minLabel = new JLabel(minLabel(), SwingConstants.RIGHT);
            minLabel.setFont(minLabel.getFont().deriveFont(labelFontSize));
            minLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            JLabel maxLabel = new JLabel(maxLabel(), SwingConstants.LEFT);
            maxLabel.setHorizontalAlignment(SwingConstants.LEFT);
            maxLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            // The max label copies the already reduced font of the min label, so both ends match.
            maxLabel.setFont(minLabel.getFont());
            Hashtable labelTable = new Hashtable(5);
            labelTable.put(new Integer(min), minLabel);
            labelTable.put(new Integer(max), maxLabel);
            // End labels
            slider.setMinimum(min);
            slider.setMaximum(max);
            slider.setLabelTable(labelTable);

            showValue(value);
            refreshText(value);
        }

        /**
         * A label key in overrides comes first, then a String attribute on the bean; either key
         * goes through localize. Otherwise the formatted minimum is shown, for example "0" for a
         * 0..100 range. maxLabel follows the same order.
         */
        private String minLabel() {
            if ( overrides != null && overrides.containsKey(SliderKeys.MIN_LABEL_KEY) ) {
                String key = (String)overrides.get(SliderKeys.MIN_LABEL_KEY);
                return localize(key);
            } else if ( bean.getAttribute(SliderKeys.MIN_LABEL_KEY) instanceof String ) {
                String key = (String)bean.getAttribute(SliderKeys.MIN_LABEL_KEY);
                return localize(key);
            }
            return format.format(new Integer(min),
                               integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass).toString();
        }

        private String maxLabel() {
            if ( overrides != null && overrides.containsKey(SliderKeys.MAX_LABEL_KEY) ) {
                String key = (String)overrides.get(SliderKeys.MAX_LABEL_KEY);
                 return localize(key);
            } else if ( bean.getAttribute(SliderKeys.MAX_LABEL_KEY) instanceof String ) {
                String key = (String)bean.getAttribute(SliderKeys.MAX_LABEL_KEY);
                return localize(key);
            }
            return format.format(new Integer(max),
                               integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass).toString();
        }
    }

    /**
     * Maps a decimal range onto the integer slider by multiplying by scale, which is 10 to the
     * power of decimals. For example, 2 decimals and a range of 0.0..1.5 give a slider range of
     * 0..150.
     */
    private final class DoubleSliderModel extends SliderModel  {

        final double min, max;
        final long scale;
        final int decimals;
        final Converter format;

        public DoubleSliderModel(DecimalRangeBean bean) {
            super();

            Number min = (Number)bean.getAttribute(DecimalRangeBean.MIN_KEY);
            Number max = (Number)bean.getAttribute(DecimalRangeBean.MAX_KEY);
            Number decimals = (Number)bean.getAttribute(DecimalRangeBean.DECIMALS_KEY);

            this.min = min.doubleValue();
            this.max = max.doubleValue();
            this.decimals = decimals.intValue();
            // Zero or negative decimals leave scale at 1, so the slider moves in whole units.
            long d = 1L;
            for ( int i = 0; i < this.decimals; i++ ) {
                d *= 10L;
            }
            scale = d;

            format = new PathSink(getLocale(bean), this.min, this.max);
        }

        public DoubleSliderModel(double min, double max, long scale) {
            super();

            this.min = min;
            this.max = max;
            this.scale = scale;
            // This constructor fixes decimals at 1 whatever scale is passed.
            decimals = 1;

            format = new PathSink(getLocale(SliderFieldEditor.this.bean), min, max);
        }

        Converter getFormat() {
            return format;
        }

        void showValue(Number value) {
            sliderListener.setActive(false);
            // rint rounds to the nearest slider unit; for example 0.456 with scale 100 gives 45.6,
            // then 46.
            slider.setValue((int)Math.rint(value.doubleValue() * scale));
            sliderListener.setActive(true);
        }

        Number readSlider() {
            return new Double(sliderDouble());
        }

        /**
         * Same flow as the integer version. A parse failure falls back to sliderDouble, which is
         * already clamped into the range.
         */
        Number readText() {
            double oldValue = sliderDouble();
            Double newValue;
            try {
                newValue = (Double)format.parse(textField.getText(),
                                               doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass);
                textField.setText(format.format(newValue,
                                            doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass));
            } catch (NumberFormatException nfx) {
                // Revert text to last known good value
                newValue = new Double(oldValue);
                textField.setText(format.format(newValue,
                                            doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass));
            }
            return newValue;
        }

        void initSlider(Number value) {
            LabelKeys labelKeys = new LabelKeys(getLocale(bean));
            if ( Boolean.TRUE.equals(bean.getAttribute(DecimalRangeBean.SELECT_TEXT_KEY)) ) {
                labelKeys.setSelectText(true);
            }
            textField.setDocument(labelKeys);

            // Begin creating the labels for the slider's ends
            JLabel minLabel = new JLabel(minLabel(), SwingConstants.RIGHT);
            minLabel.setFont(minLabel.getFont().deriveFont(labelFontSize));
            minLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            JLabel maxLabel = new JLabel(maxLabel(), SwingConstants.LEFT);
            maxLabel.setHorizontalAlignment(SwingConstants.LEFT);
            maxLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
            maxLabel.setFont(minLabel.getFont());

            // The ends are rounded the same way as in showValue, so the labels sit on the slider's
            // limits. For example, min 0.25 with scale 10 gives 2.5, and rint rounds half to even,
            // giving 2.
            int minInt = (int)Math.rint(min * scale);
            int maxInt = (int)Math.rint(max * scale);
            Hashtable labelTable = new Hashtable(5);
            labelTable.put(new Integer(minInt), minLabel);
            labelTable.put(new Integer(maxInt), maxLabel);
            // End labels

            slider.setMinimum(minInt);
            slider.setMaximum(maxInt);
            slider.setLabelTable(labelTable);

            showValue(value);
            refreshText(value);
        }

        /**
         * Divides back by scale and clamps into min..max, because a rounded slider end can fall
         * outside the decimal range. With min 0.25 and scale 10, slider position 2 reads as 0.2
         * and is clamped to 0.25.
         */
        private double sliderDouble() {
            double value = slider.getValue() / (double)scale;
            if ( value < min ) {
                value = min;
            } else if ( value > max ) {
                value = max;
            }
            return value;
        }

        /**
         * Same order as the integer version, but the fallback is the minimum formatted as a
         * Double; maxLabel does the same for the maximum.
         */
        private String minLabel() {
            if ( overrides != null && overrides.containsKey(SliderKeys.MIN_LABEL_KEY) ) {
                String key = (String)overrides.get(SliderKeys.MIN_LABEL_KEY);
                return localize(key);
            } else if ( bean.getAttribute(SliderKeys.MIN_LABEL_KEY) instanceof String ) {
                String key = (String)bean.getAttribute(SliderKeys.MIN_LABEL_KEY);
                return localize(key);
            }
            return format.format(new Double(min),
                               doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass).toString();
        }

        private String maxLabel() {
            if ( overrides != null && overrides.containsKey(SliderKeys.MAX_LABEL_KEY) ) {
                String key = (String)overrides.get(SliderKeys.MAX_LABEL_KEY);
                return localize(key);
            } else if ( bean.getAttribute(SliderKeys.MAX_LABEL_KEY) instanceof String ) {
                String key = (String)bean.getAttribute(SliderKeys.MAX_LABEL_KEY);
                return localize(key);
            }
            return format.format(new Double(max),
                               doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass).toString();
        }
    }
}
