/*
 * Single-method callback receiving workweek calendars plus an integer-keyed day-type map.
 */
package com.lannetia.app.project;

import com.lorrerel.GenericObjectList;

import java.util.Map;

public interface CalendarChangeListener {
	public void calendarChanged(GenericObjectList<Workweek> calendars, Map<Integer, Integer> dayTypeMap);
}
