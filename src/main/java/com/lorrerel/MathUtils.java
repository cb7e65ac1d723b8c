package com.lorrerel;

import java.util.Arrays;

public class MathUtils {
  private static final double EPSILON = 1e-9;

  public static boolean approximatelyEquals(double a, double b) {
    // Relative above 1, absolute below: 1e6 and 1e6 + 0.0005 count as equal, 0 and 1e-8 do not.
    return Math.abs(a - b) <= EPSILON * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
  }

  public static double clamp(double value, double min, double max) {
    // min must not exceed max; NaN passes through unchanged.
    return value < min ? min : value > max ? max : value;
  }

  public static int clamp(int value, int min, int max) {
    return value < min ? min : value > max ? max : value;
  }

  /** Where value lies between min (0) and max (1). */
  public static double normalize(double value, double min, double max) {
    // When max equals min this divides by zero. Example: 15 between 10 and 20 gives 0.5.
    return (value - min) / (max - min);
  }

  /** The value that lies the fraction of the way from min to max. */
  public static double denormalize(double fraction, double min, double max) {
    return min + fraction * (max - min);
  }

  /** Carries value from the range [inMin, inMax] to [outMin, outMax], held within the range. */
  public static double map(double value, double inMin, double inMax, double outMin, double outMax) {
    // Example: 25 taken from [10, 20] clamps to 1 and gives outMax.
    return denormalize(clamp(normalize(value, inMin, inMax), 0.0, 1.0), outMin, outMax);
  }

  public static double max(double... values) {
    // No values give negative infinity here and Integer.MIN_VALUE in the int form.
    double max = Double.NEGATIVE_INFINITY;
    for (double v : values) {
      max = Math.max(max, v);
    }
    return max;
  }

  public static int max(int... values) {
    int max = Integer.MIN_VALUE;
    for (int v : values) {
      max = Math.max(max, v);
    }
    return max;
  }

  /** Sorts the values into ascending order in place. */
  public static void orderScalars(double[] values) {
    Arrays.sort(values);
  }

  /** The multiple of quantum nearest the value. */
  public static double quantize(double value, double quantum) {
    // Halves round up: 2.5 with quantum 1 gives 3, and -2.5 gives -2.
    return Math.round(value / quantum) * quantum;
  }
}
