package com.lorrerel.app;

import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * A slider over a range of real numbers, with a number of labelled major ticks and minor ticks
 * between them.
 */
public class RSlider extends JSlider {
  private static final long serialVersionUID = 1L;
  /**
   * The slider moves in 1000 integer steps, so resolution is (max - min) / 1000.
   */
  private static final int STEPS = 1000;
  private final double mMin;
  private final double mMax;
  private final int mMajorTicks;

  /** majorTicks intervals from min to max, each split into minorTicks; starting at value. */
  public RSlider(int orientation, double min, double max, int majorTicks, int minorTicks, double value) {
    super(orientation, 0, STEPS, 0);
    mMin = min;
    mMax = max;
    mMajorTicks = majorTicks;
    // Integer division: 3 major ticks give spacing 333. A majorTicks of 0 throws
    // ArithmeticException.
    setMajorTickSpacing(STEPS / majorTicks);
    // At least 1: 10 major and 200 minor ticks give 1000 / 10 / 200 = 0, raised to 1.
    setMinorTickSpacing(Math.max(1, STEPS / majorTicks / minorTicks));
    setPaintTicks(true);
    setDoubleValue(value);
  }

  public double getDoubleValue() {
    // With min 0, max 2 and step 250, this returns 0.5.
    return mMin + (mMax - mMin) * getValue() / STEPS;
  }

  public void setDoubleValue(double value) {
    // Rounded to the nearest step; JSlider's model clamps anything outside 0 to 1000.
    setValue((int) Math.round((value - mMin) / (mMax - mMin) * STEPS));
  }

  /** Labels each major tick with its value in that format. */
  public void labelMajorTickMarks(DecimalFormat format) {
    Hashtable<Integer, JComponent> labels = new Hashtable<>();
    for (int i = 0; i <= mMajorTicks; i++)
      labels.put(i * STEPS / mMajorTicks, new JLabel(format.format(mMin + (mMax - mMin) * i / mMajorTicks)));
    setLabelTable(labels);
    setPaintLabels(true);
  }
}
