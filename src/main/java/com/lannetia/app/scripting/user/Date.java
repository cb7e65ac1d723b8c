package com.lannetia.app.scripting.user;

import com.lannetia.app.project.FLDate;

/** A script date (year, month counted from 0 as in java.util.Calendar, day); it is a project date. */
public class Date extends FLDate {

  /**
   * month counts from 0, so 11 is the twelfth month.
   */
  public Date(int year, int month, int day) {
    super(year, month, day);
  }

  public Date(FLDate date) {
    super(date);
  }
}
