package com.lorrerel;

/**
 * Splits a time interval given in seconds into whole days, hours, minutes and seconds.
 */
public class TimeIntervalFormat {
  public static double toDays(double seconds) {
    return Math.floor(seconds / 86400);
  }

  /** The hours past the whole days. */
  public static double maskHours(double seconds) {
    // For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second. With negative
    // seconds, floor and % give negative parts.
    return Math.floor(seconds / 3600) % 24;
  }

  public static double maskMinutes(double seconds) {
    return Math.floor(seconds / 60) % 60;
  }

  public static double maskSeconds(double seconds) {
    return Math.floor(seconds) % 60;
  }
}
