package com.lorrerel;

/**
 * The texts for time units and intervals (time.properties beside this class).
 */
public class TimeRes extends Res {
  /**
   * This is the one instance; the private constructor allows no other.
   */
  public static final TimeRes r = new TimeRes();

  private TimeRes() {
    super("time");
  }
}
