package com.lannetia.app.scripting.user;

import com.lannetia.app.FLDocument;

/**
 * A script copy of a document resource. Changes reach the document through
 * Document.updateResource; the calendar is looked up in the document it came from.
 */
public class Resource extends com.lannetia.app.project.Resource {
  private final FLDocument document;

  public Resource(com.lannetia.app.project.Resource r, FLDocument document) {
    super(r);
    this.document = document;
  }

  public Workweek getCalendar() {
    // Looked up by ID in the document this copy came from; an unknown ID gives None.
    Object cal = document.getCalendars().get(getCalendarID());
    // Wrapped as a script copy; edits reach the document only through Document.updateCalendar.
    return cal != null ? new Workweek((com.lannetia.app.project.Workweek) cal) : null;
  }
}
