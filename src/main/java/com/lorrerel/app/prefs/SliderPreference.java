package com.lorrerel.app.prefs;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * A number preference set with a slider, either over a range with labelled major ticks or over
 * 0 to a maximum with words at both ends.
 */
public class SliderPreference extends PreferenceControl<Double, JSlider> {
  /**
   * The slider runs in whole steps from 0 to STEPS; values are mapped linearly between min and
   * max.
   */
  private static final int STEPS = 1000;
  private final double mMin;
  private final double mMax;

  /**
   * A slider from min to max with majorTicks labelled intervals, each split into minorTicks, the
   * labels shown with fractionDigits decimals.
   */
  public SliderPreference(PreferenceData datum, double min, double max, int majorTicks, int minorTicks, int fractionDigits) {
    super(datum, new JSlider(0, STEPS));
    mMin = min;
    mMax = max;
    JSlider slider = getEditor();
    // majorTicks and minorTicks must be positive, or these divisions by zero throw.
    int major = STEPS / majorTicks;
    slider.setMajorTickSpacing(major);
    // The minor spacing is at least 1 step.
    slider.setMinorTickSpacing(Math.max(1, major / minorTicks));
    Hashtable<Integer, JComponent> labels = new Hashtable<>();
    for (int i = 0; i <= majorTicks; i++)
      labels.put(i * major, new JLabel(String.format("%." + fractionDigits + "f", min + (max - min) * i / majorTicks)));
    slider.setLabelTable(labels);
    slider.setPaintTicks(true);
    slider.setPaintLabels(true);
    load();
    getEditor().addChangeListener(e -> {
      // Saved only once a drag ends, not at each intermediate position.
      if (!getEditor().getValueIsAdjusting())
        saveValue();
    });
  }

  /** A slider from 0 to max, lowLabel at its left end and highLabel at its right. */
  public SliderPreference(PreferenceData datum, int max, String lowLabel, String highLabel) {
    super(datum, new JSlider(0, STEPS));
    mMin = 0;
    mMax = max;
    Hashtable<Integer, JComponent> labels = new Hashtable<>();
    labels.put(0, new JLabel(lowLabel));
    labels.put(STEPS, new JLabel(highLabel));
    getEditor().setLabelTable(labels);
    // This form paints labels only, no ticks.
    getEditor().setPaintLabels(true);
    load();
    getEditor().addChangeListener(e -> {
      if (!getEditor().getValueIsAdjusting())
        saveValue();
    });
  }

  @Override
  Double parse(String stored) {
    try {
      return stored == null ? null : Double.valueOf(stored);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public Double getValue() {
    // With min 0 and max 2, slider position 250 gives 0.5.
    return mMin + (mMax - mMin) * getEditor().getValue() / STEPS;
  }

  @Override
  public void setValue(Double value) {
    // The inverse of getValue, rounded to the nearest step: 0.5 on 0 to 2 gives 250.
    getEditor().setValue((int) Math.round((value - mMin) / (mMax - mMin) * STEPS));
  }
}
