/*
 * Calendar date without a time of day. It holds the year, zero-based month, day and
 * Calendar.DAY_OF_WEEK weekday, next to a GregorianCalendar cleared and set to midnight of that
 * day in the default time zone. Equality and hashing use only year, month and day, while ordering
 * and the before/after tests compare the calendars. Day arithmetic returns new instances and can
 * step over the non-work days of a Workweek. Dates are written to and read from XML through one
 * shared SimpleDateFormat.
 */
package com.lannetia.app.project;

import com.lorrerel.ComparisonResult;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FLDate implements Cloneable, XMLElementOutput, XMLElementInput, Comparable<FLDate> {
  /**
   * Sentinel day count: plain addDays returns this unchanged, while the Workweek form moves back
   * to the nearest work day instead of adding days.
   */
  public static final int SUBTRACT_FOR_VALID_WORKDAY = Integer.MIN_VALUE;
  
  private int year;
  private int month;
  private int day;
  private int weekday;
  private Calendar calendar;
  private Date date;

  private static FLDate _distantFuture;
  private static FLDate _distantPast;

  static SimpleDateFormat formatter;

  /**
   * Gives the copy its own calendar, so later changes to either calendar don't reach the other;
   * the cached Date reference is shared.
   */
  public Object clone() throws CloneNotSupportedException {
    FLDate copy = (FLDate) super.clone();

    
    copy.calendar = (Calendar) this.calendar.clone();

    copy.year = this.year;
    copy.month = this.month;
    copy.day = this.day;
    copy.weekday = this.weekday;
    copy.date = this.date;

    return copy;
  }

  public boolean equals(Object obj) {
    return obj instanceof FLDate && year == ((FLDate) obj).year && month == ((FLDate) obj).month && day == ((FLDate) obj).day;
  }

  public int hashCode() {
    return Objects.hash(year, month, day);
  }

  /**
   * Month is zero-based, so month 0 and day 5 print as "-01-05" after the year; the year is not
   * padded.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(year);
    buffer.append('-');
    if (month + 1 < 10)
      buffer.append('0');
    buffer.append(month + 1);
    buffer.append('-');
    if (day < 10)
      buffer.append('0');
    buffer.append(day);
    return buffer.toString();
  }

  public FLDate() {
    this(new java.util.Date());
  }

  /**
   * Month is zero-based as in Calendar; clear() zeroes the time fields, so the calendar sits at
   * midnight and compares by day only.
   */
  public FLDate(int year, int month, int day) {
    calendar = new GregorianCalendar();
    calendar.clear();

    this.year = year;
    this.month = month;
    this.day = day;

    calendar.set(year, month, day);
    weekday = calendar.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * Only the date part is kept: the fields come from the date in the default time zone, and the
   * stored calendar is rebuilt at midnight.
   */
  public FLDate(java.util.Date date) {
    java.util.Calendar c = new GregorianCalendar();
    c.setTime(date);
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    weekday = c.get(Calendar.DAY_OF_WEEK);

    calendar = new GregorianCalendar();
    calendar.clear();
    calendar.set(year, month, day);
  }

  public FLDate(Calendar c) {
    year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    weekday = c.get(Calendar.DAY_OF_WEEK);

    calendar = new GregorianCalendar();
    calendar.clear();
    calendar.set(year, month, day);
  }

  public FLDate(FLDate date) {
    this.year = date.year();
    this.month = date.month();
    this.day = date.day();
    this.weekday = date.weekday();

    calendar = new GregorianCalendar();
    calendar.clear();
    calendar.set(year, month, day);
  }

  public static FLDate FLDateWithYearMonthDay(int year, int month, int day) {
    return new FLDate(year, month, day);
  }

  public static FLDate FLDateWithDate(Date date) {
    return new FLDate(date);
  }

  public static FLDate FLDateWithCalendar(Calendar calendar) {
    return new FLDate(calendar);
  }

  /**
   * Created on first use and then shared, so callers get the same instance each time.
   */
  public static FLDate distantFuture() {
    if (_distantFuture == null)
      _distantFuture = new FLDate(10000, 0, 1);

    return _distantFuture;
  }

  public static FLDate distantPast() {
    if (_distantPast == null)
      _distantPast = new FLDate(1, 0, 1);

    return _distantPast;
  }

  public int year() {
    return year;
  }

  public int month() {
    return month;
  }

  public int day() {
    return day;
  }

  public int weekday() {
    return weekday;
  }

  /**
   * DAY_OF_WEEK counts Sunday as 1, so this gives 0 for Sunday through 6 for Saturday.
   */
  public int weekdayFromSunday() {
    return weekday - 1;
  }

  /**
   * Computed once from the midnight calendar and then cached.
   */
  public java.util.Date date() {
    if (date == null) {
      date = calendar.getTime();
    }

    return date;
  }

  public Calendar calendar() {
    return calendar;
  }

  public ComparisonResult compare(FLDate other) {
    return ComparisonResult.order(calendar.compareTo(other.calendar));
  }

  /**
   * Orders by the calendars' instants, each of which is a midnight.
   */
  public int compareTo(FLDate date) {
    return calendar.compareTo(date.calendar);
  }

  public boolean isEqualToDate(FLDate other) {
    return year == other.year && month == other.month && day == other.day;
  }

  public FLDate earlierDate(FLDate other) {
    return isEarlierThanDate(other) ? this : other;
  }

  public FLDate laterDate(FLDate other) {
    return isLaterThanDate(other) ? this : other;
  }

  public boolean isEarlierThanDate(FLDate other) {
    return calendar.before(other.calendar);
  }

  public boolean isLaterThanDate(FLDate other) {
    return calendar.after(other.calendar);
  }

  public boolean isEarlierThanOrEqualToDate(FLDate other) {
    return !calendar.after(other.calendar);
  }

  public boolean isLaterThanOrEqualToDate(FLDate other) {
    return !calendar.before(other.calendar);
  }

  /**
   * Returns this rather than a copy for zero or the sentinel; other counts, positive or negative,
   * roll over months and years through Calendar.add.
   */
  public FLDate addDays(int days) {
    if (days == 0 || days == SUBTRACT_FOR_VALID_WORKDAY)
      return this;

    Calendar c = (Calendar) calendar.clone();
    c.add(Calendar.DAY_OF_MONTH, days);
    return new FLDate(c);
  }

  /**
   * Moves by work days of ww. Offsets from this date are tested with ww.isWorkDay(this, offset),
   * and non-work days push the result further. For example, with days 2, if offset 1 is not a work
   * day but 2 and 3 are, i=1 raises correction to 1 and lands on 2, i=2 lands on 3, and the result
   * is 2 + 1 = 3 days ahead.
   */
  public FLDate addDays(int days, Workweek ww) {
    // A workweek without work days counts plain days, since no work day would ever be found
    if (ww == null || !ww.hasWorkDays())
      return addDays(days);

    // correction counts the non-workdays skipped on the way
    int correction = 0;
    // Sentinel: stays on this date if it is a work day, or else steps back to the nearest earlier
    // work day.
    if (days == SUBTRACT_FOR_VALID_WORKDAY) {
      for (days = 0, correction = 0; !ww.isWorkDay(this, 0 + correction); --correction)
        ;
    } else if (days == 0) {
      for (days = 0, correction = 0; !ww.isWorkDay(this, 0 + correction); ++correction)
        ;
    } else if (days > 0) {
      for (int i = 1; i <= days; ++i) {
        for (; !ww.isWorkDay(this, i + correction); ++correction)
          ;
      }
    } else {
      // Negative counts mirror the forward case, with correction going negative.
      for (int i = -1; i >= days; --i) {
        for (; !ww.isWorkDay(this, i + correction); --correction)
          ;
      }
    }

    Calendar c = (Calendar) calendar.clone();
    c.add(Calendar.DAY_OF_MONTH, days + correction);
    return new FLDate(c);
  }

  /**
   * Whole days from this date to d, negative when d is earlier. The millisecond gap is divided by
   * 86,400,000 and truncated toward zero. For example, two days across a spring-forward change are
   * 47 hours, which divide to 1 and are then raised to 2 below.
   */
  public int daysUntilDate(FLDate d) {
    // Rebuilds a missing calendar from the fields, so both sides are at midnight.
    if (calendar == null) {
      calendar = new GregorianCalendar();
      calendar.clear();
      calendar.set(year, month, day);
    }

    if (d.calendar == null) {
      d.calendar = new GregorianCalendar();
      d.calendar.clear();
      d.calendar.set(d.year, d.month, d.day);
    }
    
    TimeZone tz = calendar.getTimeZone();
    int millisInDay = 1000 * 60 * 60 * 24;
    int days = (int) ((d.calendar.getTimeInMillis() - calendar.getTimeInMillis()) / millisInDay);
    
    // Make up for the hour lost when the span crosses into daylight saving time
    if (!tz.inDaylightTime(date()) && tz.inDaylightTime(d.date()) && !d.calendar.before(calendar))
      days++;
    // Likewise when a backward span crosses out of daylight saving time
    else if (tz.inDaylightTime(date()) && !tz.inDaylightTime(d.date()) && d.calendar.before(calendar))
      days--;
    
    return days;
  }

  /**
   * Only the leading yyyy-MM-dd is read, since the rest of the pattern is literal text, and the
   * day is taken in the default time zone.
   */
  public static FLDate getInstance(String dateStr) {
    Date date = getDateFormatter().parse(dateStr, new ParsePosition(0));
    return new FLDate(date);
  }

  /**
   * Created on first use and shared by all parsing and formatting; the quoted suffix is written
   * verbatim, not as a zone offset.
   */
  static SimpleDateFormat getDateFormatter() {
    if (formatter == null) {
      formatter = new SimpleDateFormat("yyyy-MM-dd'T00:00:00Z'");
    }

    return formatter;
  }

  private static final String DATE_TAG = "date";
  private static final String VALUE_ATTR = "value";

  /**
   * Writes the date as the value attribute of a date element, in the form that fromElement reads
   * back.
   */
  @Override
  public Element toElement(Document doc, boolean isResourceTemplate) {
    Element dateEl = XML.newElement(doc, DATE_TAG);
    String dateStr = getDateFormatter().format(date());
    XML.setAttribute(dateEl, VALUE_ATTR, dateStr);
    return dateEl;
  }

  public static Object fromElement(Element e) {
    String dateStr = XML.getAttribute(e, VALUE_ATTR);
    FLDate date = FLDate.getInstance(dateStr);
    return date;
  }
}
