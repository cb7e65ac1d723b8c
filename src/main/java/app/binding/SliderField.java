/*
 * Edits one number, integer or decimal, through a JSlider next to an editable text field. The
 * slider works only in integer positions from 0 up to (max - min) * scale, where scale is 10 to
 * the power of the resolution, and toSliderPosition and toValue convert between positions and
 * values. Moving the slider rewrites the text through resetText. Pressing Enter or reading a value
 * runs commitText, which parses the text and either moves the slider, widens the range, or
 * restores the text from the slider.
 */
package app.binding;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Panel that displays a slider next to a text box. */
class SliderField extends JPanel
{

    public SliderField(int min, int max, int value)
    {
        initComponents(min, max, value, 0, true);
    }

    /**
     * Integer mode with explicit preferred widths; these replace the slider width of 100 set in
     * initComponents.
     */
    public SliderField(int min, int max, int value, int slidersize, int textsize)
    {
        initComponents(min, max, value, 0, true);
        slider.setPreferredSize(new Dimension(slidersize, slider.getPreferredSize().height));
        textField.setPreferredSize(new Dimension(textsize, textField.getPreferredSize().height));
    }

    /**
     * Decimal mode. resolution is the number of decimal digits a slider step represents; for
     * example, 2 gives steps of 0.01.
     */
    public SliderField(double min, double max, double value, int resolution)
    {
        initComponents(min, max, value, resolution, false);
    }

    public SliderField(double min, double max, double value, int slidersize, int textsize)
    {
        // Uses a resolution of 2.
        this(min, max, value, slidersize, textsize, 2);
    }

    public SliderField(double min, double max, double value, int slidersize, int textsize, int resolution)
    {
        initComponents(min, max, value, resolution, false);
        slider.setPreferredSize(new Dimension(slidersize, slider.getPreferredSize().height));
        textField.setPreferredSize(new Dimension(textsize, textField.getPreferredSize().height));
    }

    public void setExtendLow(boolean flag)
    {
        extendLow = flag;
    }

    public void setExtendHigh(boolean flag)
    {
        extendHigh = flag;
    }

    public void setShowLabels(boolean flag)
    {
        showLabels = flag;
        // Re-runs setRange with the current value so that the label table is rebuilt with the new
        // setting.
        setRange(min, max, toValue(slider.getValue()));
    }

    public double getDoubleValue()
    {
        // Commits any typed text first. The result comes from the slider, so it is a multiple of
        // 1/scale above min.
        commitText();
        return toValue(slider.getValue());
    }

    public int getIntValue()
    {
        // The cast truncates toward zero; for example, -2.7 becomes -2.
        return (int)getDoubleValue();
    }

    public Object getValue()
    {
        if(integerMode)
            return new Integer(getIntValue());
        else
            return new Double(getDoubleValue());
    }

    public void setValue(double value)
    {
        // Keeps the current range and only moves the slider.
        setRange(min, max, value);
    }

    public void setIntValue(int value)
    {
        setValue(value);
    }

    public JTextField getTextField()
    {
        return textField;
    }

    public JSlider getSlider()
    {
        return slider;
    }

    private void initComponents(double min, double max, double value, int resolution, boolean integerMode)
    {
        this.integerMode = integerMode;
        scale = 1.0D;
        // scale = 10^resolution. Integer mode passes 0, giving 1.
        for(int i = 0; i < resolution; i++)
            scale *= 10D;

        // Axis 0 lays out the slider, strut and text box left to right.
        setLayout(new BoxLayout(this, 0));
        slider = new JSlider();
        // Runs before the ChangeListener is added and before textField exists, so the slider
        // change here cannot reach resetText while the text field is still null.
        setRange(min, max, value);
        slider.addChangeListener(new SliderListener());

        textField = new JTextField(4);
        // Caps the text field's size so that BoxLayout does not stretch it to the panel's height.
        Dimension dimension = new Dimension(500, 28);
        textField.setMaximumSize(dimension);
        Dimension dimension1 = slider.getPreferredSize();
        dimension1.width = 100;
        slider.setPreferredSize(dimension1);
        resetText();
        textField.setEditable(true);

        textField.addActionListener(new TextListener());

        // A vertical box with glue above and below centres the text field.
        Box box = new Box(1);
        box.add(Box.createGlue());
        box.add(textField);
        box.add(Box.createGlue());
        add(slider);
        add(Box.createHorizontalStrut(10));
        add(box);
    }

    /**
     * Maps a value to an integer slider position relative to min. For example, with scale 100 and
     * min 1.5, the value 2.37 becomes 87; the result is rounded to the nearest position.
     */
    int toSliderPosition(double value)
    {
        return (int)Math.round(value * scale - scale * min);
    }

    double toValue(int position)
    {
        // Inverse of toSliderPosition: with scale 100 and min 1.5, position 87 gives 0.87 + 1.5 =
        // 2.37. offset is 0 after setRange.
        return (double)position / scale + min - offset / scale;
    }

    void setRange(double min1, double max1, double value)
    {
        max = max1;
        min = min1;
        // span is also the slider maximum, and the minimum keeps JSlider's default of 0. For
        // example, min 0, max 1 and scale 100 give positions 0 to 100; a span of 12.5 is cut to
        // 12.
        span = (max1 - min1) * scale;
        offset = 0.0D;
        slider.setPaintLabels(showLabels);
        Hashtable hashtable = new Hashtable(5);
        // Label keys are slider positions, so the min label is at 0 (right-aligned) and the max
        // label at span (left-aligned). Integer mode shows both bounds truncated to int.
        if(integerMode)
        {
            hashtable.put(new Integer((int)offset), new JLabel((new StringBuffer()).append("").append((int)min1).toString(), 4));
            hashtable.put(new Integer((int)span), new JLabel((new StringBuffer()).append("").append((int)max1).toString(), 2));
        } else
        {
            hashtable.put(new Integer((int)offset), new JLabel((new StringBuffer()).append("").append(min1).toString(), 4));
            hashtable.put(new Integer((int)span), new JLabel((new StringBuffer()).append("").append(max1).toString(), 2));
        }
        // The maximum is set before the value so that the new position is held to the new range,
        // not the old one.
        slider.setMaximum((int)span);
        slider.setValue(toSliderPosition(value));
        slider.setLabelTable(hashtable);
    }

    /**
     * Inside [min, max], the typed number moves the slider, whose listener rewrites the text
     * rounded to the resolution; with scale 100, 0.123 becomes 0.12. Below min or above max, it
     * either widens the range or restores the old text, per extendLow and extendHigh. Unparsable
     * text, including a decimal in integer mode, restores the text.
     */
    void commitText()
    {
        String s = textField.getText();
        toValue(slider.getValue());
        try
        {
            double d;
            if(integerMode)
                d = Integer.parseInt(s);
            else
                d = Double.parseDouble(s);
            if(d < min)
            {
                // The typed number becomes both the new lower bound and the value.
                if(extendLow)
                    setRange(d, max, d);
                else
                    resetText();
            } else
            if(d > max)
            {
                if(extendHigh)
                    setRange(min, d, d);
                else
                    resetText();
            } else
            {
                slider.setValue(toSliderPosition(d));
            }
        }
        catch(Exception exception)
        {
            resetText();
        }
    }

    void resetText()
    {
        // Rounds to the resolution's digits, which removes floating-point noise left by toValue;
        // for example, 2.3700000001 becomes 2.37 with scale 100.
        double d = Math.round(toValue(slider.getValue()) * scale) / scale;
        if(integerMode)
        {
            textField.setText((new StringBuffer()).append("").append((int)d).toString());
        } else
        {
            textField.setText((new StringBuffer()).append("").append(d).toString());
        }


        // Showing a real value always clears the invalid state.
        setInvalid(false);
    }

    public boolean isInvalid()
    {
        return invalid;
    }

    public void setInvalid(boolean flag)
    {
        // Invalid empties the text and uses the theme's blank background; valid restores white.
        invalid = flag;
        if(invalid)
        {
            textField.setText("");
            textField.setBackground(Theme.getBlankBackground());
        } else
        {
            textField.setBackground(Color.white);
        }
    }

    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        // slider and textField are null-checked because this override can run before
        // initComponents creates them. Label colours follow the enabled state through the theme's
        // label keys.
        if(slider != null)
        {
            slider.setEnabled(b);
            Color color = Theme.getColor(b ? "Label.foreground" : "Label.disabledForeground");
            Dictionary dictionary = slider.getLabelTable();
            if(dictionary != null)
            {
                Enumeration enumeration = dictionary.keys();
                while(enumeration.hasMoreElements())
                {
                    Object label = dictionary.get(enumeration.nextElement());
                    if(label instanceof JComponent)
                        ((JComponent) label).setForeground(color);
                }

            }
        }
        if(textField != null)
            textField.setEnabled(b);
    }

    public void setBackground(Color color)
    {
        super.setBackground(color);
        // Passes the colour on to the slider once it exists.
        if(slider != null)
            slider.setBackground(color);
    }

    JSlider slider;
    JTextField textField;
    double min;
    double max;
    /**
     * Subtracted in toValue; setRange resets it to 0.
     */
    double offset;
    double span;
    double scale;
    /**
     * When set, typed values beyond the matching bound widen the range instead of being rejected.
     */
    boolean extendLow;
    boolean extendHigh;
    boolean integerMode;
    boolean showLabels = true;
    boolean invalid;

    /**
     * Any slider change, whether from the user or from setValue and setRange, rewrites the text.
     */
    class SliderListener
        implements ChangeListener
    {

        public void stateChanged(ChangeEvent e)
        {
            resetText();
        }

        SliderListener()
        {
        }
    }

    /**
     * Pressing Enter in the text field commits the typed value.
     */
    class TextListener
        implements ActionListener
    {

        public void actionPerformed(ActionEvent e)
        {
            commitText();
        }

        TextListener()
        {
        }
    }
}
