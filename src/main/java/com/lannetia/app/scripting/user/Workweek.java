package com.lannetia.app.scripting.user;

/**
 * A script copy of a document calendar. Changes reach the document through
 * Document.updateCalendar.
 */
public class Workweek extends com.lannetia.app.project.Workweek {

  /**
   * A copy, so changes here stay off the document until Document.updateCalendar.
   */
  public Workweek(com.lannetia.app.project.Workweek other) {
    super(other);
  }
}
