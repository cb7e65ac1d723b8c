package com.lannetia.app.project;

import com.lorrerel.TimeRes;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

//! Time interval formatting and parsing

public class FLTimeIntervalFormat
{
	//! \brief Exception class for parse errors
	
	public static class FLTimeIntervalFormatException extends Exception {
		/**
		 * Needed because Exception is Serializable.
		 */
		private static final long serialVersionUID = 1L;
		
		public FLTimeIntervalFormatException() {}
		public FLTimeIntervalFormatException(String message) {
			super(message); }
	}
	
	//! Parts of the time interval
	
	private static final int PART_SECONDS = 0;
	private static final int PART_MINUTES = 1;
	private static final int PART_HOURS = 2;
	private static final int PART_DAYS = 3;
	
	//! Resource object
	
	protected static TimeRes res = TimeRes.r;
	//! If true, the amount is put before the unit
	protected static boolean amountFirst = Boolean.parseBoolean(res.get("time.amount.first"));
	//! Separator between interval parts
	private static final String sepStr = res.get("time.separator") + " ";
	//! If the long form is longer than maxLength, the abbreviated form is used
	private int maxLength;
	//! Strict flag; stored but not used by formatting or parsing
	private boolean strict;
	
	//! Specify which unit a zero interval is printed as
	
	public static final int ZERO_AS_SECONDS = 0;
	public static final int ZERO_AS_MINUTES = 1;
	public static final int ZERO_AS_HOURS = 2;
	public static final int ZERO_AS_DAYS = 3;
	
	/// What unit is zero displayed as?
	
	private int zeroUnit = FLTimeIntervalFormat.ZERO_AS_DAYS;
	
	// Time characteristics
	
	private static final long ONE_SECOND = 1;
	private static final long ONE_MINUTE = 60 * ONE_SECOND;
	private static final long ONE_HOUR = 60 * ONE_MINUTE;
	private static final long ONE_DAY = 24 * ONE_HOUR;
	
	//! \brief Initializes time interval format
	//! \param maxLength maximum length for long form format. For any interval
	//! where the long form would be > maxLength, the abbreviated form is used.
	//! A value of -1 means always print out abbreviations.
	//! \param strict strict flag, only stored
	
	public FLTimeIntervalFormat() { this.maxLength = 0; this.strict = false; }
	public FLTimeIntervalFormat(int maxLength) { this.maxLength = maxLength; this.strict = false; }
	public FLTimeIntervalFormat(int maxLength, int zeroUnit) {
		this.maxLength = maxLength; this.zeroUnit = zeroUnit; this.strict = false; }
	public FLTimeIntervalFormat(boolean strict) { this.maxLength = 0; this.strict = strict; }
	
	public FLTimeIntervalFormat(int maxLength, boolean strict) {
		this.maxLength = maxLength; this.strict = strict; }
	
	/**
	 * \brief Formats a number of seconds with days of 24 hours
	 */
	
	public String format(long interval) { return format(interval, 24.0, false); }
	/**
	 * \brief Formats a number of seconds with specified hours per day
	 * \param hrsInDay Number of hours in day (default 24)
	 */
	
	public String format(long interval, double hrsInDay) {
		return format(interval, hrsInDay, false); }
	/**
	 * \brief Formats a number of seconds with days of 24 hours
	 */
	
	public String format(long interval, boolean abbrev) {
		return format(interval, 24.0, abbrev); }
	
	/**
	 * \brief Given an interval in seconds, returns a formatted string suitable
	 * for display. Conversion is made into seconds, minutes, hours or days
	 * depending on the number of seconds. If the long form is longer than
	 * maxLength, the abbreviated form is returned.
	 * \param interval Number of seconds
	 * \param hrsInDay Number of hours in a day
	 * \param shortform if true, abbreviated unit names are used
	 */
	
	public String format(long interval, double hrsInDay, boolean shortform) {
		// The unit is chosen by the size of the interval: under 60 seconds as seconds, under an
		// hour as minutes, under hrsInDay hours as hours, else as days.
		StringBuffer appendTo = new StringBuffer();
		// Zero is printed with the plural label of the configured unit; an unknown zeroUnit yields
		// an empty string.
		if (interval == 0) {
			switch (zeroUnit) {
			case ZERO_AS_SECONDS:
				appendInterval(appendTo, 0, shortform ? res.get("time.secs.short") : res.get("time.secs")); break;
			case ZERO_AS_MINUTES:
				appendInterval(appendTo, 0, shortform ? res.get("time.mins.short") : res.get("time.mins")); break;
			case ZERO_AS_HOURS:
				appendInterval(appendTo, 0, shortform ? res.get("time.hours.short") : res.get("time.hours")); break;
			case ZERO_AS_DAYS:
				appendInterval(appendTo, 0, shortform ? res.get("time.day.short") : res.get("time.days")); break;
			default:
				;
			}
		}
		else if (interval < ONE_MINUTE) {
			appendInterval(appendTo, interval,
					shortform ? res.get("time.sec.short") :
					interval != 1 ? res.get("time.secs") : res.get("time.sec")); }
		else if (interval < ONE_HOUR) {
			double minutes = (double)interval / ONE_MINUTE;
			appendInterval(appendTo, minutes,
					shortform ? res.get("time.min.short") :
					minutes != 1 ? res.get("time.mins") : res.get("time.min")); }
		else if (interval < hrsInDay * ONE_HOUR) {
			double hours = (double)interval / ONE_HOUR;
			appendInterval(appendTo, hours,
					shortform ? res.get("time.hour.short") :
					hours != 1 ? res.get("time.hours") : res.get("time.hour")); }
		else {
			double days = (double)interval / (hrsInDay * ONE_HOUR);
			appendInterval(appendTo, days,
					shortform ? res.get("time.day.short") :
					days != 1 ? res.get("time.days") : res.get("time.day")); }
		// When the long form is too long, the call repeats with abbreviations; the second call
		// returns at once because shortform is true.
		if (shortform || appendTo.length() <= maxLength) return appendTo.toString();
		else return format(interval, hrsInDay, true); }
	
	private StringBuffer appendInterval(StringBuffer appendTo, long value, String scale) {
		if (amountFirst) appendTo
		.append(value)
		.append(' ')
		.append(scale);
		else appendTo
		.append(scale)
		.append(' ')
		.append(value);
		return appendTo; }
	
	private StringBuffer appendInterval(StringBuffer appendTo, double value, String scale) {
		// Truncates rather than rounds, so 1.999 becomes 1.99; whole values print without a
		// decimal point.
		value = (Math.floor(value * 100)) / 100; // truncate to two decimal places
		if (amountFirst) {
			if (Math.floor(value) == value) appendTo.append((long)value);
			else appendTo.append(value);
			appendTo.append(' ')
			.append(scale);
		} else {
			appendTo
			.append(scale)
			.append(' ');
			if (Math.floor(value) == value) appendTo.append((long)value);
			else appendTo.append(value); }
		return appendTo; }
	
	/**
	 * \brief Static: formats interval, with 24 hours in a day
	 */
	
	public static String formatInterval(long interval) {
		FLTimeIntervalFormat tif = new FLTimeIntervalFormat();
		return tif.format(interval, 24.0); }
	
	/**
	 * \brief Static: formats interval, using specified number of hours in a day
	 */
	
	public static String formatInterval(long interval, double hrsInDay) {
		FLTimeIntervalFormat tif = new FLTimeIntervalFormat();
		return tif.format(interval, hrsInDay); }
	
	public long parse(String toParse) throws FLTimeIntervalFormatException {
		return parse(toParse, 24.0); }
	
	public long parse(String toParse, double hrsInDay) throws FLTimeIntervalFormatException {
		// The delimiters split "1 day, 2 hours" into amount and unit tokens; an amount may also
		// carry its unit, as in "2h".
		StringTokenizer tokizer = new StringTokenizer(toParse, sepStr);
		int days = 0, hours = 0, minutes= 0, seconds = 0;
		int value = 0;
		double dparsesult = 0.0;
		boolean isintval = false;
		boolean expectresult = false;
		// Bit masks per unit seen; used at the end to choose the unit for a trailing number with
		// no unit.
		int flag = 0; // 1 sec, 2 min, 4 hours, 8 days
		Pattern dayspat = Pattern.compile(res.getString("time.days.pattern", "^days|day|d$"), Pattern.CASE_INSENSITIVE);
		Pattern hrspat = Pattern.compile(res.getString("time.hours.pattern", "^hours|hour|h$"), Pattern.CASE_INSENSITIVE);
		Pattern minpat = Pattern.compile(res.getString("time.mins.pattern", "^minutes|minute|mins|min|m$"), Pattern.CASE_INSENSITIVE);
		Pattern secpat = Pattern.compile(res.getString("time.secs.pattern", "^seconds|second|secs|sec|s$"), Pattern.CASE_INSENSITIVE);
		while (tokizer.hasMoreTokens()) {
			String tok = tokizer.nextToken();
			String unit = null;
			if (!expectresult) {
				try {
					// Scans digits and dots only; the first other character starts the unit, and a
					// token starting with one is rejected as having no amount.
					for (int i = 0; i < tok.length(); ++i) {
						char c = tok.charAt(i);
						if (c == '.' || Character.isDigit(c)) { }
						else {
							if (i == 0) throw new FLTimeIntervalFormatException("Missing numeric value");
							unit = tok.substring(i);
							tok = tok.substring(0, i); } }
					if (tok.indexOf('.') != -1) {
						dparsesult = Double.parseDouble(tok);
						isintval = false; }
					else {
						value = Integer.parseInt(tok);
						isintval = true; }
				} catch (NumberFormatException ex) {
					throw new FLTimeIntervalFormatException(ex.getMessage()); }
				expectresult = true;
				if (unit == null) continue;
				else tok = unit;
			}
			// A fractional amount is spread over smaller units and overwrites them, so "1.5 d 3 h"
			// with 24-hour days ends as 1 day 3 hours, the 12 hours from the days part lost.
			if (dayspat.matcher(tok).matches()) {
				if (!isintval) {
					days = (int)Math.floor(dparsesult);
					dparsesult = (dparsesult - days) * hrsInDay;
					hours = (int)Math.floor(dparsesult);
					dparsesult = (dparsesult - hours) * 60.0;
					minutes = (int)Math.floor(dparsesult);
					seconds = (int)Math.floor((dparsesult - minutes) * 60.0);
				} else days = value; flag |= 8; }
			else if (hrspat.matcher(tok).matches()) {
				if (!isintval) {
					hours = (int)Math.floor(dparsesult);
					dparsesult = (dparsesult - hours) * 60.0;
					minutes = (int)Math.floor(dparsesult);
					seconds = (int)Math.floor((dparsesult - minutes) * 60.0);
				} else hours = value; flag |= 4; }
			else if (minpat.matcher(tok).matches()) {
				if (!isintval) {
					minutes = (int)Math.floor(dparsesult);
					seconds = (int)Math.floor((dparsesult - minutes) * 60.0);
				} else minutes = value; flag |= 2; }
			else if (secpat.matcher(tok).matches()) {
				if (!isintval) seconds = (int)Math.floor(dparsesult);
				else seconds = value; flag |= 1; }
			else throw new FLTimeIntervalFormatException("Unknown time interval");
			// Units repeated in the input overwrite earlier values rather than adding to them.
			expectresult = false; }
		// A trailing bare number takes the unit just below the smallest one seen: "2 h 30" reads
		// 30 as minutes. Alone, it is read as days; after seconds it is dropped.
		if (expectresult) {
			int last = 4; // default zero to unit days
			for (int i = 3; i >= 0; --i)
				if ((flag & (1 << i)) != 0) last = i; 
			if (last > 0) {
				switch (--last) {
				case PART_SECONDS: seconds = isintval ? value : (int)Math.floor(dparsesult); break;
				case PART_MINUTES:
					if (!isintval) {
						minutes = (int)Math.floor(dparsesult);
						seconds = (int)Math.floor((dparsesult - minutes) * 60.0);
					} else minutes = value; break;
				case PART_HOURS:
					if (!isintval) {
						hours = (int)Math.floor(dparsesult);
						dparsesult = (dparsesult - hours) * 60.0;
						minutes = (int)Math.floor(dparsesult);
						seconds = (int)Math.floor((dparsesult - minutes) * 60.0);
					} else hours = value; break;
				case PART_DAYS:
					if (!isintval) {
						days = (int)Math.floor(dparsesult);
						dparsesult = (dparsesult - days) * hrsInDay;
						hours = (int)Math.floor(dparsesult);
						dparsesult = (dparsesult - hours) * 60.0;
						minutes = (int)Math.floor(dparsesult);
						seconds = (int)Math.floor((dparsesult - minutes) * 60.0);
					} else days = value; break; } } }
		// Carries overflow from seconds and minutes, so "90 min" gives 1 hour 30 minutes; hours
		// are not folded into days because days scale by hrsInDay.
		if (seconds >= 60) {
			minutes += seconds / 60;
			seconds %= 60; }
		if (minutes >= 60) {
			hours += minutes / 60;
			minutes %= 60; }
		// Hours and days are scaled by hrsInDay, so 1 day at 8 hours per day gives 28800; the cast
		// to int limits the hour part to the int range.
		return (int)((hours + hrsInDay * days) * ONE_HOUR) + minutes * ONE_MINUTE + seconds * ONE_SECOND; }
	
	/**
	 * \brief Static: parses an interval, using 24 hours in a day
	 */
	
	public static long parseInterval(String toParse) throws FLTimeIntervalFormatException {
		FLTimeIntervalFormat tif = new FLTimeIntervalFormat();
		return tif.parse(toParse, 24.0); }
	
	/**
	 * \brief Static: parses an interval
	 */
	
	public static long parseInterval(String toParse, double hrsInDay) throws FLTimeIntervalFormatException {
		FLTimeIntervalFormat tif = new FLTimeIntervalFormat();
		return tif.parse(toParse, hrsInDay); }
	}
