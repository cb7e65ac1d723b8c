/*
 * Splits the value into two spinners, whole hours and stepped minutes, and joins them again as
 * hours plus minutes over 60. The stored value is loaded before the change listeners are added,
 * and every change to either spinner saves the joined value.
 */
package com.lorrerel.app.prefs;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.lorrerel.app.AppRes;

/**
 * A length of time in hours, set as whole hours from minHours to maxHours and minutes in steps of
 * minuteStep; the value is in hours.
 */
public class HourAndMinutesPreference extends PreferenceControl<Double, JPanel> {
  private final JSpinner mHours;
  private final JSpinner mMinutes;

  public HourAndMinutesPreference(PreferenceData datum, int minHours, int maxHours, int minuteStep) {
    super(datum, new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0)));
    mHours = new JSpinner(new SpinnerNumberModel(minHours, minHours, maxHours, 1));
    // Minutes run from 0 to 60 minus the step; a step of 15 gives 0, 15, 30 and 45.
    mMinutes = new JSpinner(new SpinnerNumberModel(0, 0, 60 - minuteStep, minuteStep));
    getEditor().add(mHours);
    getEditor().add(new JLabel(AppRes.r.get("app.hours")));
    getEditor().add(mMinutes);
    getEditor().add(new JLabel(AppRes.r.get("app.minutes")));
    load();
    // Listeners come after load, so showing the stored value does not save it back.
    mHours.addChangeListener(e -> saveValue());
    mMinutes.addChangeListener(e -> saveValue());
  }

  @Override
  Double parse(String stored) {
    try {
      // Missing or unparsable text gives null, and load then leaves the spinners at minHours and
      // 0.
      return stored == null ? null : Double.valueOf(stored);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public Double getValue() {
    // 2 hours and 30 minutes give 2.5.
    return ((Number) mHours.getValue()).intValue() + ((Number) mMinutes.getValue()).intValue() / 60.0;
  }

  @Override
  public void setValue(Double value) {
    SpinnerNumberModel hours = (SpinnerNumberModel) mHours.getModel();
    SpinnerNumberModel minutes = (SpinnerNumberModel) mMinutes.getModel();
    int h = (int) Math.floor(value);
    int step = minutes.getStepSize().intValue();
    // Rounds the fraction to the nearest step; with a step of 15, 1.99 gives h=1 and
    // 0.99*60/15=3.96, which rounds to 4 steps or 60 minutes, carried below as 2 hours and 0
    // minutes.
    int m = (int) Math.round((value - h) * 60 / step) * step;
    if (m >= 60) {
      h++;
      m = 0;
    }
    // Only the hours are clamped to their range; the minutes keep their rounded value.
    h = Math.max((Integer) hours.getMinimum(), Math.min((Integer) hours.getMaximum(), h));
    mHours.setValue(h);
    mMinutes.setValue(m);
  }
}
