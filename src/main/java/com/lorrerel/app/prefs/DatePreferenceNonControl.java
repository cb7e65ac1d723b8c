package com.lorrerel.app.prefs;

import com.lorrerel.app.AppRes;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JLabel;

import org.jetbrains.annotations.Nullable;

/**
 * A stored date that the user sees but does not set, such as the next update check; shown in a
 * label.
 */
public class DatePreferenceNonControl {
  /**
   * There is no zone in the pattern, so the text is read and written in the default time zone.
   */
  private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  private final JLabel mEditor = new JLabel();

  public DatePreferenceNonControl(PreferenceData datum) {
    setNextUpdateText(mEditor, stringToCalendar(datum.loadStringValue()));
  }

  public JLabel getEditor() {
    return mEditor;
  }

  /** The calendar the stored string names, or null when it names none. */
  @Nullable
  public static Calendar stringToCalendar(@Nullable String stored) {
    if (stored == null || stored.isEmpty())
      return null;
    try {
      Calendar calendar = Calendar.getInstance();
      // Locale.ROOT keeps the stored text the same whatever the user's locale; a new format is
      // made per call because SimpleDateFormat is not thread-safe.
      calendar.setTime(new SimpleDateFormat(FORMAT, Locale.ROOT).parse(stored));
      return calendar;
    }
    catch (ParseException e) {
      // Text that does not parse counts as no date, shown as "none".
      return null;
    }
  }

  public static String calendarToString(Calendar calendar) {
    return new SimpleDateFormat(FORMAT, Locale.ROOT).format(calendar.getTime());
  }

  public static void setNextUpdateText(JLabel label, @Nullable Calendar nextUpdate) {
    if (nextUpdate == null)
      label.setText(AppRes.r.get("app.update.next.check.none"));
    else
      label.setText(MessageFormat.format(AppRes.r.get("app.update.next.check.0"),
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(nextUpdate.getTime())));
  }
}
