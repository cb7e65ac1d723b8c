/*
 * Checks scheduling in the decision graph over a standard 8-hour calendar. Tasks of 16 and 8 hours
 * both lead to a third task of 8 hours. The setup fixes the efforts and links, and each test sets
 * the project dates, calendar events or schedule basis before one operate() call. It then compares
 * start..end date strings, critical-path flags and project dates. Two further tests cover day
 * counts across a daylight saving change in a fixed time zone, and a calendar with no working
 * days, which must still return within a time limit.
 */
package com.lannetia.decisiongraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrerel.graph.Vertex;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.symbol.Symbol;
import com.lannetia.app.project.CalendarEvent;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * a (two days) and b (one day) lead to c (one day), on a Monday to Friday week of 8 hours.
 */
class SchedulingTest {
	private DecisionGraph graph;
	private Vertex a, b, c;

	/**
	 * Effort is given in hours as an FLTimeInterval, so 16 hours fill two 8-hour days and 8 hours
	 * fill one.
	 */
	private Vertex task(EntityClass ec, int hours) {
		Vertex v = graph.addEntity(ec, null, null, null);
		graph.setEffort(v, new FLTimeInterval(hours, 0, 0), null);
		return v;
	}

	@BeforeEach
	void build() throws Exception {
		graph = new DecisionGraph();
		// The calendar takes the standard calendar ID, so it is the one every task is scheduled
		// on.
		graph.setWorkweek(new Workweek(DecisionGraph.STANDARD_CALENDER_ID, 62, 8.0, null, "Standard"), null);
		EntityClass ec = new EntityClass(ColorRGB.WHITE, Symbol.NO_SYMBOL, 1.0, false, null, null, false, "Task");
		a = task(ec, 16);
		b = task(ec, 8);
		c = task(ec, 8);
		graph.connect(a, c, null, null);
		graph.connect(b, c, null, null);
	}

	/**
	 * Joins the toString forms of the start and end dates, such as "2026-01-02..2026-01-05".
	 */
	private String dates(Vertex v) {
		return graph.getStartDate(v) + ".." + graph.getEndDate(v);
	}

	private void assertCriticalPathIsAC() {
		assertEquals(Boolean.TRUE, graph.getCriticalPath(a));
		assertEquals(Boolean.TRUE, graph.getCriticalPath(c));
		// b is off the critical path, and its flag is null, not FALSE.
		assertNull(graph.getCriticalPath(b));
	}

	@Test
	void forwardFromStartDate() {
		// Friday 2 January 2026: the weekend is skipped
		graph.setProjectStartDate(new FLDate(2026, Calendar.JANUARY, 2), null);
		graph.operate(null);
		// a works Friday 2 January and Monday 5 January, skipping the weekend. c waits for a, the
		// later of its two predecessors, so it runs on Tuesday 6 January.
		assertEquals("2026-01-02..2026-01-05", dates(a));
		assertEquals("2026-01-02..2026-01-02", dates(b));
		assertEquals("2026-01-06..2026-01-06", dates(c));
		assertEquals("2026-01-06", graph.getProjectEndDate().toString());
		assertCriticalPathIsAC();
	}

	@Test
	void dayOffIsSkipped() {
		// The copy constructor gives an editable copy of the calendar. It must be set back on the
		// graph, or the day off would not apply.
		Workweek week = new Workweek((Workweek) graph.getWorkweek());
		week.addEvent(new CalendarEvent(new FLDate(2026, Calendar.JANUARY, 5)));
		graph.setWorkweek(week, null);
		graph.setProjectStartDate(new FLDate(2026, Calendar.JANUARY, 2), null);
		graph.operate(null);
		// With Monday 5 January off, a's second day moves to Tuesday 6 January, and c moves to
		// Wednesday 7 January.
		assertEquals("2026-01-02..2026-01-06", dates(a));
		assertEquals("2026-01-07..2026-01-07", dates(c));
	}

	@Test
	void reverseFromEndDate() {
		// The schedule basis is given by its attribute name. With the end-date basis, operate()
		// schedules backward from the project end date.
		graph.setScheduleBasis(ScheduleBasis.END_DATE.toAttributeName(), null);
		graph.setProjectStartDate(new FLDate(2026, Calendar.JANUARY, 2), null);
		graph.setProjectEndDate(new FLDate(2026, Calendar.JANUARY, 9), null);
		graph.operate(null);
		// Friday 9 January back over the two days of a
		assertEquals("2026-01-09..2026-01-09", dates(c));
		// a must finish before c on Friday 9 January, so its two days are Wednesday 7 and Thursday
		// 8 January.
		assertEquals("2026-01-07..2026-01-08", dates(a));
		// b's exact dates are not fixed here; it only has to end before c starts.
		assertTrue(((FLDate) graph.getEndDate(b)).isEarlierThanDate((FLDate) graph.getStartDate(c)));
		// The project start is moved from the 2 January that was set to a's start, 7 January.
		assertEquals("2026-01-07", graph.getProjectStartDate().toString());
		assertCriticalPathIsAC();
	}

	@Test
	void projectEndIsTheLatestFinishOnTheLastDay() throws Exception {
		// d (12 hours) after b ends at noon on Tuesday, c at the close of that day
		Vertex d = task(graph.getEntityClass(a), 12);
		graph.connect(b, d, null, null);
		graph.setProjectStartDate(new FLDate(2026, Calendar.JANUARY, 2), null);
		graph.operate(null);
		// b fills Friday 2 January. d's 12 hours then take all of Monday 5 January and 4 hours of
		// Tuesday 6 January.
		assertEquals("2026-01-05..2026-01-06", dates(d));
		assertEquals("2026-01-06", graph.getProjectEndDate().toString());
		// The end time is c's finish, 8 hours into the day, not d's, 4 hours in.
		assertEquals(new FLTimeInterval(8, 0, 0), graph.getProjectEndTime());
	}

	@Test
	void weeklyDaysOffKeepTheirLastDay() {
		// off on Mondays and Wednesdays until Tuesday 13 January: Monday 12 is the last one
		Workweek week = new Workweek((Workweek) graph.getWorkweek());
		week.addEvent(new CalendarEvent("Off", new FLDate(2026, Calendar.JANUARY, 5), CalendarEvent.WEEKLY, 1,
				new FLDate(2026, Calendar.JANUARY, 13), CalendarEvent.MONDAY_MASK | CalendarEvent.WEDNESDAY_MASK));
		graph.setWorkweek(week, null);
		graph.setProjectStartDate(new FLDate(2026, Calendar.JANUARY, 12), null);
		graph.operate(null);
		// Monday 12 January is off, so a takes Tuesday 13 January and Wednesday 14 January.
		// Wednesday 14 January is past the repeat's end, so it is a working day.
		assertEquals("2026-01-13..2026-01-14", dates(a));
	}

	@Test
	void daysBackOverADaylightSavingChange() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed for the whole JVM, so the finally block puts the old zone
		// back whatever happens.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// March 1 to July 1 spans 31 + 30 + 31 + 30 = 122 days. That range covers the spring
			// clock change in New York, yet the count must still be whole. It is negative because
			// the argument date is earlier.
			assertEquals(-122, new FLDate(2026, Calendar.JULY, 1).daysUntilDate(new FLDate(2026, Calendar.MARCH, 1)));
			// July 1 to December 1 spans 31 + 31 + 30 + 31 + 30 = 153 days, across the autumn
			// clock change.
			assertEquals(-153, new FLDate(2026, Calendar.DECEMBER, 1).daysUntilDate(new FLDate(2026, Calendar.JULY, 1)));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void calendarWithoutWorkdaysDoesNotHang() {
		// This is the same standard calendar with 0 in place of 62.
		graph.setWorkweek(new Workweek(DecisionGraph.STANDARD_CALENDER_ID, 0, 8.0, null, "Standard"), null);
		graph.setProjectStartDate(new FLDate(2026, Calendar.JANUARY, 2), null);
		// assertTimeoutPreemptively runs operate() on another thread and fails the test if it has
		// not returned within 20 seconds. No schedule is checked, only that the call ends.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> graph.operate(null));
	}
}
