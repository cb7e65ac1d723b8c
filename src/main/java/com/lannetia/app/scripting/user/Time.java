package com.lannetia.app.scripting.user;

import com.lannetia.app.project.FLTimeInterval;

/** A script time of day or duration (hours, minutes, seconds); it is a project time interval. */
public class Time extends FLTimeInterval {

  /**
   * The values are passed unchanged to FLTimeInterval.
   */
  public Time(int hours, int minutes, int seconds) {
    super(hours, minutes, seconds);
  }

  public Time(FLTimeInterval time) {
    super(time);
  }
}
