package com.lorrerel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

/**
 * A month shown as a grid of six weeks, with buttons to the month before and after. Each cell's
 * component comes from the provider, which is asked to show each date in it whenever the month
 * changes.
 */
public class RCalendar extends JComponent {
  private static final long serialVersionUID = 1L;
  /**
   * Six weeks of seven days hold any month. A 31-day month whose 1st falls on the last weekday
   * needs 6 leading days plus 31, which is 37 cells and six rows.
   */
  private static final int CELLS = 42;

  /** Makes the day cells and shows a date in one. */
  public interface ComponentProvider {
    Component createComponent(RCalendar calendar);

    /** day tells whether the date is in the month shown, today whether it is today. */
    void manageComponent(RCalendar calendar, Component component, Calendar date, boolean day, boolean today);
  }

  private final ComponentProvider mProvider;
  private final Component[] mCells = new Component[CELLS];
  private final Map<Component, Calendar> mDates = new HashMap<>();
  private final JLabel mMonthLabel = new JLabel("", SwingConstants.CENTER);
  /**
   * Kept on day 1 so that adding months never clamps the day, and so that its weekday gives the
   * lead-in of the grid.
   */
  private final Calendar mMonth = Calendar.getInstance();

  public RCalendar(ComponentProvider provider) {
    mProvider = provider;
    setLayout(new BorderLayout());
    mMonth.set(Calendar.DAY_OF_MONTH, 1);

    JPanel header = new JPanel(new BorderLayout());
    JButton previous = new JButton("\u2039");
    previous.addActionListener(e -> showMonth(-1));
    JButton next = new JButton("\u203a");
    next.addActionListener(e -> showMonth(1));
    header.add(previous, BorderLayout.LINE_START);
    header.add(mMonthLabel, BorderLayout.CENTER);
    header.add(next, BorderLayout.LINE_END);

    // Seven columns with as many rows as needed: the 7 weekday labels plus 42 cells make seven
    // rows.
    JPanel grid = new JPanel(new GridLayout(0, 7));
    String[] weekdays = new DateFormatSymbols().getShortWeekdays();
    int first = mMonth.getFirstDayOfWeek();
    for (int i = 0; i < 7; i++)
      grid.add(new JLabel(weekdays[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
    for (int i = 0; i < CELLS; i++) {
      mCells[i] = provider.createComponent(this);
      grid.add(mCells[i]);
    }
    add(header, BorderLayout.PAGE_START);
    add(grid, BorderLayout.CENTER);
    // Must run after the cells exist, since it hands each of them a date.
    showMonth(0);
  }

  private void showMonth(int change) {
    mMonth.add(Calendar.MONTH, change);
    mMonthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(mMonth.getTime()));
    Calendar date = (Calendar) mMonth.clone();
    // Days of the month before that fill the first row. Adding 7 keeps this non-negative: with
    // Monday first and the 1st on a Sunday, (1 - 2 + 7) % 7 = 6.
    int lead = (date.get(Calendar.DAY_OF_WEEK) - date.getFirstDayOfWeek() + 7) % 7;
    date.add(Calendar.DAY_OF_MONTH, -lead);
    Calendar now = Calendar.getInstance();
    mDates.clear();
    for (Component cell : mCells) {
      // Each cell gets its own copy because date keeps advancing; a shared instance would end at
      // the last date for every cell.
      Calendar cellDate = (Calendar) date.clone();
      mDates.put(cell, cellDate);
      // Comparing the month alone is enough, because 42 days can never reach the same month in
      // another year.
      boolean inMonth = cellDate.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
      boolean today = cellDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cellDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
      mProvider.manageComponent(this, cell, cellDate, inMonth, today);
      date.add(Calendar.DAY_OF_MONTH, 1);
    }
  }

  /** The date the cell shows, or null for a component not of this calendar. */
  @Nullable
  public Calendar getCalendarForComponent(Component component) {
    Calendar date = mDates.get(component);
    // A copy, so a caller that changes it does not move the cell's date.
    return date == null ? null : (Calendar) date.clone();
  }

  /** Colours a cell as a day of the month shown, a day outside it, or today. */
  public void setDayBackgroundColor(Component component, boolean day, boolean today) {
    if (component instanceof JComponent)
      ((JComponent) component).setOpaque(true);
    // Today takes precedence over in-month. A JComponent paints its background only when opaque.
    component.setBackground(UIManager.getColor(today ? "List.selectionBackground" : day ? "List.background" : "Panel.background"));
  }
}
