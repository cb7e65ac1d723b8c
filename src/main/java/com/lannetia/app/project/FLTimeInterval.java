/*
 * Represents a duration as separate hour, minute and second fields. The three-field constructor
 * normalizes: minutes and seconds end in 0..59, and a negative total becomes 0:0:0. Every add and
 * subtract method returns a new instance built through that constructor, so carrying and borrowing
 * happen there. The other constructors store their fields without normalizing. Values go to and
 * from XML as a "PT<h>H<m>M<s>S" string, written by toString and read back by the String
 * constructor. Static helpers convert efforts between this type, plain second counts and hours,
 * using the application's default work hours.
 */
package com.lannetia.app.project;

import com.lorrerel.TimeIntervalFormat;
import com.lorrerel.xml.XML;
import com.lorrerel.xml.XMLElementInput;
import com.lorrerel.xml.XMLElementOutput;
import com.lannetia.app.FLApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FLTimeInterval
	implements Cloneable, XMLElementOutput, XMLElementInput, Comparable<FLTimeInterval>
{
	/**
	 * Builds a new instance through the normalizing constructor rather than calling super.clone,
	 * so the copy is always a plain FLTimeInterval.
	 */
	@Override public Object clone() throws CloneNotSupportedException {
		return new FLTimeInterval(hours, minutes, seconds); }
	
	@Override public boolean equals(Object o) {
		return o instanceof FLTimeInterval &&
				hours == ((FLTimeInterval)o).hours &&
				minutes == ((FLTimeInterval)o).minutes &&
				seconds == ((FLTimeInterval)o).seconds; }
	@Override public int hashCode() { return Objects.hash(hours, minutes, seconds); }
	
	public static final FLTimeInterval ZERO = new FLTimeInterval(0);
	
	public static final int ONE_MINUTE = 60;
	public static final int ONE_HOUR = 3600;
	
	private static final String INTERVAL_TAG = "interval";
	private static final String VALUE_TAG = "value";
	
	public FLTimeInterval() { }
	public FLTimeInterval(int hours, int minutes, int seconds) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		normalize(); }
	public FLTimeInterval(FLTimeInterval o) {
		this.hours = o.hours;
		this.minutes = o.minutes;
		this.seconds = o.seconds; }
	/**
	 * Splits a total by integer division: 3725 gives 1 hour, then 125 left gives 2 minutes and 5
	 * seconds. A negative input leaves negative fields, because normalize is not called here.
	 */
	public FLTimeInterval(int seconds) {
		this.hours = seconds / ONE_HOUR;
		seconds -= this.hours * ONE_HOUR;
		this.minutes = seconds / ONE_MINUTE;
		seconds -= this.minutes * ONE_MINUTE;
		this.seconds = seconds; }
	/**
	 * Keeps only the time of day in the default time zone; the date part is dropped.
	 */
	public FLTimeInterval(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		this.hours = c.get(Calendar.HOUR_OF_DAY);
		this.minutes = c.get(Calendar.MINUTE);
		this.seconds = c.get(Calendar.SECOND); }
	
	/**
	 * The hour field is the masked hours plus pDays times the whole-day count from
	 * TimeIntervalFormat, truncated to int.
	 */
	public static FLTimeInterval fromSeconds(double pSeconds, double pDays) {
		return new FLTimeInterval(
				(int)(TimeIntervalFormat.maskHours(pSeconds) +
						pDays * TimeIntervalFormat.toDays(pSeconds)),
				(int)TimeIntervalFormat.maskMinutes(pSeconds),
				(int)TimeIntervalFormat.maskSeconds(pSeconds)); }
	
	protected int hours;
	protected int minutes;
	protected int seconds;
	
	/**
	 * A borrow rounds up so the result is not negative: seconds -61 gives borrow (61+59)/60 = 2,
	 * so minutes drop by 2 and seconds become 59. Carrying runs after borrowing, and hours are
	 * handled last.
	 */
	protected void normalize() {
		if (seconds < 0) {
			int borrow = (-seconds + 59) / ONE_MINUTE; // borrow from minutes
			minutes -= borrow;
			seconds += borrow * ONE_MINUTE; }
		if (seconds >= ONE_MINUTE) {
			minutes += seconds / ONE_MINUTE;
			seconds %= ONE_MINUTE; }
		if (minutes < 0) {
			int borrow = (-minutes + 59) / ONE_MINUTE; // borrow from hours
			hours -= borrow;
			minutes += borrow * ONE_MINUTE; }
		if (minutes >= ONE_MINUTE) {
			hours += minutes / ONE_MINUTE;
			minutes %= ONE_MINUTE; }
		if (hours < 0) {
			hours = 0;
			minutes = 0;
			seconds = 0; } }
	
	public int getHours() { return hours; }
	public int getMinutes() { return minutes; }
	public int getSeconds() { return seconds; }
	
	/**
	 * Compares totals in seconds, so the order agrees with the is…Than methods while fields are
	 * normalized.
	 */
	@Override public int compareTo(FLTimeInterval other) {
		return toSeconds() - other.toSeconds(); }
	
	public int toDays() { return hours / 24; }
	public int toDays(int hoursInDay) { return hours / hoursInDay; }
	/**
	 * Counts a started day as a whole one: 25 hours with 8-hour days gives (25+7)/8 = 4.
	 */
	public int toDaysRoundUp(int hoursInDay) { return (hours + hoursInDay - 1) / hoursInDay; }
	
	public int toHours() { return hours; }
	public int toMinutes() { return hours * 60 + minutes; }
	public int toSeconds() { return hours * ONE_HOUR + minutes * 60 + seconds; }
	public double toDouble() { return toSeconds() / (double)ONE_HOUR; }
	
	/**
	 * Gives seconds in which each working day of hoursInDay hours counts as 24 calendar hours: 10
	 * hours with 8-hour days gives 86400 + 7200 = 93600.
	 */
	public double toTimeInterval(int hoursInDay) {
		final int ONE_DAY = 24 * ONE_HOUR;
		return toDays(hoursInDay) * ONE_DAY +
				hours % hoursInDay * ONE_HOUR + minutes * ONE_MINUTE + seconds; }
	
	public FLTimeInterval addSeconds(int secs) {
		return new FLTimeInterval(hours, minutes, seconds + secs); }
	
	public FLTimeInterval addMinutes(int mins) {
		return new FLTimeInterval(hours, minutes + mins, seconds); }
	
	public FLTimeInterval addHours(int hrs) {
		return new FLTimeInterval(hours + hrs, minutes, seconds); }
	
	/**
	 * Adds days working days, converted to seconds and truncated to an int, to a value already in
	 * seconds.
	 */
	public static double addDays(double value, int days, double hoursInDay) {
		return value + (int)(days * hoursInDay * ONE_HOUR); }
	
	public FLTimeInterval addInterval(int hrs, int mins, int secs) {
		return new FLTimeInterval(hours + hrs, minutes + mins, seconds + secs); }
	
	public FLTimeInterval addInterval(FLTimeInterval other) {
		return new FLTimeInterval(hours + other.getHours(), minutes + other.getMinutes(), seconds + other.getSeconds()); }
	
	public FLTimeInterval subtractInterval(FLTimeInterval other) {
		return new FLTimeInterval(hours - other.getHours(), minutes - other.getMinutes(), seconds - other.getSeconds()); }
	
	public boolean isForward() { return hours >= 0 && minutes >= 0 && seconds >= 0; }
	
	public boolean isEqualTo(FLTimeInterval other) {
		return hours == other.hours && minutes == other.minutes && seconds == other.seconds; }
	
	/**
	 * Compares hours, then minutes, then seconds. This matches total-seconds order only while
	 * minutes and seconds stay in 0..59.
	 */
	public boolean isEarlierThan(FLTimeInterval other) {
		if (hours < other.hours) return true;
		if (hours == other.hours) {
			if (minutes < other.minutes) return true;
			if (minutes == other.minutes) {
				if (seconds < other.seconds) return true; } }
		return false; }
	
	public boolean isEarlierThanOrEqualTo(FLTimeInterval other) {
		if (hours < other.hours) return true;
		if (hours == other.hours) {
			if (minutes < other.minutes) return true;
			if (minutes == other.minutes) {
				if (seconds <= other.seconds)  return true; } }
		return false; }
	
	public boolean isLaterThan(FLTimeInterval other) {
		if (hours > other.hours) return true;
		if (hours == other.hours) {
			if (minutes > other.minutes) return true;
			if (minutes == other.minutes) {
				if (seconds > other.seconds) return true; } }
		return false; }
	
	public boolean isLaterThanOrEqualTo(FLTimeInterval other) {
		if (hours > other.hours) return true;
		if (hours == other.hours) {
			if (minutes > other.minutes) return true;
			if (minutes == other.minutes) {
				if (seconds >= other.seconds) return true; } }
		return false; }
	
	/**
	 * Each part is optional but must come in H, M, S order. A part with no digits before its
	 * letter is skipped, because last > index needs at least one character. Missing parts stay 0.
	 * Nothing is normalized, so "PT90M" keeps 90 minutes.
	 */
	public FLTimeInterval(String toParse) {
		// TODO rewrite into regular expression
		assert(toParse.charAt(0) == 'P' && toParse.charAt(1) == 'T');
		int index = 2, last = toParse.indexOf('H',index);
		if (last > index) {
			hours = Integer.parseInt(toParse.substring(index, last));
			index = last + 1; }
		last = toParse.indexOf('M',index);
		if (last > index) {
			minutes = Integer.parseInt(toParse.substring(index, last));
			index = last + 1; }
		last = toParse.indexOf('S',index);
		if (last > index) {
			seconds = Integer.parseInt(toParse.substring(index, last)); } }
	
	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer("PT");
		ret.append(hours); ret.append('H');
		ret.append(minutes); ret.append('M');
		ret.append(seconds); ret.append('S');
		return ret.toString(); }
	
	/**
	 * An FLTimeInterval gives its hours divided by the floored default work hours. A Number is
	 * taken as seconds and divided by 86400. Any other value gives 0.
	 */
	public static double daysFromEffort(Object effort) {
		if (effort instanceof FLTimeInterval)
			return ((FLTimeInterval)effort).toDouble() / Math.floor(FLApplication.myApp().getSettings().getDefaultWorkHours());
		else if (effort instanceof Number)
			return ((Number)effort).doubleValue() / (24 * ONE_HOUR);
		else return 0.0; }
	
	/**
	 * A Number of seconds becomes 24-hour days, then hours at the floored default work hours. For
	 * example, 86400 with 8 work hours gives 8.
	 */
	public static double hoursFromEffort(Object effort) {
		if (effort instanceof FLTimeInterval)
			return ((FLTimeInterval)effort).toDouble();
		else if (effort instanceof Number)
			return ((Number)effort).doubleValue() / (24 * ONE_HOUR) * Math.floor(FLApplication.myApp().getSettings().getDefaultWorkHours());
		else return 0.0; }
	
	/**
	 * Splits fractional hours by flooring each step: 1.5 gives 1 hour, 30 minutes and 0 seconds.
	 * The constructor then normalizes the result.
	 */
	public static Object effortFromHours(double hours) {
		int hrs = (int)Math.floor(hours);
		int mins = (int)Math.floor(60 * (hours - hrs));
		int secs = (int)Math.floor(60 * 60 * (hours - hrs - mins/60.0));
		return new FLTimeInterval(hrs, mins, secs); }

	/**
	 * The value is written only as a string attribute; the assert requires that no field is
	 * negative.
	 */
	@Override public Element toElement(Document doc, boolean expectLarge) {
		assert(isForward());
		Element elem = XML.newElement(doc, INTERVAL_TAG);
		XML.setAttribute(elem, VALUE_TAG, toString());
		return elem; }
	
	/**
	 * Parses the attribute with the String constructor, so the fields are not normalized.
	 */
	public static Object fromElement(Element elem) {
		String str = XML.getAttribute(elem, VALUE_TAG);
		return new FLTimeInterval(str); }
	}
