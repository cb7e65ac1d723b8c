package com.lannetia.app.project;

import com.lannetia.decisiongraph.DecisionGraph;
import com.lorrerel.ObjectUtils;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A work calendar: the days of the week that are worked (bit i of the day mask for day i, 0 being
 * Sunday, so Monday to Friday is 62), the hours worked on each of them, and exception events
 * that mark single or repeating days off. Calendars are identified by their calendar ID; ID 1 is
 * the standard calendar.
 */
public class Workweek implements XMLElementOutput, XMLElementInput {
	/**
	 * Bits 1 to 5 are set (0b0111110), giving Monday to Friday.
	 */
	private static final int DEFAULT_DAY_MASK = 62;
	private static final double DEFAULT_HOURS = 8.0;

	private static final String WORKWEEK_TAG = "workweek";
	private static final String CID_ATTR = "cid";
	private static final String NAME_ATTR = "name";
	private static final String DAYS_ATTR = "days";
	private static final String HOURS_ATTR = "hours";

	private int calendarID;
	private String name;
	private int dayMask;
	private double hoursPerDay;
	private final List<CalendarEvent> events = new ArrayList<CalendarEvent>();

	/**
	 * The start or end of a piece of work as a date and the seconds of that day's work time used
	 * before it, with the rate the work is done at. The schedulers pass one through the date
	 * adjustments.
	 */
	public static class TaskInfo {
		public FLDate date;
		/**
		 * Seconds of the day's work time already used, from 0 to getHoursPerDayInSeconds.
		 */
		public int timeUsed;
		public double utilization = 1.0;
		public double duration;
		public Object other;
	}

	public Workweek() {
		this(DecisionGraph.STANDARD_CALENDER_ID, DEFAULT_DAY_MASK, DEFAULT_HOURS, null, null);
	}

	public Workweek(int calendarID) {
		this(calendarID, DEFAULT_DAY_MASK, DEFAULT_HOURS, null, null);
	}

	public Workweek(int calendarID, String name) {
		this(calendarID, DEFAULT_DAY_MASK, DEFAULT_HOURS, null, name);
	}

	public Workweek(int calendarID, String name, int dayMask, double hoursPerDay) {
		this(calendarID, dayMask, hoursPerDay, null, name);
	}

	public Workweek(int calendarID, int dayMask, double hoursPerDay, CalendarEvent[] events, String name) {
		this.calendarID = calendarID;
		this.dayMask = dayMask;
		this.hoursPerDay = hoursPerDay;
		this.name = name;
		if (events != null) {
			this.events.addAll(Arrays.asList(events));
		}
	}

	/**
	 * A copy of other under a new calendar ID.
	 */
	public Workweek(int calendarID, Workweek other) {
		// getEvents gives a new array, so the new calendar has its own event list; the events
		// themselves are shared.
		this(calendarID, other.dayMask, other.hoursPerDay, other.getEvents(), other.name);
	}

	public Workweek(Workweek other) {
		this(other.calendarID, other);
	}

	public int getCalendarID() {
		return calendarID;
	}

	public void setCalendarID(int calendarID) {
		this.calendarID = calendarID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getHoursPerDay() {
		return hoursPerDay;
	}

	public void setHoursPerDay(double hoursPerDay) {
		this.hoursPerDay = hoursPerDay;
	}

	public int getHoursPerDayInSeconds() {
		// 7.5 hours gives 27000 seconds.
		return (int)Math.round(hoursPerDay * 3600);
	}

	public void setWorkdays(int dayMask) {
		this.dayMask = dayMask;
	}

	public void setWorkday(int day, boolean workday) {
		if (workday) {
			dayMask |= 1 << day;
		} else {
			dayMask &= ~(1 << day);
		}
	}

	/**
	 * Whether the day of the week (0 for Sunday to 6 for Saturday) is worked.
	 */
	public boolean isWorkDay(int day) {
		return (dayMask & (1 << day)) != 0;
	}

	/**
	 * Whether any day of the week is worked; with none, a search for a work day never ends.
	 */
	boolean hasWorkDays() {
		// 0x7F keeps only the seven day bits, so bits above Saturday do not count as work days.
		return (dayMask & 0x7F) != 0;
	}

	/**
	 * Whether the date's day of the week is worked and no exception event falls on it.
	 */
	public boolean isWorkDay(FLDate date) {
		if (!isWorkDay(date.weekdayFromSunday())) {
			return false;
		}
		for (CalendarEvent event : events) {
			// Any matching event makes the day a day off.
			if (event.match(date)) {
				return false;
			}
		}
		return true;
	}

	public boolean isWorkDay(FLDate date, int dayOffset) {
		return isWorkDay(date.addDays(dayOffset));
	}

	public CalendarEvent[] getEvents() {
		return events.toArray(new CalendarEvent[events.size()]);
	}

	public void addEvent(CalendarEvent event) {
		// An event already present, by equals, is not added twice.
		if (!events.contains(event)) {
			events.add(event);
		}
	}

	public void removeEvent(CalendarEvent event) {
		events.remove(event);
	}

	/**
	 * The work time that effort seconds take at the task's utilization; a utilization of 0 or
	 * less counts as full time.
	 */
	private static long workTime(TaskInfo taskInfo, int effort) {
		// An effort of 3600 seconds at 0.5 utilization takes 7200 seconds of work time.
		return Math.round(taskInfo.utilization > 0 ? effort / taskInfo.utilization : effort);
	}

	/**
	 * Moves taskInfo from its date and time forward over effort seconds of work done at its
	 * utilization, counting only the work time of work days. With no effort it only moves a date
	 * that is not worked to the next work day.
	 */
	public void adjustDateForward(TaskInfo taskInfo, int effort) {
		int hours = getHoursPerDayInSeconds();
		long remaining = workTime(taskInfo, effort);
		// With no work days, or no hours in a day while work remains, the loop below would never
		// end, so the date is left as it is.
		if (!hasWorkDays() || (hours <= 0 && remaining > 0)) {
			return;
		}
		while (true) {
			if (!isWorkDay(taskInfo.date)) {
				taskInfo.date = taskInfo.date.addDays(1);
				taskInfo.timeUsed = 0;
				continue;
			}
			// In an 8 hour day (28800 s) with 25200 s used, 3600 s are left that day.
			long available = hours - taskInfo.timeUsed;
			// Using <= keeps work that ends exactly at the day's end on that day, with timeUsed
			// equal to hours, instead of moving it to the next day.
			if (remaining <= available) {
				taskInfo.timeUsed += (int)remaining;
				return;
			}
			remaining -= available;
			taskInfo.date = taskInfo.date.addDays(1);
			taskInfo.timeUsed = 0;
		}
	}

	/**
	 * Moves taskInfo from its date and time (an end) back over effort seconds of work done at its
	 * utilization, counting only the work time of work days. With no effort it only moves a date
	 * that is not worked back to the end of the previous work day.
	 */
	public void adjustDateBack(TaskInfo taskInfo, int effort) {
		int hours = getHoursPerDayInSeconds();
		long remaining = workTime(taskInfo, effort);
		if (!hasWorkDays() || (hours <= 0 && remaining > 0)) {
			return;
		}
		while (true) {
			if (!isWorkDay(taskInfo.date)) {
				taskInfo.date = taskInfo.date.addDays(-1);
				// A day entered from the following day is entered at its end, with the whole day's
				// work time before it.
				taskInfo.timeUsed = hours;
				continue;
			}
			// Using <= keeps a start exactly at the beginning of the day on that day, with
			// timeUsed 0.
			if (remaining <= taskInfo.timeUsed) {
				taskInfo.timeUsed -= (int)remaining;
				return;
			}
			remaining -= taskInfo.timeUsed;
			taskInfo.date = taskInfo.date.addDays(-1);
			taskInfo.timeUsed = hours;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Workweek)) {
			return false;
		}
		Workweek other = (Workweek)o;
		// Events are compared in list order, so the same events in a different order are not
		// equal.
		return calendarID == other.calendarID && dayMask == other.dayMask && hoursPerDay == other.hoursPerDay
				&& ObjectUtils.same(name, other.name) && events.equals(other.events);
	}

	@Override
	public int hashCode() {
		return Objects.hash(calendarID, name, dayMask, hoursPerDay, events);
	}

	@Override
	public String toString() {
		return name;
	}

	public Element toElement(Document doc, boolean parmsOnly) {
		Element e = XML.newElement(doc, WORKWEEK_TAG);
		XML.setAttribute(e, CID_ATTR, calendarID);
		if (name != null) {
			XML.setAttribute(e, NAME_ATTR, name);
		}
		XML.setAttribute(e, DAYS_ATTR, dayMask);
		XML.setAttribute(e, HOURS_ATTR, hoursPerDay);
		for (CalendarEvent event : events) {
			e.appendChild(event.toElement(doc, parmsOnly));
		}
		return e;
	}

	public static Object fromElement(Element e) {
		// Integer.parseInt throws NumberFormatException when cid or days is not a number.
		Workweek workweek = new Workweek(Integer.parseInt(XML.getAttribute(e, CID_ATTR)), Integer.parseInt(XML.getAttribute(e, DAYS_ATTR)),
				Double.parseDouble(XML.getAttribute(e, HOURS_ATTR)), null, XML.getAttribute(e, NAME_ATTR));
		for (Element eventElem : XML.childElements(e, CalendarEvent.EVENT_TAG)) {
			// Events go through addEvent, so duplicate events in the file are dropped.
			workweek.addEvent((CalendarEvent)CalendarEvent.fromElement(eventElem));
		}
		return workweek;
	}
}
